/*
 * Collects birth details for a paid kundli report, takes payment through the Instamojo SDK, then
 * requests the report and hands its PDF address to a download service. The continue button
 * validates the form and checks storage permissions. runButton then builds a KundliRequest, and
 * KundliPaymentTask saves the user's details to SharedPreferences, writes an order under
 * users/{userKey}/orders in Firebase and posts the initiate-payment request. The Instamojo
 * callback onInstamojoPaymentComplete leads to checkStatus, postData and requestCompleted. The
 * steps share the "Mydata" preferences, the userKey and orderKey fields, and requestStatus, which
 * checkStatus sets and requestCompleted reads. The order's status field starts as
 * ApiRequestInitiated and is overwritten with PaymentInitiated, ApiRequestSuccess or
 * ApiRequestFailed as steps succeed or fail.
 */
package com.belbera.astroguru;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.detection.ScreenTracker;
import com.belbera.astroguru.entities.KundliOrder;
import com.belbera.astroguru.entities.KundliRequest;
import com.belbera.astroguru.entities.OrderDate;
import com.belbera.astroguru.http.HttpTasksExecutor;
import com.belbera.astroguru.http.JSONResult;
import com.belbera.astroguru.util.MiscUtil;
import com.belbera.astroguru.utils.FormValidations;
import com.belbera.astroguru.utils.LocaleHelper;
import com.belbera.astroguru.utils.PermissionUtils;
import com.belbera.astroguru.utils.fileDownloadService;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.instamojo.android.Instamojo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Instamojo payment callback. onCreateView must run first because it sets activity
 * and calls inititalizeVariables, and the later methods depend on both.
 */
public class kundliDetailsFragment extends Fragment implements Instamojo.InstamojoPaymentCallback {

    /**
     * Holds this instance so the payment task's inner continuation can pass the fragment to
     * Instamojo as the callback. It is assigned in the constructor.
     */
    private final kundliDetailsFragment self;

    private static final String TAG = MiscUtil.getTag(kundliDetailsFragment.class);
    /**
     * One editor shared by all methods, including background threads. Values put by one method are
     * written to disk by whichever commit comes next, wherever that commit is called.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Bound in inititalizeVariables. phoneField is hidden there, and its text is not read anywhere
     * in this class.
     */
    private EditText firstNameField, dateOfBirthField, timeOfBirthField, locationOfBirthField, emailField, phoneField, genderField, languageField;
    /**
     * Opened in inititalizeVariables. It holds the price, currency, conversion factor, saved user
     * details and the ids of the last transaction.
     */
    private SharedPreferences prefs;

    /**
     * Labels the continue button with the stored price and wires it to validation, the permission
     * check and runButton. It must run after prefs and the views are bound.
     */
    private void setupContinueButton() {
        String checkLocCurrency = "";
        // A stored currency of "$" marks the price with an asterisk and leaves the conversion note
        // visible. Any other currency hides the note.
        if ("$".equals(prefs.getString("Currency", "₹"))) {
            checkLocCurrency = "*";
        }
        // The label joins the continueButton string, the currency and the price. For example, "$"
        // with Value 2 gives "<label> $ 2*", and empty preferences give "<label> ₹ 51".
        continueButton.setText(activity.getResources().getText(R.string.continueButton) + " " +
                prefs.getString("Currency", "₹") + " " + String.valueOf(prefs.getInt("Value", 51)) + checkLocCurrency);
        if ("".equals(checkLocCurrency)) {
            dollarMessageView.setVisibility(View.GONE);
        } else {
            // Replaces the literal 68.1 in the dollarMessage string with the stored conversion
            // factor, or 68.1 when none is stored. This is the same factor KundliPaymentTask
            // multiplies into the charge.
            dollarMessageView.setText(activity.getResources().getString(R.string.dollarMessage).replace("68.1", String.valueOf(prefs.getFloat("lastKnownConversionFactor", 68.1f))));
        }
        continueButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Proceeds only when all six listed fields pass FormValidations' empty checks. The
                // email format is checked later, in runButton.
                if (formValidations.checkEmptyValidations(new EditText[]{firstNameField, dateOfBirthField, emailField, timeOfBirthField, locationOfBirthField, genderField}, locationText, emailField)) {
                    // Both storage permissions must already be granted. Otherwise they are
                    // requested with code 4, and onRequestPermissionsResult calls runButton once
                    // they are granted.
                    if (PermissionUtils.checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                            && PermissionUtils.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        runButton();
                    } else {
                        final String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        kundliDetailsFragment.this.requestPermissions(perms, 4);
                    }
                }
            }

        });
    }

    /**
     * Dropdowns anchored to the gender and language fields. Both are configured in
     * inititalizeVariables.
     */
    private ListPopupWindow genderPopup, languagePopup;
    /**
     * Placeholder labels. inititalizeVariables overwrites each slot with a localized string before
     * the popup adapter is built.
     */
    String[] genderOptions = new String[]{"Male", "Female"};

    /**
     * Placeholder codes. inititalizeVariables replaces all six slots with localized labels before
     * the language popup uses the array.
     */
    String[] languageOptions = new String[]{"en", "hi", "ml", "kn", "te", "ta"};

    /**
     * Text of the location field, captured once in inititalizeVariables and passed to
     * checkEmptyValidations. Later edits to the field do not change it.
     */
    private String locationText;

    /**
     * Created in inititalizeVariables. It supplies the empty checks, picker dialogs and
     * hour/minute parsing used by this fragment.
     */
    FormValidations formValidations;

    private FragmentActivity activity;

    /**
     * Bound in inititalizeVariables. Its label and click handling are set in setupContinueButton.
     */
    private Button continueButton;

    /**
     * Reassigned on each runButton call to whichever format last tried to parse the date of birth.
     */
    private DateFormat dateFormat;

    /**
     * Created in inititalizeVariables and shown by runButton. It is hidden through dismissProgress
     * from the completion and failure paths.
     */
    private ProgressDialog progressDialog;

    private boolean isValidEmail(String EmailAddress) {
        CharSequence inputStr = EmailAddress;
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        return matcher.matches();

    }

    /**
     * Posts the dismiss to the UI thread, so network continuations and the AsyncTask's background
     * thread can call it. Exceptions from the dismiss are swallowed. An exception from posting it,
     * such as a null activity, is only printed.
     */
    private void dismissProgress() {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {

                    }
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Called after Instamojo reports a completed payment. It rebuilds the birth details from the
     * JSON that runButton saved under "kundliRequest", requests the report through postData and
     * records the outcome in requestStatus before calling requestCompleted.
     */
    protected void checkStatus(String orderId, String transactionId) {
        // Sets kundliFlag before anything else, so the flag is stored even if the saved request
        // cannot be read.
        prefsEditor.putBoolean("kundliFlag", true);
        prefsEditor.commit();
        try {
            String kundliRequest = prefs.getString("kundliRequest", null);

            // The keys read below must match the ones KundliRequest.toJson writes. A missing key
            // makes getString throw JSONException, which sends control to the outer catch.
            JSONObject reqObj = new JSONObject(kundliRequest);

            String language = reqObj.getString("language");
            String firstName = reqObj.getString("firstname");
            String gender = reqObj.getString("gender");
            String day = reqObj.getString("day");
            String month = reqObj.getString("month");
            String year = reqObj.getString("year");
            String hour = reqObj.getString("hour");
            String min = reqObj.getString("min");
            String place = reqObj.getString("place");

            // lat and lon come back from the saved JSON as strings and are sent on unchanged.
            String lat = reqObj.getString("lat");
            String lon = reqObj.getString("lon");
            String tempMail = reqObj.getString("mailid");

            final JSONObject finalReqObj = reqObj;

            // Sends the Instamojo order id as order_id, and the Instamojo transaction id from the
            // callback as transactionId.
            postData(language, firstName, gender, day, month, year, hour, min, place, lat, lon, transactionId, tempMail, orderId, kundliDetailsFragment.this.getContext()).continueWithTask(new Continuation<JSONResult, Task<JSONResult>>() {
                @Override
                public Task<JSONResult> then(Task<JSONResult> task) throws Exception {
                    // Waits 200 ms on the completing thread, then passes the same task unchanged
                    // to the result handler.
                    Thread.sleep(200);
                    return task;
                }
            })
                    .continueWith(new Continuation<JSONResult, Object>() {

                        @Override
                        public Object then(Task<JSONResult> task) throws Exception {
                            JSONObject result = null;
                            String pdfUrl = "";
                            try {
                                // A faulted task returns a null result, so this line throws, the
                                // outer catch runs and requestStatus becomes 1. A reply without
                                // pdf_url throws JSONException in the inner block and sets 2.
                                result = task.getResult().jsonObject;
                                try {
                                    pdfUrl = result.getString("pdf_url");
                                    prefsEditor.putString("UserUrl", result.getString("pdf_url"));
                                    prefsEditor.commit();
                                    // Stores the PDF address on the order in Firebase and marks it
                                    // ApiRequestSuccess. userKey and orderKey must still hold the
                                    // values KundliPaymentTask set in this same fragment instance.
                                    database.getReference("users/" + userKey + "/orders/" + orderKey + "/path").setValue(pdfUrl);
                                    database.getReference("users/" + userKey + "/orders/" + orderKey + "/status").setValue("ApiRequestSuccess");
                                    requestStatus = 0;
                                } catch (JSONException e) {
                                    requestStatus = 2;
                                    e.printStackTrace();
                                    new ExceptionHandler();
                                    ExceptionHandler.handleException(e, activity);
                                }


                            } catch (Exception e) {
                                requestStatus = 1;
                                e.printStackTrace();
                                new ExceptionHandler();
                                ExceptionHandler.handleException(e, activity);
                            }
                            // Runs for all three outcomes. The transaction id passed on is the one
                            // saved as LastKnownTxnId when payment was initiated, or "test" if
                            // none was saved.
                            requestCompleted(pdfUrl, finalReqObj.getString("firstname"), prefs.getString("LastKnownTxnId", "test"));
                            return null;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandler.handleException(e, this.getContext());
            Intent intent = new Intent(activity, PaymentSuccess.class);
            intent.putExtra("source", "Kundli");
            intent.putExtra("fileStatus", "NotPresent");
            intent.putExtra("amount", prefs.getString("Currency", "₹") + " " + String.valueOf(prefs.getInt("Value", 51)));
            startActivity(intent);
        }
    }

    /**
     * Delegates field styling and the date and time dialogs to FormValidations. Any exception here
     * is only reported.
     */
    private void setupPickers() {
        try {
            formValidations.setWhiteRectangleForEditTexts(new EditText[]{firstNameField, emailField});
            formValidations.setDatePickerDialog(new EditText[]{dateOfBirthField});
            formValidations.setTimePickerDialog(new EditText[]{timeOfBirthField});
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e, activity);
        }
    }

    /**
     * Conversion note, shown only for dollar pricing. setupContinueButton hides it otherwise.
     */
    private TextView dollarMessageView;


    /**
     * Branches on the requestStatus that checkStatus set. Statuses 1 and 2 show the same
     * connection toast and mark the order ApiRequestFailed, differing only in the analytics label.
     * Any other value starts the download.
     */
    protected void requestCompleted(String url, String firstName, String txnId) throws JSONException {
        if (requestStatus == 1) {
            dismissProgress();
            // The toast is posted to the UI thread because this runs inside a network
            // continuation. It is skipped when the activity is null or finishing.
            if (activity != null && !activity.isFinishing())
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(activity, activity.getResources().getString(R.string.UnableToConnectToTheInternet), Toast.LENGTH_LONG).show();
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

            try {
                // Analytics errors are swallowed so they cannot stop the Firebase status write
                // below.
                new GAEventTracker().trackGAEvent(((Application) activity.getApplication()), "ClickEvent", "Continue to Pay " + activity.getLocalClassName(), "Unable to connect to internet");
            } catch (Exception e) {
            }
            database.getReference("users/" + userKey + "/orders/" + orderKey + "/status").setValue("ApiRequestFailed");
        } else if (requestStatus == 2) {
            dismissProgress();
            if (activity != null && !activity.isFinishing())
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, activity.getResources().getString(R.string.UnableToConnectToTheInternet), Toast.LENGTH_LONG).show();
                    }
                });
            try {

                new GAEventTracker().trackGAEvent(((Application) activity.getApplication()), "ClickEvent", "Continue to Pay " + activity.getLocalClassName(), "Service Unavailable");
            } catch (Exception e) {
            }
            database.getReference("users/" + userKey + "/orders/" + orderKey + "/status").setValue("ApiRequestFailed");
        } else {
            // Starts fileDownloadService from a new thread after a 250 ms pause. The intent
            // carries the report address, the name, the transaction id and the Firebase userKey
            // and orderKey of this order.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {

                    }
                    Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, fileDownloadService.class);
                    String urlToDownload = (url);
                    intent.putExtra("url", urlToDownload);
                    intent.putExtra("firstName", firstName);
                    intent.putExtra("txnId", txnId);
                    intent.putExtra("userKey", userKey);
                    intent.putExtra("orderKey", orderKey);
                    activity.startService(intent);
                }
            }).start();
        }
    }

    /**
     * Used only to generate a new push key when no userKey is saved.
     */
    DatabaseReference usersReference;
    /**
     * Obtained in inititalizeVariables. It is used for every order write under
     * users/{userKey}/orders.
     */
    FirebaseDatabase database;
    // 0 = success, 1 = no connection, 2 = unusable response
    private int requestStatus = 0;
    /**
     * Push key of the current order, set in KundliPaymentTask and read by the later status writes.
     * It lives only in this instance, though a copy is saved as LastKnownTxnKey.
     */
    private String orderKey;
    /**
     * Firebase user key. KundliPaymentTask reuses it from preferences or generates a new one, then
     * saves it back.
     */
    String userKey;

    /**
     * Needs activity already set, which is why onCreateView assigns it first. It builds helpers,
     * localizes popup labels, binds views and prefills fields from preferences or an upsell
     * intent. Only then does it call setupPickers and setupContinueButton, which rely on
     * formValidations, the views and prefs assigned here.
     */
    public void inititalizeVariables(View view) {
        formValidations = new FormValidations(activity);
        try {
            database = FirebaseDatabase.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        usersReference = database.getReference("users");
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getResources().getString(R.string.loading));
        // Overwrites the placeholder labels in place. The popup adapters below are built on these
        // arrays, so a chosen row's text is what the field receives.
        genderOptions[0] = activity.getResources().getString(R.string.male);
        genderOptions[1] = activity.getResources().getString(R.string.female);
        languageOptions[0] = activity.getResources().getString(R.string.en);
        languageOptions[1] = activity.getResources().getString(R.string.hi);

        languageOptions[2] = activity.getResources().getString(R.string.te);
        languageOptions[3] = activity.getResources().getString(R.string.ta);
        languageOptions[4] = activity.getResources().getString(R.string.ml);
        languageOptions[5] = activity.getResources().getString(R.string.kn);

        // Mode 0 opens the shared "Mydata" file as private to the app. All preference reads and
        // writes in this fragment use this file.
        prefs = activity.getSharedPreferences("Mydata", 0);
        prefsEditor = prefs.edit();
        firstNameField = (EditText) view.findViewById(R.id.firstnamekundli);
        emailField = (EditText) view.findViewById(R.id.emailIdKundli);
        phoneField = (EditText) view.findViewById(R.id.phoneKundli);
        phoneField.setVisibility(View.GONE);
        dateOfBirthField = (EditText) view.findViewById(R.id.dateOfBirthkundli);
        timeOfBirthField = (EditText) view.findViewById(R.id.timeOfBirthkundli);
        locationOfBirthField = (EditText) view.findViewById(R.id.locationOfBirthkundli);
        dollarMessageView = view.findViewById(R.id.dollarMessaging);
        locationText = locationOfBirthField.getText().toString();
        continueButton = (Button) view.findViewById(R.id.continuebutton1);
        genderField = (EditText) view.findViewById(R.id.genderkundli);
        languageField = (EditText) view.findViewById(R.id.langKundli);
        // Falls back to the nameHint string when no name is saved, so the name field is filled
        // either way.
        String userName = prefs.getString("userName", activity.getResources().getString(R.string.nameHint));

        genderPopup = new ListPopupWindow(activity);
        genderPopup.setAdapter(new ArrayAdapter<String>(activity, R.layout.gender_popup, genderOptions));
        genderPopup.setAnchorView(genderField);
        genderPopup.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.blackL)));
        genderPopup.setVerticalOffset(0);
        genderPopup.setModal(true);
        // Copies the chosen label into the field, switches its background to the rectangle
        // drawable and closes the popup.
        genderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                genderField.setText(genderOptions[position]);
                genderField.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rectangle));
                genderPopup.dismiss();
            }
        });
        genderField.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The width is matched to the field at click time, after layout has measured it.
                // The height is a fixed 300 pixels.
                genderPopup.setWidth(genderField.getWidth());
                genderPopup.setHeight(300);
                genderPopup.show();
            }

        });


        languagePopup = new ListPopupWindow(activity);
        languagePopup.setAdapter(new ArrayAdapter<String>(activity, R.layout.gender_popup, languageOptions));
        languagePopup.setAnchorView(languageField);
        languagePopup.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.blackL)));
        languagePopup.setVerticalOffset(0);
        languagePopup.setModal(true);
        languagePopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The field receives the localized label. runButton later turns it into a locale
                // through LocaleHelper.getLocaleForLanguage.
                languageField.setText(languageOptions[position]);
                languageField.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rectangle));
                languagePopup.dismiss();
            }
        });
        languageField.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                languagePopup.setWidth(genderField.getWidth());
                languagePopup.setHeight(500);
                languagePopup.show();
            }

        });
        firstNameField.setText(userName);
        // Only a non-empty saved email replaces the field's existing text.
        String userEmail = (prefs.getString("userEmail", ""));
        if (userEmail.length() > 0) {
            emailField.setText(userEmail);
        }
        dateOfBirthField.setText(prefs.getString("DateOfBirth", "Name*"));
        try {
            // When the activity was opened with source MatchmakingUpsell, the intent's name, birth
            // details, place, email and gender replace the values filled above. equalsIgnoreCase
            // returns false for a missing extra, so nothing is replaced in that case.
            if ("MatchmakingUpsell".equalsIgnoreCase(activity.getIntent().getStringExtra("source"))) {
                String name = activity.getIntent().getStringExtra("Name");
                String dob = activity.getIntent().getStringExtra("DOB");
                String tob = activity.getIntent().getStringExtra("TOB");
                String loc = activity.getIntent().getStringExtra("LocName");
                String email = activity.getIntent().getStringExtra("EmailId");
                String gender = activity.getIntent().getStringExtra("Gender");
                firstNameField.setText(name);
                dateOfBirthField.setText(dob);
                timeOfBirthField.setText(tob);
                locationOfBirthField.setText(loc);
                emailField.setText(email);
                genderField.setText(gender);
            }
        } catch (Exception e) {
            new ExceptionHandler();
            ExceptionHandler.handleException(e, activity);
        }
        setupPickers();
        setupContinueButton();
    }

    /**
     * Runs after validation and permissions. It parses the date of birth, checks the email, builds
     * a KundliRequest and starts KundliPaymentTask, with the progress dialog left showing until a
     * later step dismisses it.
     */
    private void runButton() {

        try {
            progressDialog.show();
            String dob = dateOfBirthField.getText().toString();
            // Tries the US format "MMMM dd,yyyy" first, e.g. "March 05,1990". On failure it tries
            // the device's medium date format, and uses "dd-MM-yyyy" only when that format is
            // null.
            dateFormat = new SimpleDateFormat("MMMM dd,yyyy", Locale.US);
            Date parsedDob = null;
            try {
                parsedDob = dateFormat.parse(dob);
            } catch (ParseException e) {
                e.printStackTrace();
                try {
                    dateFormat = android.text.format.DateFormat.getMediumDateFormat(getContext());
                    if (dateFormat == null) {
                        dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                    }
                    parsedDob = dateFormat.parse(dob);
                } catch (Exception e1) {
                    new ExceptionHandler();
                    ExceptionHandler.handleException(e, activity);
                    e1.printStackTrace();
                }
            }

            try {
                new GAEventTracker().trackGAEvent(((Application) activity.getApplication()), "ClickEvent", "Continue to Pay " + activity.getLocalClassName(), "Request Sent");
            } catch (Exception e) {
            }
            // An invalid email stops here after hiding the progress dialog, before any preference
            // or Firebase write.
            if (!isValidEmail(emailField.getText().toString())) {
                dismissProgress();
                Toast.makeText(this.getContext(), getResources().getString(R.string.invalidEmailWarning), Toast.LENGTH_LONG).show();
                return;
            }
            // Converts the Date fields: getMonth is zero-based and getYear counts from 1900, so
            // "March 05,1990" yields day 5, month 3, year 1990. An empty language field uses
            // LocaleHelper.language. The coordinates are the same constants KundliPaymentTask puts
            // on the order.
            final KundliRequest kundliRequest = new KundliRequest(firstNameField.getText().toString(), emailField.getText().toString(), genderField.getText().toString(), parsedDob.getDate(), parsedDob.getMonth() + 1, parsedDob.getYear() + 1900, formValidations.getHourfromTimeText(timeOfBirthField.getText().toString()), formValidations.getMinutefromTimeText(timeOfBirthField.getText().toString()), locationOfBirthField.getText().toString(), TextUtils.isEmpty(languageField.getText().toString()) ? LocaleHelper.language : LocaleHelper.getLocaleForLanguage(languageField.getText().toString(), activity), 28.6691565, 77.45375779999999);
            try {
                // The JSON stored here is what checkStatus reads back after payment.
                // KundliPaymentTask receives the request object itself.
                new KundliPaymentTask().execute(kundliRequest);
                prefsEditor.putString("kundliRequest", kundliRequest.toJson());
            } catch (Exception e) {
                new ExceptionHandler();
                ExceptionHandler.handleException(new Exception("KundliDetailsException",e), activity);
            }

        } catch (Exception e) {
            ExceptionHandler.handleException(new Exception("KundliRunButtonException",e), this.getContext());
            e.printStackTrace();
        }
    }

    /**
     * Does the pre-payment work off the main thread. It saves the user's details, creates the
     * Firebase order and computes the charge, then sends the initiate-payment request, whose
     * continuation opens the Instamojo checkout.
     */
    private class KundliPaymentTask extends AsyncTask<KundliRequest, Integer, Double> {


        String transactionId;
        int orderNumber;
        String email;
        KundliOrder order;
        String buyerName;

        @Override
        protected Double doInBackground(KundliRequest... KundliRequests) {
            try {

                // getString's default argument is evaluated on every call, so a push key is
                // generated even when a saved userKey exists. That key is only used when none is
                // saved.
                userKey = prefs.getString("userKey", usersReference.push().getKey());
                // Concatenates userKey, the current time in milliseconds and a rounded random
                // number from 0 to 10000. For example, key "k", time t and 42 give "k" followed by
                // t followed by "42".
                transactionId = userKey + System.currentTimeMillis() + Math.round(Math.random() * 10000.0);
                email = KundliRequests[0].geteI();

                prefsEditor.putString("UserName", KundliRequests[0].getFn());
                prefsEditor.putString("UserGender", KundliRequests[0].getG());
                // Rebuilds a Date by applying the same 1900 and zero-based month offsets that
                // runButton removed, so the formatted UserDob matches the date entered.
                Date dateOfBirth = new Date(KundliRequests[0].getY() - 1900, KundliRequests[0].getM() - 1, KundliRequests[0].getD());
                prefsEditor.putString("UserDob", com.belbera.astroguru.utils.TextUtils.getFormattedDate(dateOfBirth, activity));
                prefsEditor.putString("UserTime", KundliRequests[0].getH() + ":" + KundliRequests[0].getMin());
                prefsEditor.putString("UserPlace", KundliRequests[0].getPlaceOfBirth());
                prefsEditor.putString("TransactionId", transactionId);
                prefsEditor.commit();
                buyerName = KundliRequests[0].getFn();
                // The order record starts with status ApiRequestInitiated, the transaction id
                // above and the price from preferences. It is written to Firebase below under a
                // fresh push key.
                order = new KundliOrder(prefs.getString("primaryEmailId", "Not Available"), KundliRequests[0].getFn(), KundliRequests[0].geteI(), KundliRequests[0].getG(), KundliRequests[0].getPlaceOfBirth(), prefs.getString("Currency", "₹"), orderNumber, KundliRequests[0].getD(), KundliRequests[0].getM(), KundliRequests[0].getY(), KundliRequests[0].getH(), KundliRequests[0].getMin(), 28.6691565, 77.45375779999999, Double.valueOf(prefs.getInt("Value", 51)), new OrderDate(), "", "ApiRequestInitiated", transactionId);
                prefsEditor.putString("userKey", userKey);
                orderNumber = prefs.getInt("orderNumber", 1);
                prefsEditor.putInt("orderNumber", orderNumber + 1);
                prefsEditor.commit();
                DatabaseReference c = database.getReference("users/" + userKey + "/orders");
                // orderKey is assigned here on the background thread. The continuations and
                // payment callbacks read it later.
                orderKey = c.push().getKey();
                database.getReference("users/" + userKey + "/orders/" + orderKey).setValue(order);
                // Computes the amount sent with the payment request. For "₹" it is the stored
                // Value; otherwise it is Value times the stored conversion factor. With "$" and no
                // stored numbers, 2 × 68.1 = 136.2. The value 101 remains only if reading
                // preferences throws.
                float load = 101;
                try {
                    if ("₹".equals(prefs.getString("Currency", "₹"))) {
                        load = prefs.getInt("Value", 51);
                    } else {
                        float tempLoad = prefs.getInt("Value", 2);
                        load = prefs.getFloat("lastKnownConversionFactor", 68.1f) * tempLoad;
                    }
                } catch (Exception e) {
                    new ExceptionHandler();
                    ExceptionHandler.handleException(e, activity);
                }
                // Math.round produces a whole number, stored back as a float. In the example above
                // this gives 136, which UserAmount records as "136".
                load = (Math.round(load));
                JSONObject obj = new JSONObject();
                obj.put("amount", load);
                obj.put("buyer_name", buyerName);
                obj.put("email", email);
                obj.put("transaction_id", transactionId);
                obj.put("device_id", prefs.getString("DeviceId", "dummy"));
                obj.put("action", "kundlireportpayfirst");
                obj.put("app_version", com.belbera.astroguru.utils.TextUtils.getAppVersion(activity));
                JSONObject finalOBJ = null;
                finalOBJ = new JSONObject();
                finalOBJ.put("time", prefs.getString("UserTime", ""));
                finalOBJ.put("dob", prefs.getString("UserDob", ""));
                finalOBJ.put("place", prefs.getString("UserPlace", ""));
                finalOBJ.put("gender", prefs.getString("UserGender", ""));


                finalOBJ.put("hour", KundliRequests[0].getH());
                finalOBJ.put("min", KundliRequests[0].getMin());
                finalOBJ.put("lat", KundliRequests[0].getLatitude());
                finalOBJ.put("lon", KundliRequests[0].getLongitude());
                finalOBJ.put("day", KundliRequests[0].getD());
                finalOBJ.put("month", KundliRequests[0].getM());
                finalOBJ.put("year", KundliRequests[0].getY());
                finalOBJ.put("language", KundliRequests[0].getLang());

                // Converts the raw time zone offset from milliseconds to hours. For example,
                // UTC+5:30 gives 19800000 / 3600000 = 5.5, sent as "5.5". getRawOffset leaves out
                // daylight saving.
                finalOBJ.put("tzone", String.valueOf(TimeZone.getDefault().getRawOffset() / 3.6e6f));
                obj.put("action_data", finalOBJ);
                prefsEditor.putString("UserAmount", "" + (int) load);
                prefsEditor.commit();
                // The fixed number passes the length check in sendPaymentRequest and is sent as
                // the phone value.
                sendPaymentRequest(load, obj, "9999999999");

            } catch (Exception e) {
                new ExceptionHandler();
                ExceptionHandler.handleException(e, activity);
            }
            return null;
        }

        /**
         * Posts obj to /insta_payment/initiatePaymentNew. On a successful reply it records the
         * transaction and opens the Instamojo checkout with the returned payment_id, using this
         * fragment as the callback.
         */
        private void sendPaymentRequest(float finalLoad, JSONObject obj, String mobileNumber) {
            // A number longer than three characters is added as phone. If that put throws, the
            // fixed number is tried instead.
            if (mobileNumber != null && mobileNumber.length() > 3) {
                try {
                    obj.put("phone", mobileNumber);
                } catch (Exception e) {
                    try {
                        obj.put("phone", "9999999999");
                    } catch (JSONException e1) {
                        ;
                    }
                    new ExceptionHandler();
                    ExceptionHandler.handleException(e, activity);
                }
            }
            // Final copies let the continuation resend the same amount and body when the phone
            // number is rejected.
            final float finalLoad2 = finalLoad;
            final JSONObject finalObj2 = obj;
            HttpTasksExecutor.executeAsyncTask("/insta_payment/initiatePaymentNew", JSONResult.ResultType.OBJECT, kundliDetailsFragment.this.getContext(), HttpTasksExecutor.Method.POST, obj, false)
                    .continueWith(new Continuation<JSONResult, Object>() {

                        @Override
                        public Object then(Task<JSONResult> task1) throws Exception {
                            // A faulted request hides the dialog, shows the connection toast on
                            // the UI thread and marks the order ApiRequestFailed.
                            if (task1.isFaulted()) {
                                new GAEventTracker().trackGAEvent(((Application) activity.getApplication()), "API", "Instmojo-InitiatePayment", "Faulted");
                                new ExceptionHandler();
                                ExceptionHandler.handleException(task1.getError(), kundliDetailsFragment.this.getContext());
                                dismissProgress();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Toast.makeText(activity, activity.getResources().getString(R.string.UnableToConnectToTheInternet), Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            ExceptionHandler.handleException(new Exception("KundliException1",e), kundliDetailsFragment.this.getContext());
                                        }
                                    }
                                });
                                database.getReference("users/" + userKey + "/orders/" + orderKey + "/status").setValue("ApiRequestFailed");
                                return null;
                            } else {


                                try {
                                    JSONResult result = task1.getResult();
                                    JSONObject jsonObject = result.jsonObject;
                                    // An explicit success of false ends this reply's handling.
                                    // Only a message containing "valid phone" triggers a resend
                                    // with the fixed number; any other message just returns.
                                    if (jsonObject.has("success") && !jsonObject.getBoolean("success")) {
                                        String message = jsonObject.getString("message");
                                        if (message.contains("valid phone")) {
                                            dismissProgress();
                                            sendPaymentRequest(finalLoad2, finalObj2, "9999999999");
                                            new GAEventTracker().trackGAEvent(((Application) activity.getApplication()), "API", "Instmojo-InitiatePayment", "Invalid Phone Number");
                                        }
                                        return null;
                                    }
                                    // Throws when order_id is absent, so a reply without it goes
                                    // to the catch below.
                                    jsonObject.getString("order_id");

                                    // This payment_id is the value handed to Instamojo to open
                                    // checkout.
                                    String location = jsonObject.getString("payment_id");
                                    requestStatus = 0;
                                    prefsEditor.commit();

                                    try {
                                        new GAEventTracker().trackGAEvent(((Application) activity.getApplication()), "ClickEvent", "Continue to Pay " + activity.getLocalClassName(), "ApiSuccessful");
                                        new GAEventTracker().trackGAEvent(((Application) activity.getApplication()), "API", "Instmojo-InitiatePayment", "ApiSuccessful");
                                    } catch (Exception e) {

                                    }
                                    // Records the transaction id on the order and saves the last
                                    // transaction's id, email and order key. checkStatus later
                                    // reads LastKnownTxnId.
                                    database.getReference("users/" + userKey + "/orders/" + orderKey + "/txnId").setValue(transactionId);
                                    prefsEditor.putString("LastKnownTxnId", transactionId);
                                    prefsEditor.putString("LastKnownMailId", email);
                                    prefsEditor.putString("LastKnownTxnKey", orderKey);
                                    prefsEditor.commit();
                                    database.getReference("users/" + userKey + "/orders/" + orderKey + "/status").setValue("PaymentInitiated");
                                    // Instamojo reports the result through
                                    // onInstamojoPaymentComplete, onInitiatePaymentFailure or
                                    // onPaymentCancelled on self.
                                    Instamojo.getInstance().initiatePayment(activity, location, self);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    new ExceptionHandler();
                                    ExceptionHandler.handleException(e, activity);
                                    dismissProgress();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Toast.makeText(activity, activity.getResources().getString(R.string.UnableToConnectToTheInternet), Toast.LENGTH_LONG).show();
                                            } catch (Exception e) {
                                                ExceptionHandler.handleException(new Exception("KundliException2",e), kundliDetailsFragment.this.getContext());
                                            }
                                        }
                                    });
                                }
                            }
                            return null;
                        }
                    });
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

    }

    /**
     * Inflates the layout and assigns activity before calling inititalizeVariables, which uses it
     * throughout. Analytics errors are swallowed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_kundli_details, container, false);
        activity = this.getActivity();
        inititalizeVariables(v);
        LocaleHelper.updateContext(this.getContext());
        try {
            new ScreenTracker().trackScreen("KundliDetailsScreen", (Application) activity.getApplication());
            new GAEventTracker().trackGAEvent(((Application) activity.getApplication()), "Screen Load", "KundliDetailsScreen", prefs.getString("Currency", "₹") + "   " + String.valueOf(prefs.getInt("Value", 51)));
        } catch (Exception e) {

        }

        return v;
    }

    /**
     * Hides the dialog, shows the SDK's error message and records LastOrderTime. The order status
     * in Firebase is not changed here.
     */
    @Override
    public void onInitiatePaymentFailure(String errorMessage) {
        Log.d(TAG, "Initiate payment failed");
        if (activity != null) {
            dismissProgress();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Initiating payment failed. Error: " + errorMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }
        prefsEditor.putLong("LastOrderTime", System.currentTimeMillis());
        prefsEditor.commit();
    }

    /**
     * Hides the dialog before checkStatus starts the report request. It then tells the user a
     * download is coming and records LastOrderTime.
     */
    @Override
    public void onInstamojoPaymentComplete(String orderId, String transactionId, String paymentId, String paymentStatus) {
        Log.d(TAG, "Payment complete. Order ID: " + orderId + ", Transaction ID: " + transactionId + ", Payment ID:" + paymentId + ", Status: " + paymentStatus);

        dismissProgress();
        checkStatus(orderId, transactionId);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(kundliDetailsFragment.this.getContext(), "Payment received successfully! Downloading report, please do not press back...", Toast.LENGTH_LONG).show();
                }
            });
        }
        prefsEditor.putLong("LastOrderTime", System.currentTimeMillis());
        prefsEditor.commit();
    }

    @Override
    public void onPaymentCancelled() {
        dismissProgress();
        Log.d(TAG, "Payment cancelled");
    }

    /**
     * Handles the code 4 request made in setupContinueButton. runButton runs when the first
     * result, for read storage, is granted; otherwise a denial toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == 4) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                runButton();
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.ReadWritePermissionDeniedCreatePdf), Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Builds the report request body from the saved birth details and the payment ids, and adds
     * fixed chart and branding settings. It posts the body to /kundli/getkundlicontent and returns
     * the task that checkStatus chains on.
     */
    public Task<JSONResult> postData(String language, String firstName, String gender, String day, String month, String year, String hour, String min, String place, String lat, String lon, String transactionId, String mailId, String orderId, Context ctxt) {

        JSONObject jsonParam = new JSONObject();
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("name", firstName));
        // Gender is sent in lower case, e.g. "Male" becomes "male".
        params.add(new BasicNameValuePair("gender", gender.toLowerCase()));
        params.add(new BasicNameValuePair("hour", String.valueOf(hour)));
        params.add(new BasicNameValuePair("min", min));
        params.add(new BasicNameValuePair("lat", lat));
        params.add(new BasicNameValuePair("lon", lon));
        params.add(new BasicNameValuePair("language", language));
        params.add(new BasicNameValuePair("order_id", orderId));
        params.add(new BasicNameValuePair("day", String.valueOf(day)));
        params.add(new BasicNameValuePair("month", String.valueOf(month)));
        params.add(new BasicNameValuePair("year", String.valueOf(year)));
        params.add(new BasicNameValuePair("place", place));

        // Uses the device's raw offset at request time, converted to hours the same way as in
        // KundliPaymentTask.
        params.add(new BasicNameValuePair("tzone", String.valueOf(TimeZone.getDefault().getRawOffset() / 3.6e6f)));
        params.add(new BasicNameValuePair("border_style", "BORDER_4"));
        params.add(new BasicNameValuePair("cover_image", "GANESHA_2"));
        params.add(new BasicNameValuePair("chart_style", "NORTH_INDIAN"));
        params.add(new BasicNameValuePair("footer_link", "SampleApp"));
        params.add(new BasicNameValuePair("logo_url", "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcR8Y4Xz-MfuQItNXy9IpFZToswCMj6TwrYgmVRKIWHejQyqClpf&s"));
        params.add(new BasicNameValuePair("company_name", "Sample Company"));
        params.add(new BasicNameValuePair("domain_url", "https://www.sample.example"));
        params.add(new BasicNameValuePair("company_email", "contact@sample.example"));
        params.add(new BasicNameValuePair("transactionId", transactionId));
        params.add(new BasicNameValuePair("mailId", mailId));
        params.add(new BasicNameValuePair("mode", "payfirst"));

        // Copies each pair into the JSON body. If a put fails, the error is printed and that key
        // is left out.
        for (NameValuePair nameValuePair : params) {
            try {
                jsonParam.put(nameValuePair.getName(), nameValuePair.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return HttpTasksExecutor.executeAsyncTask("/kundli/getkundlicontent", JSONResult.ResultType.OBJECT, ctxt, HttpTasksExecutor.Method.POST, jsonParam, false);
    }

    /**
     * Sets self for use as the payment callback. Android requires a public no-argument constructor
     * so the system can re-create the fragment.
     */
    public kundliDetailsFragment() {
        new Date();
        this.self = this;
    }

}
