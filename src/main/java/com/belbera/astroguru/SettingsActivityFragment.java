/*
 * Shows the profile and notification preferences, choosing a layout with or without a
 * news-notification entry based on the current LocaleHelper language. onCreate loads that layout,
 * then initializeVariables reads the stored name and date of birth from "Mydata", finds the
 * preference entries and restyles them. setChangeListeners then attaches handlers, and this order
 * is required because the handlers use the entries found earlier. Each handler writes its result
 * back to "Mydata" through the shared editor, reports a tracking event, and returns true so the
 * preference widget accepts the change.
 */
package com.belbera.astroguru;

import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;

import com.belbera.astroguru.detection.CustomTypefaceSpan;
import com.belbera.astroguru.utils.LocaleHelper;
import com.news.UserDataHelper;

public class SettingsActivityFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{
    EditTextPreference namePreference;
    DatePreference dobPreference;
    Preference notifFlagPreference;
    Preference newsNotifPreference;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    String dateOfBirth;
    String userName;
    /**
     * Set in onCreate before initializeVariables runs; while false, the news entry is never looked
     * up and newsNotifPreference stays null.
     */
    boolean newsEnabled = false;

    /**
     * Replaces the title and summary with spans that carry the font from fonts/Roboto-Medium.ttf
     * over their full text; a null title or summary is left alone. The typeface is loaded from
     * assets on each call, once per styled preference.
     */
    private void applyFont(Preference preference)
    {
        CustomTypefaceSpan robotoRegularTitle = new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf"));

        if (preference.getTitle() != null)
        {
            SpannableStringBuilder spannabledString = new SpannableStringBuilder(preference.getTitle().toString());
            // SPAN_EXCLUSIVE_INCLUSIVE also extends the span over any text later inserted at the
            // end.
            spannabledString.setSpan(robotoRegularTitle, 0, spannabledString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            preference.setTitle(spannabledString);
        }
        if (preference.getSummary() != null)
        {
            SpannableStringBuilder spannabledString = new SpannableStringBuilder(preference.getSummary().toString());
            spannabledString.setSpan(robotoRegularTitle, 0, spannabledString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            preference.setSummary(spannabledString);
        }
    }

    /**
     * Must run after a preference layout is added, since each findPreference call looks up an
     * entry by key in that hierarchy. Missing stored keys fall back to the string "Default", which
     * is then shown as the name and date-of-birth summary.
     */
    public void initializeVariables()
    {
        preferences = getActivity().getSharedPreferences("Mydata", 0);
        editor = preferences.edit();
        preferences.getString("Zodiac", "Default");
        dateOfBirth = preferences.getString("DateOfBirth", "Default");
        userName = preferences.getString("userName", "Default");

        notifFlagPreference = findPreference("notif_flag");
        if (this.newsEnabled)
        {
            newsNotifPreference = findPreference("news_notif_flag");
            applyFont(newsNotifPreference);
        }
        // These casts require the "name" key to be an EditTextPreference and "dob" to be a
        // DatePreference in both layouts; any other type throws ClassCastException here.
        namePreference = (EditTextPreference)findPreference("name");
        dobPreference = (DatePreference)findPreference("dob");


        applyFont(notifFlagPreference);
        applyFont(namePreference);
        applyFont(dobPreference);

        namePreference.setSummary(userName);
        namePreference.setText(userName);
        dobPreference.setSummary(dateOfBirth);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A language listed in LocaleHelper.newsList gets the layout with the news entry; any
        // other language gets settings_no_news.
        if (LocaleHelper.newsList.contains(LocaleHelper.language))
        {
            addPreferencesFromResource(R.xml.settings);
            newsEnabled = true;
        }
        else
            addPreferencesFromResource(R.xml.settings_no_news);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        initializeVariables();
        setChangeListeners();
    }

    /**
     * Replaces the settings_fragment container with this same instance; commit schedules the
     * transaction rather than running it immediately.
     */
    public void refresh()
    {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.settings_fragment, this);
        ft.commit();
    }
    public void setChangeListeners()
    {
        notifFlagPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Toggles the stored NotificationFlag string from its current saved value, not
                // from newValue: "On" in any case becomes "Off", and "Off" becomes "On". Any other
                // value, including the "Default" used when the key is absent, stays as it is,
                // while commit still runs.
                if (preferences.getString("NotificationFlag", "Default").equalsIgnoreCase("On"))
                {
                    editor.putString("NotificationFlag", "Off");
                    try
                    {
                        // Tracking failures are swallowed so they cannot block the toggle or the
                        // commit.
                        new parseTracker().trackParseEvent(getActivity(), "ClickEvent", "DailyHoroscopeNotification", "On-Off");
                        new GAEventTracker().trackGAEvent((Application)getActivity().getApplication(), "ClickEvent", "DailyHoroscopeNotification", "On-Off");
                    }
                    catch (Exception localException1) {}
                }
                else if (preferences.getString("NotificationFlag", "Default").equalsIgnoreCase("Off"))
                {
                    editor.putString("NotificationFlag", "On");
                    try
                    {
                        new parseTracker().trackParseEvent(getActivity(), "ClickEvent", "DailyHoroscopeNotification", "Off-On");
                        new GAEventTracker().trackGAEvent((Application)getActivity().getApplication(), "ClickEvent", "DailyHoroscopeNotification", "Off-On");
                    }
                    catch (Exception localException2) {}
                }
                editor.commit();
                return true;
            }
        });
        if (newsNotifPreference != null)
            newsNotifPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // newValue must be a Boolean, as a two-state preference delivers; true stores
                    // NewsNotificationEnabled as true and false stores it as false, each with the
                    // matching tracking label.
                    if (((Boolean)newValue).booleanValue())
                    {
                        editor.putBoolean("NewsNotificationEnabled", true);
                        try
                        {
                            new GAEventTracker().trackGAEvent((Application)getActivity().getApplication(), "NewsClickEvent", "NewsNotificationFlag", "Off-On");
                        }
                        catch (Exception localException1) {}
                    }
                    else
                    {
                        editor.putBoolean("NewsNotificationEnabled", false);
                        try
                        {
                            new GAEventTracker().trackGAEvent((Application)getActivity().getApplication(), "NewsClickEvent", "NewsNotificationFlag", "On-Off");
                        }
                        catch (Exception localException2) {}
                    }
                    editor.commit();
                    return true;
                }
            });
        namePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                Log.d("Fortunedebug", "namechanged1");
                // Updates the entry's text and summary at once, then stores the same value under
                // both userName and displayName.
                namePreference.setText(newValue.toString());
                namePreference.setSummary(newValue.toString());
                editor.putString("userName", newValue.toString());
                editor.putString("displayName", newValue.toString());
                // Committed before UserDataHelper.setNewProfileData is called, so the preferences
                // it receives already hold the new name.
                editor.commit();
                UserDataHelper.setNewProfileData(preferences, getActivity());
                // The three LocaleHelper flags are set on every name change, even when the new
                // value equals the old one.
                LocaleHelper.homeFragmentSettingsUpdateNeeded = true;
                LocaleHelper.displayNameHomeSettingsUpdateNeeded = true;
                LocaleHelper.userProfileSettingsUpdateNeeded = true;
                try
                {
                    new parseTracker().trackParseEvent(getActivity(), "ClickEvent", "EditYourName", newValue.toString());
                    new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(), "ClickEvent", "EditYourName", newValue.toString());
                }
                catch (Exception localException) {}
                return true;
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }
}
