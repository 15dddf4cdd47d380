/*
 * Fills the heart-measurement result screen from intent extras: a heart rate derived from the
 * average RR interval, stress and energy rings, a health classification, accuracy, variability,
 * date, key insights and three recommendations. Several texts are chosen by building resource
 * names from extras and resolving them with getIdentifier. For non-premium users with billing
 * available, insights and recommendations become upgrade buttons once at least two earlier results
 * were shown and a first-launch timestamp is stored, and each onCreate then raises that stored
 * result counter by one. The history button opens HeartHistoryActivity unless this screen was
 * itself opened from history, and ignores repeat taps for 1.3 seconds.
 */
package com.talmeno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belbera.astroguru.Application;
import com.belbera.astroguru.CircularTextView;
import com.belbera.astroguru.GAEventTracker;
import com.belbera.astroguru.R;
import com.belbera.astroguru.billing.BillingManager;
import com.belbera.astroguru.homeActivity;

public class HeartBeatResultsActivity extends AppCompatActivity {


    /**
     * True when this screen was opened from the history list; it hides the history button so the
     * user is not sent back into history from there.
     */
    private boolean historyView;
    private SharedPreferences prefs;
    /**
     * The editor is kept so the result counter can be written back at the end of onCreate, after
     * the premium checks have read the old value.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Kept so the anonymous click listeners can hand a real Activity to the billing flow and reach
     * the Application for analytics.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_heart_results);

        Toolbar mainToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mainToolBar);
        activity = this;

        // Same preferences file that HeartHistoryActivity reads its stored results from.
        prefs = getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Number of result screens shown before this one; 0 on the first visit. The premium checks
        // below compare it against 2.
        int resultCount = prefs.getInt("HeartResultCount", 0);

        // A missing numeric extra reads as -1, so it would be shown as "-1%" or "-1ms" instead of
        // failing.
        int pnn50 = getIntent().getIntExtra("pnn50", -1);
        int rmssd = getIntent().getIntExtra("rmSSD", -1);
        int sdnn = getIntent().getIntExtra("sdnn", -1);
        int averageRR = getIntent().getIntExtra("averageRR", -1);
        int medianHeartBeat = getIntent().getIntExtra("medianHeartBeat", -1);
        int minHeartBeat = getIntent().getIntExtra("minHeartBeat", -1);
        int maxHeartBeat = getIntent().getIntExtra("maxHeartBeat", -1);
        int energyLevel = getIntent().getIntExtra("energyLevel", -1);
        int stressLevel = getIntent().getIntExtra("stressLevel", -1);
        // These three fall back to 3 instead of -1; keyInsights is later used directly as a string
        // resource id.
        int healthRating = getIntent().getIntExtra("healthRating", 3);
        int accuracy = getIntent().getIntExtra("accuracy", 3);
        int keyInsights = getIntent().getIntExtra("keyInsightsId", 3);
        // These strings are suffixes for resource names built below, for example
        // "recommendations_" plus the pnn50Str value.
        String pnn50st = getIntent().getStringExtra("pnn50Str");
        String rmssdst = getIntent().getStringExtra("rmSSDStr");
        String sdnnst = getIntent().getStringExtra("sdnnStr");
        String energyString = getIntent().getStringExtra("energyString");
        String stressString = getIntent().getStringExtra("stressString");
        String dateTimeString = getIntent().getStringExtra("dateString");

        // Defaults to false, so a caller that does not set the extra gets the history button.
        historyView = getIntent().getBooleanExtra("isHistoryView", false);

        //Setting the heart beat range
        TextView heartbeatRange = findViewById(R.id.heart_beat_range);
        // A missing averageRR extra gives -1 and a negative figure; 0 yields Infinity, cast to
        // Integer.MAX_VALUE. Example: averageRR 800 gives 60000 / 800 = 75.
        heartbeatRange.setText(String.valueOf((int) (60000F / averageRR)));

        //Adding values for stress and energy level circular text views
        CircularTextView stressCircularTextView = findViewById(R.id.stress);
        CircularTextView energyCircularTextView = findViewById(R.id.energy);

        Log.d("HeartResultsActivity", "Stress: " + stressLevel);
        Log.d("HeartResultsActivity", "Energy: " + energyLevel);

        // The ring takes a fraction, so the level is cast to float before dividing: a stress level
        // of 45 gives 0.45, where integer division would give 0.
        stressCircularTextView.setRatio((float)stressLevel/100);
        energyCircularTextView.setRatio((float)energyLevel/100);
        stressCircularTextView.setText(String.valueOf(stressLevel).concat("%"));
        energyCircularTextView.setText(String.valueOf(energyLevel).concat("%"));

        //Adding classification
        TextView classificationTv = findViewById(R.id.heart_classification);
        // The rating selects a string resource by name: a healthRating of 3 looks up "heart_3"
        // among this package's string resources.
        String classificationLabel = "heart_" + healthRating;
        classificationTv.setText(getText(getResources().getIdentifier(classificationLabel, "string", getPackageName())));

        //Adding accuracy
        TextView accuracyTv = findViewById(R.id.accuracy);
        // Accuracy is shown as a plain percentage, for example 3 becomes "3%".
        accuracyTv.setText(String.valueOf(accuracy) + "%");

        //Adding variability
        TextView variabilityTv = findViewById(R.id.variability);
        // The variability figure shown is the RMSSD value, with "ms" appended.
        variabilityTv.setText(String.valueOf(rmssd) + "ms");

        // The on-screen back button behaves exactly like the system back action.
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView dateTimeText = (TextView) findViewById(R.id.dateTimeText);
        // The date text is shown exactly as the caller formatted it.
        dateTimeText.setText(dateTimeString);

        //Adding key insights
        TextView keyInsightsTv = findViewById(R.id.heart_insights);


        // The insights lock needs all of these at once: no premium upgrade, billing available, at
        // least two earlier results (so the third screen onward), and a stored first-launch
        // timestamp, meaning any value other than the -1 default. Otherwise the insights text is
        // shown.
        if(!BillingManager.premiumUpgraded && !BillingManager.billingUnavailable && resultCount>=2 && prefs != null && prefs.getLong("APP_FIRST_LAUNCH_AFTER_SEPT_19", -1) != -1)
        {
            //Showing personalised key insights option
                View button = findViewById(R.id.premium_button_insights);
                button.setVisibility(View.VISIBLE);
                // The plain insights text is hidden so only the upgrade button shows in its place.
                keyInsightsTv.setVisibility(View.GONE);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts the subscription purchase through the billing manager held by
                        // homeActivity, tagged "InsightsPro", then logs the tap as an analytics
                        // event.
                        homeActivity.billingManager.launchPremiumSubscriptionPay((Activity) activity, "InsightsPro");
                        new GAEventTracker().trackGAEvent((com.belbera.astroguru.Application) activity.getApplication(), "NoPremiumClickEvent", "HeartInsights" );

                    }
                });
        } else {
            // keyInsights holds a resource id passed in by the caller, not a resource name.
            keyInsightsTv.setText(getResources().getString(keyInsights));
        }


        // Each metric's grade string becomes a resource name, so a pnn50Str value v looks up the
        // string "recommendations_v".
        String pnn50Label = "recommendations_".concat(pnn50st);
        String rmssdLabel = "recommendations_".concat(rmssdst);
        String sdnnLabel = "recommendations_".concat(sdnnst);

        // Each recommendation is a bullet followed by two tabs, and items are separated by a blank
        // line.
        String bulletPoint = "\u2022\t\t";

        // The three recommendations always appear in the fixed order pNN50, RMSSD, SDNN, whatever
        // their content.
        String recommendation = bulletPoint + getString(getResources().getIdentifier(pnn50Label, "string", getPackageName()))
                + "\n\n" +  bulletPoint + getString(getResources().getIdentifier(rmssdLabel, "string", getPackageName()))
                + "\n\n" +  bulletPoint + getString(getResources().getIdentifier(sdnnLabel, "string", getPackageName()));

        //Adding recommendations
        TextView keyRecommendations = findViewById(R.id.recommendations);

        // Same condition as the insights lock, so insights and recommendations are always locked
        // or shown together.
        if(!BillingManager.premiumUpgraded && !BillingManager.billingUnavailable && resultCount>=2 && prefs != null&& prefs.getLong("APP_FIRST_LAUNCH_AFTER_SEPT_19", -1) != -1)
        {
            //Showing personalised key Recommendations
                View button = findViewById(R.id.premium_button_reco);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same purchase flow as the insights button, tagged "HeartRecoPro" for
                        // both billing and analytics.
                        homeActivity.billingManager.launchPremiumSubscriptionPay((Activity) activity, "HeartRecoPro");
                        new GAEventTracker().trackGAEvent((com.belbera.astroguru.Application) activity.getApplication(), "NoPremiumClickEvent", "HeartRecoPro" );
                    }
                });
                keyRecommendations.setVisibility(View.GONE);
        } else {
            keyRecommendations.setText(recommendation);
        }

        //Adding stress and energy description texts

        TextView energyLevelDescription = (TextView) findViewById(R.id.energy_level_desc);
        // The energy grade picks the description string, for example "high" looks up
        // "energy_grade_high".
        String energyLevelDescriptionString = getString(getResources().getIdentifier("energy_grade_".concat(energyString), "string", getPackageName()));
        energyLevelDescription.setText(energyLevelDescriptionString);

        TextView stressLevelDescription = (TextView) findViewById(R.id.stress_level_desc);
        // Stress descriptions are found the same way, under the "stress_grade_" prefix.
        String stressLevelDescriptionString = getString(getResources().getIdentifier("stress_grade_".concat(stressString), "string", getPackageName()));
        stressLevelDescription.setText(stressLevelDescriptionString);

        Log.d("HeartResultsActivity", "energyString: " + energyString + " : " + stressString);
        // Energy grades run from green for "high" down to red for "poor"; a value outside the four
        // cases keeps the layout's default colours.
        switch(energyString)
        {
            case "high":
                // Each case colours the description text and the ring the same way; the ring takes
                // colour names rather than resolved colour values.
                energyLevelDescription.setTextColor(getResources().getColor(R.color.greenL));
                energyCircularTextView.setColor("greenL", "light_grey", getApplicationContext());
                break;
            case "medium":
                energyLevelDescription.setTextColor(getResources().getColor(R.color.leo));
                energyCircularTextView.setColor("leo", "light_grey", getApplicationContext());
                break;
            case "low":
                energyLevelDescription.setTextColor(getResources().getColor(R.color.material_yellow_600));
                energyCircularTextView.setColor("material_yellow_600", "light_grey", getApplicationContext());
                break;
            case "poor":
                energyLevelDescription.setTextColor(getResources().getColor(R.color.holo_red_light));
                energyCircularTextView.setColor("holo_red_light", "light_grey", getApplicationContext());
                break;
        }

        // Stress colours run the other way round: "high" stress is red, "low" is green, and "poor"
        // uses the leo colour.
        switch(stressString)
        {
            case "high":
                stressLevelDescription.setTextColor(getResources().getColor(R.color.holo_red_light));
                stressCircularTextView.setColor("holo_red_light", "light_grey", getApplicationContext());
                break;
            case "medium":
                stressLevelDescription.setTextColor(getResources().getColor(R.color.material_yellow_600));
                stressCircularTextView.setColor("material_yellow_600", "light_grey", getApplicationContext());
                break;
            case "low":
                stressLevelDescription.setTextColor(getResources().getColor(R.color.greenL));
                stressCircularTextView.setColor("greenL", "light_grey", getApplicationContext());
                break;
            case "poor":
                stressLevelDescription.setTextColor(getResources().getColor(R.color.leo));
                stressCircularTextView.setColor("leo", "light_grey", getApplicationContext());
                break;
        }

        View historyButton = findViewById(R.id.historyButton);

        // Screens opened from history get no history button, so they cannot stack another history
        // screen on top.
        if(historyView)
        {
            historyButton.setVisibility(View.GONE);
        } else {
            // The listener is kept in a field so ReenableClickRunnable can attach the same
            // instance again after the pause.
            historyClickListener = new HistoryClickListener(this, historyButton);
            historyButton.setOnClickListener(historyClickListener);
        }

        //increment result count
        prefsEditor.putInt("HeartResultCount", resultCount+1).apply();

    }

    /**
     * Opens the history screen, detaches itself from the button, then starts a timer thread that
     * puts it back; taps made in between do nothing.
     */
    class HistoryClickListener implements View.OnClickListener
    {
        final HeartBeatResultsActivity resultsActivity;
        /**
         * The button this listener is attached to, kept so the listener can be removed and
         * restored.
         */
        final View view;

        HistoryClickListener(HeartBeatResultsActivity resultsActivity, View view)
        {
            this.resultsActivity = resultsActivity;
            this.view = view;
        }
        @Override
        public void onClick(View view) {
            // The intent is built from the application context but started from the activity, so
            // history opens in the current task.
            Intent intent = new Intent(resultsActivity.getApplicationContext(), HeartHistoryActivity.class);
            resultsActivity.startActivity(intent);
            // Block repeated taps until the timer thread restores the listener
            this.view.setOnClickListener(null);
            // Each tap starts its own short-lived thread that only waits and then restores the
            // listener.
            Thread clickTimerThread = new Thread(new ReenableClickRunnable(this));
            clickTimerThread.start();

        }
    }

    /**
     * Waits 1.3 seconds and then attaches the activity's history listener to the button again.
     */
    class ReenableClickRunnable implements Runnable
    {
        final HistoryClickListener listener;
        ReenableClickRunnable(HistoryClickListener listener)
        {
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(1300);
            } catch (InterruptedException e) {
                // An interrupt cuts the wait short; the listener is still restored straight away.
                e.printStackTrace();
            }
            // Reads the activity field, not the listener it was given, so whatever listener the
            // activity holds at that moment is attached.
            listener.view.setOnClickListener(listener.resultsActivity.historyClickListener);
        }
    }

    /**
     * Set only when the history button is active, and read again by ReenableClickRunnable.
     */
    View.OnClickListener historyClickListener;

}
