/*
 * Shows the current week's horoscope for the stored zodiac sign as a seven-row list, Monday
 * through Sunday, and opens a dialog with one day's full text when a row is tapped. onCreate sets
 * up the action bar and calls initializeVariables, which reads the sign and first name from shared
 * preferences and then runs setWeeklyHoroscope. That method works out how many days have passed
 * since Monday; loadHoroscopes then fills the parallel horoscopes and dates arrays from a JSON
 * object keyed by date, and updateAdapter binds them together with the short day names. Back and
 * up navigation both go through AdLoader.showAd.
 */
package com.belbera.astroguru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.belbera.astroguru.detection.ScreenTracker;
import com.belbera.astroguru.utils.AdLoader;
import com.belbera.astroguru.utils.DBHelper;
import com.belbera.astroguru.utils.LocaleHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class WeeklyHororscope extends AppCompatActivity {

    ListView weeklyListView;
    weeklyAdapter horoscopeAdapter;
    /**
     * Seven slots indexed Monday to Sunday, parallel to dates and the day-name arrays; slot 0
     * keeps this fallback text if that day has no entry.
     */
    String horoscopes[] = {"No data found, please try again later.", "", "", "","","",""};
    String dates[] = {"", "","", "","","",""};
    String shortDayNames[];
    String fullDayNames[] = {"", "","","", "","",""};
    SharedPreferences prefs;
    String zodiacSign;
    TextView detailTextView;
    Button doneButton;
    /**
     * Aliases of the activity, so the anonymous listeners below can reach it without qualifying
     * this.
     */
    Context context = this;
    String userName;
    Activity hostActivity = this;


    /**
     * Returns true if at least one of the seven days was found; a day whose key is absent or not a
     * string keeps its previous text.
     */
    private boolean loadHoroscopes(JSONObject data, int dayOffset) throws Exception{

        DateFormat sdf = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH);

        Date today = new Date();
        // Steps back dayOffset whole days from now, e.g. offset 2 gives 2 × 86,400,000 =
        // 172,800,000 ms; the final 1000L makes the product a long.
        Date sunday = new Date(today.getTime() - dayOffset * 24 * 3600 * 1000L);
        boolean state = false;

        for (int i = 0; i < 7; i++) {
            try {
                // The formatted two-digit month/day/year string is both the row's date label and
                // the lookup key into data.
                dates[i] = sdf.format(sunday);
                // The date advances for every row, so a missing day leaves only its own row empty.
                sunday = new Date(sunday.getTime() + 24 * 3600 * 1000L);
                // Replaces every "<Zodiac>" placeholder in the stored text with the user's first
                // name.
                horoscopes[i] = ((String) data.get(dates[i])).replaceAll("<Zodiac>", userName);
                state = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return state;
    }

    private void updateAdapter()
    {
        horoscopeAdapter = new weeklyAdapter(hostActivity, horoscopes, dates, shortDayNames);
        weeklyListView.setAdapter(horoscopeAdapter);
    }

    /**
     * Runs the default back behaviour that onBackPressed overrides, discarding any exception it
     * throws.
     */
    public void back(){
        try {
            super.onBackPressed();
        } catch (Exception e) {

        }
    }

    public void initializeVariables() {
        horoscopeAdapter = new weeklyAdapter(WeeklyHororscope.this, horoscopes, dates, shortDayNames);
        weeklyListView = findViewById(R.id.weekly_hororscope);
        // Day names start on Monday to match the order loadHoroscopes fills dates.
        shortDayNames = new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        fullDayNames = new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

        if(LocaleHelper.language.equalsIgnoreCase("hi")){
            shortDayNames = new String[]{"सोम", "मंगल", "बुध", "गुरु", "शुक्र", "शनि", "रवि"};
            fullDayNames = new String[]{"सोमवार", "मंगलवार", "बुधवार", "गुरुवार", "शुक्रवार", "शनिवार", "रविवार"};
        }

        prefs = getSharedPreferences("Mydata", MODE_PRIVATE);
        zodiacSign = prefs.getString("Zodiac", "Default");
        // The sign is lower-cased before it is passed to DBHelper.readHoroscopes.
        zodiacSign = zodiacSign.toLowerCase();

        userName =  prefs.getString("userName", "Default");
        // Only the first word of the name is kept, e.g. a two-word name becomes its first word;
        // without a stored name the value is "Default".
        if(userName.contains(" ")){
            userName = userName.substring(0,userName.indexOf(" "));
        }

        setWeeklyHoroscope();
    }

    @Override
    public void onBackPressed() {
        // Back presses show an ad instead of finishing the activity directly.
        AdLoader.showAd(hostActivity, "WeeklyHoroscope");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Locale is applied before super.onCreate and setContentView, ahead of the string and
        // layout lookups below.
        LocaleHelper.updateContext(getApplicationContext());


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weekly_hororscope);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.purple_1)));
        getSupportActionBar().setElevation(0);
        actionbar.setTitle(getString(R.string.your_weekly_horoscope));

        actionbar.setDisplayHomeAsUpEnabled(true);

        // Must follow setContentView, since it looks up the list view in the inflated layout.
        initializeVariables();

        if(hostActivity != null) {
            new ScreenTracker().trackScreen("WeeklyHoroscopePage", (Application) hostActivity.getApplication());
            new parseTracker().trackParseScreen(hostActivity, "WeeklyHoroscopePage");
        }

        weeklyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                new parseTracker().trackParseEvent(hostActivity, "ClickEvent", "WeekHoroscopeDetailed", String.valueOf(position));
                new GAEventTracker().trackGAEvent((Application) hostActivity.getApplication(), "WeekHoroscopeDetailed", String.valueOf(position));

                // The row position indexes horoscopes directly because rows and array slots share
                // the Monday-first order.
                String message = horoscopes[position];

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.DialogTheme);
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                View view1 = inflater.inflate(R.layout.detailedweeklylayout, null);
                alertDialogBuilder.setView(view1);

                View customTitleView = inflater.inflate(R.layout.dialog_title, null);
                TextView customTitleTextView = customTitleView.findViewById(R.id.dialogTitle);

                // Only English and Hindi get a custom title; other languages show the dialog
                // without one.
                if(LocaleHelper.language.equalsIgnoreCase("en")){
                    customTitleTextView.setText(fullDayNames[position] + "'s Horoscope");
                }else if(LocaleHelper.language.equalsIgnoreCase("hi")){
                    customTitleTextView.setText(fullDayNames[position] + " का राशिफल");
                }

                if(LocaleHelper.language.equalsIgnoreCase("hi") || LocaleHelper.language.equalsIgnoreCase("en")){
                    alertDialogBuilder.setCustomTitle(customTitleView);
                }
                final Dialog dialog = alertDialogBuilder.create();

                dialog.show();

                // Looked up after show(), once the dialog's custom view has been installed.
                detailTextView = (TextView) dialog.findViewById(R.id.textView11);

                detailTextView.setText(message);
                doneButton = (Button) dialog.findViewById(R.id.done);
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new parseTracker().trackParseEvent(hostActivity, "ClickEvent", "WeekHoroscopeDone");
                        new GAEventTracker().trackGAEvent((Application) hostActivity.getApplication(), "ClickEvent", "WeekHoroscopeDone");
                        dialog.cancel();
                    }
                });
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_weekly_hororscope, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the inflated menu from being displayed.
        return false;
    }

    /**
     * Returns loadHoroscopes' result, or false when loading or binding throws, in which case the
     * error goes to ExceptionHandler.
     */
    public boolean setWeeklyHoroscope() {
        JSONObject data = DBHelper.readHoroscopes(zodiacSign, LocaleHelper.language, getApplicationContext());

        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        Log.d("FortuneDebug", "dayOfWeek "+String.valueOf(dayOfWeek));

        // Convert to days since Monday (Sunday becomes 6)
        dayOfWeek = dayOfWeek - 2;

        // Calendar numbers Sunday 1 and Monday 2, so Wednesday (4) gives 2, while Sunday gives -1
        // and is mapped to 6.
        if(dayOfWeek == -1){
            dayOfWeek = 6;
        }

        Log.d("FortuneDebug", "dayOfWeek "+String.valueOf(dayOfWeek));


        boolean state = false;

        try {
            state = loadHoroscopes(data, dayOfWeek);
            updateAdapter();
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e, getApplication());
        }

        return state;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AdLoader.showAd(hostActivity, "WeeklyHoroscope");
        }
        // Every item is reported as handled; only the home/up button triggers the ad.
        return true;
    }

}
