/*
 * Activity that lists seven personality qualities for the stored zodiac sign. onCreate first
 * installs a placeholder adapter built from three parallel arrays; the first row carries a
 * connection-error message and the other rows are blank. initialize then asks QualityUtils for a
 * Bolts task that produces the real adapter, and on success swaps it in on the UI thread through
 * updateAdapter. Both the back key and the Up button go to AdLoader.showAd, and row taps are only
 * logged.
 */
package com.belbera.astroguru;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.detection.ScreenTracker;
import com.belbera.astroguru.utils.AdLoader;
import com.belbera.astroguru.utils.LocaleHelper;
import com.belbera.astroguru.utils.QualityUtils;

import java.util.ArrayList;
import java.util.List;

public class hiddenQualities extends AppCompatActivity {

    String zodiac;
    Activity activity;
    SharedPreferences prefs;
    QualitiesAdapter adapter;
    ListView qualitiesList;
    /**
     * Parallel to statusMessages and qualityNames; entry n of each array fills row n of the
     * placeholder list, so all three must keep seven entries.
     */
    Integer[] icons = {
            R.drawable.ic_ambitious,
            R.drawable.ic_broadminded,
            R.drawable.ic_communicative,
            R.drawable.ic_eloquent,
            R.drawable.ic_emotional,
            R.drawable.ic_energetic,
            R.drawable.ic_fearless
    };
    String[] statusMessages = {"Unable to fetch data, please check internet connection", "", "", "", "", "", ""};
    String[] qualityNames = {"Ambitious", "Focused", "Intelligent", "Hard Working", "Loving", "Positive", "Visionary"};

    public hiddenQualities() {
        List<String> adviceList = new ArrayList<>();
        List<String> proverbList = new ArrayList<>();
        List<String> envList = new ArrayList<>();
    }

    public void back() {
        try {
            super.onBackPressed();
        } catch (Exception e) {

        }

    }

    /**
     * Relies on activity having been set in onCreate; the task's adapter is applied only if it
     * completes successfully, so a failed fetch leaves the placeholder rows showing.
     */
    public void initialize() {
        prefs = getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        zodiac = prefs.getString("Zodiac", "Default");

        Task taskDetailedData = QualityUtils.getQualitiesAdapter(zodiac, activity);
        taskDetailedData.onSuccess(new Continuation() {
            @Override
            public Object then(Task task) throws Exception {
                final QualitiesAdapter qualityAdapter = (QualitiesAdapter) task.getResult();

                if (activity != null) {
                    // The continuation may run off the main thread, so the adapter swap is posted
                    // to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateAdapter(qualityAdapter);
                        }
                    });
                }

                return null;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so leaving this screen depends on AdLoader.showAd.
        AdLoader.showAd(activity, "HiddenQualities");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        LocaleHelper.updateContext(getApplicationContext());

        setContentView(R.layout.activity_hidden_qualities);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.purple_1));
        actionBar.setBackgroundDrawable(colorDrawable);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setElevation(0);

        actionBar.setTitle(getResources().getString(R.string.hiddenQualitiesTitle));

        // Placeholder list shown until initialize delivers the adapter built for the zodiac sign.
        adapter = new QualitiesAdapter(this, statusMessages, icons, qualityNames);
        qualitiesList = (ListView) findViewById(R.id.qualitieslist);
        qualitiesList.setAdapter(adapter);

        initialize();

        qualitiesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                try {
                    // Records the tapped row index with both trackers; the tap does nothing else.
                    new parseTracker().trackParseEvent(activity, "ClickEvent", "WeekHoroscopeDetailed", String.valueOf(position));
                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "WeekHoroscopeDetailed", String.valueOf(position));
                } catch (Exception ex) {
                    ex.printStackTrace();

                    new ExceptionHandler().handleException(ex, getApplication());
                }
            }
        });

        new ScreenTracker().trackScreen("HiddenQualitiesPage", (Application) activity.getApplication());
        new parseTracker().trackParseScreen(activity, "HiddenQualitiesPage");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_hidden_qualities, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:

                AdLoader.showAd(activity, "HiddenQualities");

                break;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false stops the options menu from being displayed.
        return false;
    }

    private void updateAdapter(QualitiesAdapter adapter) {
        try {
            this.adapter = adapter;
            // Looks the list up again instead of relying on the qualitiesList field; any failure
            // is reported, and the previous adapter stays in place.
            qualitiesList = (ListView) findViewById(R.id.qualitieslist);
            qualitiesList.setAdapter(this.adapter);
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler().handleException(e, getApplication());
        }
    }
}
