/*
 * Wires up and validates Android form fields for one Activity. Date and time fields get the
 * keyboard disabled and a picker dialog shown on click or focus. The picked value is written back
 * as text, with dates like "January 05,1990" and times like "06:07 pm"; getHourfromTimeText and
 * getMinutefromTimeText parse times back into 24-hour parts. The checkEmptyValidations overloads
 * mark empty fields, then a bad email or phone, with a red background and hint, show a toast, log
 * an analytics event and return false. setWhiteRectangleForEditTexts restores the plain background
 * as soon as the user types.
 */
package com.belbera.astroguru.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.belbera.astroguru.Application;
import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.GAEventTracker;
import com.belbera.astroguru.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormValidations {
    Calendar currentCalendar;
    /**
     * Start date for every date picker: 1 January 1990, because GregorianCalendar months count
     * from 0.
     */
    Calendar initialDate;
    /**
     * Hour and minute at construction time, used as the starting point of every time picker.
     */
    private int currentHour;
    private int currentMinute;
    /**
     * Output format for picked dates; Locale.US keeps month names in English whatever the device
     * language.
     */
    SimpleDateFormat dateFormat;
    private Activity activity;

    public FormValidations(Activity activity) {
        this.activity = activity;
        dateFormat = new SimpleDateFormat("MMMM dd,yyyy", Locale.US);
        currentCalendar = Calendar.getInstance();
        initialDate = new GregorianCalendar(1990, 0, 1);
        currentHour = currentCalendar.get(Calendar.HOUR_OF_DAY);
        currentMinute = currentCalendar.get(Calendar.MINUTE);
    }

    /**
     * Each watcher captures its own index, so typing in a field resets only that field's
     * background, clearing the red mark set by checkEmptyValidations.
     */
    public void setWhiteRectangleForEditTexts(final EditText[] editTexts) {
        for (int i = 0; i < editTexts.length; i++) {
            final int index = i;
            editTexts[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    editTexts[index].setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rectangle));
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }


    /**
     * Expects text in the "hh:mm am" or "hh:mm pm" shape written by the time picker; anything not
     * ending in "am" counts as pm. "12:15 am" gives 0, "07:30 pm" gives 19 and "12:40 pm" gives
     * 12. Text without two leading digits throws.
     */
    public Integer getHourfromTimeText(String chosenTime) {
        String timeFormat = chosenTime.substring(chosenTime.length() - 2);

        boolean isAm = timeFormat.equalsIgnoreCase("am");
        if (isAm) {
            return Integer.parseInt(chosenTime.substring(0, 2)) != 12 ?
                    Integer.parseInt(chosenTime.substring(0, 2)) : 0; // 12 am == 0
        } else {
            return Integer.parseInt(chosenTime.substring(0, 2)) != 12 ?
                    12 + Integer.parseInt(chosenTime.substring(0, 2)) : 12; //12 pm == 12, 1 pm = 13...
        }
    }

    /**
     * Reads the two characters after the colon, so "07:30 pm" gives 30.
     */
    public Integer getMinutefromTimeText(String chosenTime) {
        return Integer.parseInt(chosenTime.substring(3, 5));
    }


    public boolean isEmailValid(String email) {
        String regex = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Only checks that the text has at least two characters; digits are not required.
     */
    public boolean isPhoneValid(String phone) {
        return (phone != null && phone.length() > 1);
    }

    /**
     * Each field gets its own dialog, built once here and reused for every later click or focus.
     */
    public void setDatePickerDialog(final EditText[] editTexts) {
        for (int i = 0; i < editTexts.length; i++) {
            final int index = i;
            // TYPE_NULL keeps the soft keyboard from opening, so the field is filled through the
            // dialog.
            editTexts[i].setInputType(InputType.TYPE_NULL);
            final DatePickerDialog dialog = new DatePickerDialog(activity, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                   Date dateFormatter = new Date();
                    // Only the day, month and year are changed on a Date set to now. The day is
                    // set to 1 first so that setting the year and month cannot roll it over, and
                    // the chosen day is set last.
                    dateFormatter.setDate(1);
                    // Date.setYear takes years since 1900, and setMonth takes a zero-based month,
                    // the same base the picker's monthOfYear uses.
                    dateFormatter.setYear(year - 1900);
                    dateFormatter.setMonth(monthOfYear);
                    dateFormatter.setDate(dayOfMonth);
                    try {
                        // For example, picking 5 March 1990 writes "March 05,1990".
                        editTexts[index].setText(dateFormat.format(dateFormatter));
                        editTexts[index].setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rectangle));
                    } catch (Exception e) {
                        ExceptionHandler.handleException(new Exception("FormValidationException", e), activity);
                        e.printStackTrace();
                    }
                }

            }, initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH), initialDate.get(Calendar.DAY_OF_MONTH));

            // Clicks cover taps on a field that already has focus; the focus listener below covers
            // the tap or navigation that gives it focus.
            editTexts[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.show();
                }
            });

            editTexts[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Errors from showing the dialog are printed and reported, not rethrown.
                        try {
                            dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandler exceptionHandler = new ExceptionHandler();
                            exceptionHandler.handleException(e, activity);
                        }
                    }
                }
            });
        }
    }

    public void setTimePickerDialog(final EditText[] editTexts) {
        for (int i = 0; i < editTexts.length; i++) {
            final int index = i;
            editTexts[i].setInputType(InputType.TYPE_NULL);
            // The final false asks for a 12-hour picker, which opens at the hour and minute saved
            // when this object was built.
            final TimePickerDialog timePickerDialog = new TimePickerDialog(activity, TimePickerDialog.THEME_HOLO_LIGHT,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            String min = "" + minute;
                            String timeSet = "";
                            // Converts the 24-hour value to 12-hour text: 13 to 23 become 1 to 11
                            // pm, 12 stays 12 pm, and 0 to 11 stay as they are with am, so
                            // midnight reads "00:xx am". getHourfromTimeText turns both "00" am
                            // and "12" am back into 0.
                            if (hourOfDay > 12) {
                                hourOfDay -= 12;
                                timeSet = "pm";
                            } else if (hourOfDay == 12) {
                                timeSet = "pm";
                            } else {
                                timeSet = "am";
                            }

                            // Minutes and hours are padded to two digits because
                            // getHourfromTimeText and getMinutefromTimeText read fixed positions;
                            // 18:07 becomes "06:07 pm".
                            min = minute < 10 ? "0" + min : min;
                            String min_str = String.valueOf(min);
                            String hourOfDay_str = hourOfDay < 10 ? "0" + hourOfDay : String.valueOf(hourOfDay);

                            try {
                                editTexts[index].setText(hourOfDay_str + ":" + min_str + " " + timeSet);
                                editTexts[index].setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rectangle));
                            } catch (Exception e) {
                                ExceptionHandler.handleException(new Exception("FormValidation1Exception", e), activity);
                                e.printStackTrace();
                            }
                        }
                    }, currentHour, currentMinute, false);

            editTexts[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timePickerDialog.show();
                }
            });

            editTexts[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        try {
                            timePickerDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandler exceptionHandler = new ExceptionHandler();
                            exceptionHandler.handleException(e, activity);
                        }
                    }
                }
            });
        }
    }

    /**
     * Marks every field whose text equals defaultValue, not just the first, and checks editText as
     * an email only when none matched. Returns false on the first failure shown and true when
     * everything passes. In the email branch only the tracking call is guarded, so an exception
     * from the toast or the highlighting propagates.
     */
    public Boolean checkEmptyValidations(EditText[] editTexts, String defaultValue, EditText editText) {
        boolean emptyFieldFound = false;
        for (int i = 0; i < editTexts.length; i++) {
            if (editTexts[i].getText().toString().equals(defaultValue)) {
                editTexts[i].setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.red_rectangle));
                editTexts[i].setHintTextColor(activity.getResources().getColor(R.color.holo_red_light));
                emptyFieldFound = true;
            }
        }
        if (emptyFieldFound) {
            try {
                // If tracking or the toast throws, the exception is ignored and the method still
                // returns false because a field was empty.
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Continue to Pay " + activity.getLocalClassName(), "All Fields not filled");
                Toast.makeText(activity, activity.getResources().getString(R.string.emptyFieldsWarning), Toast.LENGTH_LONG).show();
                return false;
            } catch (Exception e) {
            }
            return false;
        } else {
            if (!isEmailValid(editText.getText().toString())) {
                try {
                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Continue to Pay " + activity.getLocalClassName(), "Invalid Email");
                } catch (Exception e) {
                }
                Toast.makeText(activity, activity.getResources().getString(R.string.invalidEmailWarning), Toast.LENGTH_LONG).show();
                editText.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.red_rectangle));
                editText.setHintTextColor(activity.getResources().getColor(R.color.holo_red_light));
                return false;
            }
        }
        return true;
    }

    /**
     * Works like the overload above, then checks editText1 as an email and, only if that passes,
     * editText2 as a phone, so at most one warning toast is shown per call.
     */
    public Boolean checkEmptyValidations(EditText[] editTexts, String defaultValue, EditText editText1, EditText editText2) {
        boolean emptyFieldFound = false;
        for (int i = 0; i < editTexts.length; i++) {
            if (editTexts[i].getText().toString().equals(defaultValue)) {
                editTexts[i].setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.red_rectangle));
                editTexts[i].setHintTextColor(activity.getResources().getColor(R.color.holo_red_light));
                emptyFieldFound = true;
            }
        }
        if (emptyFieldFound) {
            try {
                // As in the first overload, a failing tracker or toast is swallowed and false is
                // still returned.
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Continue to Pay " + activity.getLocalClassName(), "All Fields not filled");
                Toast.makeText(activity, activity.getResources().getString(R.string.emptyFieldsWarning), Toast.LENGTH_LONG).show();
                return false;
            } catch (Exception e) {
            }
            return false;
        } else {
            if (!isEmailValid(editText1.getText().toString())) {
                try {
                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Continue to Pay " + activity.getLocalClassName(), "Invalid Email");
                } catch (Exception e) {
                }
                Toast.makeText(activity, activity.getResources().getString(R.string.invalidEmailWarning), Toast.LENGTH_LONG).show();
                editText1.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.red_rectangle));
                editText1.setHintTextColor(activity.getResources().getColor(R.color.holo_red_light));
                return false;
            } else if (!isPhoneValid(editText2.getText().toString())) {
                try {
                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Continue to Pay " + activity.getLocalClassName(), "Invalid Phone");
                } catch (Exception e) {
                }
                Toast.makeText(activity, activity.getResources().getString(R.string.invalidPhoneWarning), Toast.LENGTH_LONG).show();
                editText2.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.red_rectangle));
                editText2.setHintTextColor(activity.getResources().getColor(R.color.holo_red_light));
                return false;
            }
        }
        return true;
    }


    /**
     * Runs the empty-field check alone, with no email or phone step. defaultValue is compared with
     * equals, so "" matches only fully empty fields and whitespace counts as filled.
     */
    public Boolean checkEmptyValidations(EditText[] editTexts, String defaultValue) {
        boolean emptyFieldFound = false;
        for (int i = 0; i < editTexts.length; i++) {
            if (editTexts[i].getText().toString().equals(defaultValue)) {
                editTexts[i].setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.red_rectangle));
                editTexts[i].setHintTextColor(activity.getResources().getColor(R.color.holo_red_light));
                emptyFieldFound = true;
            }
        }
        if (emptyFieldFound) {
            try {
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Continue to Pay " + activity.getLocalClassName(), "All Fields not filled");
                Toast.makeText(activity, activity.getResources().getString(R.string.emptyFieldsWarning), Toast.LENGTH_LONG).show();
                return false;
            } catch (Exception e) {
            }
            return false;
        }
        return true;
    }
}
