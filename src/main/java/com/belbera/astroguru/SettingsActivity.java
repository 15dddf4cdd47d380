/*
 * Builds the settings screen: it styles the action bar, reports the screen view to two trackers,
 * and wires a language spinner, two notification time pickers and a privacy-policy link. Stored
 * values live in the "Mydata" shared preferences, reached through the preferences and editor
 * fields opened in onCreate. The picker callbacks reuse those fields later, so onCreate must
 * assign them before either timer setup runs. Choosing a different language stores it in
 * LocaleHelper, raises an update flag and restarts this activity. Choosing a time saves it,
 * updates its label and schedules the matching alarm through alarmSetter.
 */
package com.belbera.astroguru;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.belbera.astroguru.detection.ScreenTracker;
import com.belbera.astroguru.detection.alarmSetter;
import com.belbera.astroguru.utils.LocaleHelper;

import java.util.Calendar;

public class SettingsActivity extends AppCompatActivity{
    /**
     * Holds the activity itself so the spinner's anonymous listener can reach getApplication
     * through it.
     */
    Activity activity = SettingsActivity.this;

    private View horoscopeNotificationsView;
    private View quotesNotificationsView;
    private TextView horoscopeTimeText;
    private TextView quotesTimeText;
    private TimePickerDialog horoscopeTimePicker;
    private TimePickerDialog quotesTimePicker;
    /**
     * Both are assigned in onCreate and shared by the two time-picker callbacks, which buffer
     * values with putInt and then commit through this single editor.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before any string resource below or the layout from setContentView is loaded.
        LocaleHelper.updateContext(this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.purple_1)));
        getSupportActionBar().setElevation(0);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.action_settings));
        setContentView(R.layout.activity_settings);
        new ScreenTracker().trackScreen("SettingsPage", (Application)getApplication());
        new parseTracker().trackParseScreen(this, "SettingsPage");

        this.horoscopeNotificationsView = this.findViewById(R.id.horoscopeNotificationsTimer);
        this.quotesNotificationsView = this.findViewById(R.id.quotesNotificationsTimer);
        // The quotes time row is hidden for every language except "en", but its picker is still
        // set up below and keeps its stored time.
        if (!LocaleHelper.language.equals("en"))
        {
            quotesNotificationsView.setVisibility(View.GONE);
        }
        this.horoscopeTimeText = ((TextView)this.findViewById(R.id.horoscope_timer_settings_text_view));
        this.quotesTimeText = ((TextView)this.findViewById(R.id.quotes_timer_settings_text_view));
        preferences = getSharedPreferences("Mydata", 0);
        editor = preferences.edit();

     final    Spinner spin = (Spinner) findViewById(R.id.lang_spinner_settings);
        // The listener is attached before setAdapter, so the spinner's initial selection also
        // arrives here. The check against LocaleHelper.language stops that first call, and the one
        // in each restarted instance, from restarting the screen again.
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                String language = parent.getItemAtPosition(position).toString();
                // Maps the displayed label to a locale code; the tracking event below is sent on
                // every selection, including the initial one, before any change is decided.
                String localeForLanguage = LocaleHelper.getLocaleForLanguage(language, getApplicationContext());
                new GAEventTracker().trackGAEvent((Application)activity.getApplication(), "ClickEvent", "LanguageSetting", localeForLanguage);
                // Only a non-empty label whose locale differs from the current one triggers the
                // switch; with LocaleHelper.language "en" and a selection that maps to "en",
                // nothing happens.
                if (language != null && language.length() > 0 && !LocaleHelper.language.equals(localeForLanguage)) {
                    LocaleHelper.language = localeForLanguage;
                    LocaleHelper.setLocale(SettingsActivity.this.getApplicationContext(), LocaleHelper.language);
                    // Set together with the new language so readers of this shared flag can tell
                    // that a change happened.
                    LocaleHelper.updateNeeded = true;

                    // Restart this screen so the new locale takes effect
                    Intent refresh = new Intent(SettingsActivity.this.getApplicationContext(), SettingsActivity.class);
                    // The current instance is finished and a fresh one started, so only the new
                    // settings screen, built under the new locale, remains.
                    SettingsActivity.this.finish();
                    startActivity(refresh);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The adapter comes from MainActivity; setting it here also prompts the first
        // onItemSelected call described above.
        spin.setAdapter(MainActivity.getAdapter(this, true));
        // Both setups need the views and the editor assigned above, because their callbacks use
        // them later.
        setupHoroscopeTimer(this.preferences);
        setupQuotesTimer(this.preferences);
        findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any failure to open the policy page, such as no app able to handle the view
                    // intent, goes to ExceptionHandler instead of crashing the screen.
                    Intent httpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/privacy/policy.html"));
                    startActivity(httpIntent);
                }catch(Exception e){
                    ExceptionHandler.handleException(e, getApplicationContext());
                }
            }
        });

        preferences.getString("authType", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        // Returning true asks for the inflated menu to be shown, though onPrepareOptionsMenu at
        // the end of the class returns false.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without any action; every other item goes to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the stored quotes time (default 10:30) in its label and prepares a picker. The picked
     * result is saved under QuotesNotificationsHour and QuotesNotificationsMinute and used to
     * schedule the quotes alarm. The picker opens on a click on the row or when the row gains
     * focus.
     */
    private void setupQuotesTimer(SharedPreferences preferences)
    {
        final Calendar calendar = Calendar.getInstance();
        int hour = preferences.getInt("QuotesNotificationsHour", 10);
        int minute = preferences.getInt("QuotesNotificationsMinute", 30);

        // Pads both parts to two digits, so hour 9 and minute 5 read 09:05.
        this.quotesTimeText.setText(String.format("%02d:%02d", new Object[] { Integer.valueOf(hour), Integer.valueOf(minute) }));
        // The picker opens at the stored time, the same value the label above shows.
        this.quotesTimePicker = new TimePickerDialog(this, 3,  new TimePickerDialog.OnTimeSetListener()
        {
            // The parameter minute shadows the stored minute of the outer method, so every use
            // below refers to the newly picked value.
            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
            {
                // Only the calendar update depends on the picker view being on screen; the label,
                // preference and alarm steps below run on every callback.
                if (view.isShown())
                {
                    try
                    {
                        // The calendar is only updated here and is not used for scheduling.
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                    }
                    catch (Exception localException)
                    {
                        localException.printStackTrace();
                    }
                }
                SettingsActivity.this.quotesTimeText.setText(String.format("%02d:%02d", new Object[] { Integer.valueOf(hourOfDay), Integer.valueOf(minute) }));
                SettingsActivity.this.editor.putInt("QuotesNotificationsHour", hourOfDay);
                SettingsActivity.this.editor.putInt("QuotesNotificationsMinute", minute);
                // The alarm is rescheduled with the new time before commit writes the values;
                // commit is synchronous, so both keys are on disk when this callback returns.
                alarmSetter.scheduleQuotesAlarm(SettingsActivity.this.getApplicationContext(), hourOfDay, minute, true);
                SettingsActivity.this.editor.commit();
            }
        }, hour, minute, true);

        this.quotesTimePicker.setTitle(getResources().getString(R.string.select_notification_time));
        this.quotesNotificationsView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                try
                {
                    // Errors from show are printed and ignored, so a failed open leaves the row
                    // unchanged.
                    SettingsActivity.this.quotesTimePicker.show();
                    return;
                }
                catch (Exception localException)
                {
                    localException.printStackTrace();
                }
            }
        });
        // Opens the same picker when the row gains focus, for example through keyboard or
        // directional navigation; losing focus does nothing.
        this.quotesNotificationsView.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    try
                    {
                        SettingsActivity.this.quotesTimePicker.show();
                        return;
                    }
                    catch (Exception localException)
                    {
                        localException.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Same as the quotes timer, but with the horoscope keys and a default of 08:00. The picker
     * opens at the stored time.
     */
    private void setupHoroscopeTimer(SharedPreferences preferences)
    {
        final Calendar calendar = Calendar.getInstance();
        int hour = preferences.getInt("HoroscopeNotificationsHour", 8);
        int minute = preferences.getInt("HoroscopeNotificationsMinute", 0);

        this.horoscopeTimeText.setText(String.format("%02d:%02d", new Object[] { Integer.valueOf(hour), Integer.valueOf(minute) }));
        this.horoscopeTimePicker = new TimePickerDialog(this, 3,  new TimePickerDialog.OnTimeSetListener()
        {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
            {
                if (view.isShown())
                {
                    try
                    {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                    }
                    catch (Exception localException)
                    {
                        localException.printStackTrace();
                    }
                }
                SettingsActivity.this.horoscopeTimeText.setText(String.format("%02d:%02d", new Object[] { Integer.valueOf(hourOfDay), Integer.valueOf(minute) }));
                SettingsActivity.this.editor.putInt("HoroscopeNotificationsHour", hourOfDay);
                SettingsActivity.this.editor.putInt("HoroscopeNotificationsMinute", minute);
                // Scheduling goes to scheduleHoroscopeAlarm, so the two notification kinds keep
                // separate alarms with separate stored times.
                alarmSetter.scheduleHoroscopeAlarm(SettingsActivity.this.getApplicationContext(), hourOfDay, minute, true);
                SettingsActivity.this.editor.commit();
            }
        }, hour, minute, true);

        this.horoscopeTimePicker.setTitle(getResources().getString(R.string.select_notification_time));
        this.horoscopeNotificationsView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                try
                {
                    SettingsActivity.this.horoscopeTimePicker.show();
                    return;
                }
                catch (Exception localException)
                {
                    localException.printStackTrace();
                }
            }
        });
        // Focus on the horoscope row also opens its picker, so moving onto the row can show the
        // dialog without a click.
        this.horoscopeNotificationsView.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    try
                    {
                        SettingsActivity.this.horoscopeTimePicker.show();
                        return;
                    }
                    catch (Exception localException)
                    {
                        localException.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Returning false keeps the options menu from being displayed, so the menu inflated in
        // onCreateOptionsMenu and its settings item do not appear.
        return false;
    }
}
