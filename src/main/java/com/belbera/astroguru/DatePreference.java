package com.belbera.astroguru;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.belbera.astroguru.utils.LocaleHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * The date of birth in the settings: a date picker dialog that stores the chosen date as
 * DateOfBirth, with the sign it falls in, in "Mydata".
 */
public class DatePreference extends DialogPreference {

    private DatePicker picker;

    public DatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new DatePicker(getContext());
        // A birth date in the future cannot be picked.
        picker.setMaxDate(System.currentTimeMillis());
        try {
            Date dob = MainActivity.savedDateFormatter.parse(getPrefs().getString("DateOfBirth", ""));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dob);
            picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        } catch (Exception e) {
            // No stored date yet: the picker starts at today.
        }
        return picker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // A cancelled dialog leaves the stored date and sign as they were.
        if (!positiveResult) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // Only the date is set; the time of day stays the current one. The picker's month is
        // zero-based like Calendar's.
        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        String dateOfBirth = MainActivity.savedDateFormatter.format(calendar.getTime());
        // getZodiac takes a 1-based month: 21 March comes from the picker as month 2 and is passed
        // as (3, 21).
        String zodiac = MainActivity.getZodiac(picker.getMonth() + 1, picker.getDayOfMonth());
        // Zodiac and YourZodiac always get the same sign here.
        getPrefs().edit()
                .putString("DateOfBirth", dateOfBirth)
                .putString("Zodiac", zodiac)
                .putString("YourZodiac", zodiac)
                .apply();
        setSummary(dateOfBirth);
        LocaleHelper.homeFragmentSettingsUpdateNeeded = true;
        LocaleHelper.displayNameHomeSettingsUpdateNeeded = true;
        LocaleHelper.userProfileSettingsUpdateNeeded = true;
    }

    private SharedPreferences getPrefs() {
        return getContext().getSharedPreferences("Mydata", 0);
    }
}
