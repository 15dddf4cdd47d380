/*
 * Assigns each install to experiment groups and caches the results in the "Mydata"
 * SharedPreferences, where other code reads them by key. setInitialVariables stores a fixed random
 * bucket from 0 to 99 for each experiment. Each time a Tag Manager container loads, setAB compares
 * those buckets with percentage thresholds from the container and writes the chosen flags, ad
 * limits, layouts and prices. setAB only refreshes them when more than 30 minutes have passed
 * since the last refresh. A separate path uses Firebase Remote Config: the constructor sets
 * defaults and fetchAndActivate later updates the static feature flags.
 */
package com.belbera.astroguru.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.belbera.astroguru.Application;
import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.GAEventTracker;
import com.belbera.astroguru.R;
import com.belbera.astroguru.homeActivityFragment;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

// for reading the remote config and setting up AB testing

public class AbSetter {
    /**
     * Used to reach the Application object, which holds the Tag Manager container, and as the
     * lifecycle owner for callbacks.
     */
    private Activity activity;
    private SharedPreferences prefs;
    /**
     * One editor shared by every method, so any commit() also writes whatever other methods have
     * put but not yet committed.
     */
    private SharedPreferences.Editor prefsEditor;   //for editing the shared preferences
    private TagManager tagManager;
    /**
     * Minute precision, so seconds are dropped before two times are compared in setAB.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Country code from LocaleHelper; setAB compares it with "in" to pick rupee or dollar prices.
     */
    private String country;

    /**
     * Assigned in setRemoteConfig during construction; fetchAndActivate and applyRemoteConfig
     * depend on it being set.
     */
    private FirebaseRemoteConfig remoteConfig;
    private static final String TAG = "AbSetter";
     /**
      * Static flags shared by every instance: each new AbSetter overwrites them from preferences,
      * and applyRemoteConfig may change them later.
      */
     public static boolean isChatBotEnabled;
     public static boolean isSubscriptionEnabled;
    public static boolean isPalmistryUserEnabled;


    /**
     * This constructor sets the basic setup for AB testing of preferences
     * */
    public AbSetter(Activity activityContext) {
        // Order matters: prefs must exist before readFlags reads from it, and remoteConfig is set
        // up last so fetchAndActivate can be called after construction.
        activity = activityContext;
        country = LocaleHelper.getCountry(activity);
        prefs = activity.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm", Locale.US);
        // Loads the flags saved by an earlier applyRemoteConfig so they are available before any
        // fetch finishes.
        readFlags();
        setRemoteConfig(activity);
    }

    public void fetchAndActivate(Activity activity) {
        // The Activity-scoped listener is removed when the activity stops. A failed fetch changes
        // nothing, so the flags keep the values read from preferences.
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            // True only when newly fetched values were activated; false when the
                            // active values were already current.
                            boolean updated = task.getResult();
                            Log.d(TAG, "Config params updated: " + updated);
                            applyRemoteConfig(updated);
                        }
                    }
                });
    }

    public void loadGTMContainer() {
        try {
            // Each call starts a fresh load; setAB later reads the resulting container through the
            // same Application object.
            tagManager = ((Application) activity.getApplication()).getTagManager();
            tagManager.setVerboseLoggingEnabled(true);
            // Prefers a fresh network container, with the bundled default_values resource as a
            // fallback.
            PendingResult<ContainerHolder> pending = tagManager.loadContainerPreferFresh("GTM-XXXXXXX", R.raw.default_values);

            // The onResult method will be called as soon as one of the following happens:
            //     1. a saved container is loaded
            //     2. if there is no saved container, a network container is loaded
            //     3. the 2-second timeout occurs
            pending.setResultCallback(new ResultCallback<ContainerHolder>() {
                @Override
                public void onResult(ContainerHolder containerHolder) {
                    // A failed status leaves the previous container holder in place and skips the
                    // AB refresh.
                    if (containerHolder.getStatus().isSuccess()) {
                        // Asks for a newer container in the background; the holder stored next is
                        // still usable right away.
                        containerHolder.refresh();
                        ContainerHolder resourceContainer = containerHolder;
                        ((Application) activity.getApplication()).setContainerHolder(resourceContainer);
                        // setAB reads the container through the Application, so the holder must be
                        // stored before this runs. The new instance also re-reads flags and
                        // re-runs Remote Config setup in its constructor.
                        AbSetter abSetter = new AbSetter(activity);
                        abSetter.setAB();
                    }
                }
            }, 2, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Errors while starting the load go to the app's handler, so the activity keeps
            // running without a container.
            ExceptionHandler exceptionHandler = new ExceptionHandler();
            exceptionHandler.handleException(e, activity.getApplication());
        }
    }

    /**
     * set the AB testing
     * */
    public void setAB() {

        Log.d("FortuneDebug","AB");

        // Any exception, such as a parse error or a non-numeric container value, ends the refresh
        // silently. LastRecordedTime is then not updated, so the next call tries again.
        try {
            // minutes since the last recorded visit
            Date currentDate = dateFormat.parse(dateFormat.format(new Date()));
            // The 1971 default puts a first run far in the past, so the threshold below is always
            // passed.
            String lastRecordedTime = prefs.getString("LastRecordedTime", "01-01-1971 00:00");
            Date recentDate = dateFormat.parse(lastRecordedTime);

            long millis = (currentDate.getTime() - recentDate.getTime());
            // Despite the variable name, dividing milliseconds by 60000 gives minutes, e.g. 10:00
            // to 10:45 gives 45.
            long hours = millis / (1000 * 60);

            // Assignments refresh only after a gap of more than 30 minutes; shorter gaps go to the
            // else branch, which just logs.
            if (hours > 30) {
                // Collects "key value " pairs for every decision, sent as one custom dimension at
                // the end.
                String string = "";

                // Counts a new visit, but only when the gap is long enough to trigger a refresh.
                setVisitNumber();

                //show horoscope first percentage
                prefsEditor.putBoolean("showHoroscopeFirst", true);

                // These flags, and showHoroscopeFirst above, get fixed values on every refresh,
                // replacing the coin-flip values from setInitialVariables.
                prefsEditor.putBoolean("showBackPrompt", true);

                prefsEditor.putBoolean("showTimerTenSec", true);

                prefsEditor.putBoolean("showRect", false);

                // How many times an opportunity for an ad shows
                if (prefs.getInt("AdsToBeShownRand", 0) < Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("ShowAdPercent"))) {
                    // The bucket is a number from 0 to 99, so the percentage string sets the share
                    // of users who see ads: bucket 17 with "30" gives true, and any bucket of 30
                    // or more gives false.
                    prefsEditor.putBoolean("AdsToBeShown", true);
                    string += "AdsToBeShown" + " " + String.valueOf(true) + " ";
                } else {
                    prefsEditor.putBoolean("AdsToBeShown", false);
                    string += "AdsToBeShown" + " " + String.valueOf(false) + " ";
                }

                Log.d("DebugAstro",((Application) activity.getApplication()).getContainerHolder().getContainer().getString("showExploreMorePercent"));

                // A missing bucket defaults to 0, so any threshold above zero turns the feature on
                // for installs that never ran setInitialVariables.
                if (prefs.getInt("showExploreMoreRand", 0) < Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("showExploreMorePercent"))) {

                    prefsEditor.putBoolean("showExploreMore", true);
                    string += "showExploreMore" + " " + String.valueOf(true) + " ";

                    Log.d("DebugAstro","ExploreMoreTrue");

                } else {
                    prefsEditor.putBoolean("showExploreMore", false);
                    string += "showExploreMore" + " " + String.valueOf(false) + " ";
                    Log.d("DebugAstro","ExploreMoreFalse");

                }

                // Which network is shown
                prefsEditor.putString("Adnetwork", "Admob");

                // Minimum time required between two ads
                if (prefs.getInt("MinTimeBWAdsVersion", 50) < Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("MinTimePercent"))) {
                    // Users whose bucket is below MinTimePercent get the first gap value and the
                    // rest get the second; a missing bucket counts as 50.
                    prefsEditor.putInt("MinTimeBWAds", Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("MinTimeBetweenTwoAds1")));
                    string += "MinTimeBWAds" + " " + ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("MinTimeBetweenTwoAds1") + " ";
                } else {
                    prefsEditor.putInt("MinTimeBWAds", Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("MinTimeBetweenTwoAds2")));
                    string += "MinTimeBWAds" + " " + ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("MinTimeBetweenTwoAds2") + " ";
                }

                // Maximum Number of ads to be shown in a session
                if (prefs.getInt("maxNumAdsVersion", 50) < Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("MaxAdsPercent"))) {
                    // Same two-group split as the ad gap, with maxNumAdsVersion as the bucket and
                    // a default of 50.
                    prefsEditor.putInt("maxNumAds", Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("MaxAdsinaSession1")));
                    string += "maxNumAds" + " " + ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("MaxAdsinaSession1") + " ";
                } else {
                    prefsEditor.putInt("maxNumAds", Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("MaxAdsinaSession2")));
                    string += "maxNumAds" + " " + ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("MaxAdsinaSession2") + " ";

                }

                //show kundli layout percentage for indian users
                if (prefs.getInt("showKundliRand", 0) < Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("showKundliPercentage"))) {
                    // Indian and international kundli visibility use separate buckets and
                    // thresholds; the stored country is not checked here.
                    prefsEditor.putBoolean("showKundli", true);
                    string += "showKundli" + " " + String.valueOf(true) + " ";
                    Log.d("DebugAstro","showKundliTrue");
                } else {
                    prefsEditor.putBoolean("showKundli", false);
                    string += "showKundli" + " " + String.valueOf(false) + " ";
                    Log.d("DebugAstro","showKundliFalse");
                }

                //show kundli layout percentage for international users
                if (prefs.getInt("showKundliIntlRand", 0) < Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("showKundliPercentageIntl"))) {
                    prefsEditor.putBoolean("showKundliIntl", true);
                    string += "showKundliIntl" + " " + String.valueOf(true) + " ";
                    Log.d("DebugAstro","showKundliIntlTrue");

                } else {
                    prefsEditor.putBoolean("showKundliIntl", false);
                    string += "showKundliIntl" + " " + String.valueOf(false) + " ";
                    Log.d("DebugAstro","showKundliIntlFalse");

                }


                //whether to show new kundli layout or older
                if (prefs.getInt("showKundliNewLayoutRand", 0) <= Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("showNewKundliLayout1"))) {
                    prefsEditor.putString("kundliLayout", "New v1");
                    string += "kundliLayout" + " " + "New v1" + " ";
                } else if (prefs.getInt("showKundliNewLayoutRand", 0) > Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("showNewKundliLayout1")) &&
                        prefs.getInt("showKundliNewLayoutRand", 0) <= Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("showNewKundliLayout2"))) {
                    prefsEditor.putString("kundliLayout", "New v2");
                    string += "v" + " " + "New v2" + " ";
                } else {
                    prefsEditor.putString("kundliLayout", "Old");
                    string += "kundliLayout" + " " + "Old" + " ";
                }


                TelephonyManager telMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

                // Also decides the price column below: rupee values for "in" and dollar values for
                // every other country.
                if (this.country.equals("in")) {
                    //for indian users
                    prefsEditor.putString("Currency", "₹");

                } else {
                    prefsEditor.putString("Currency", "$");
                }

                // Cost of Kundli
                if (prefs.getInt("showKundliAmountRand", 0) < Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("Amount1Percentage"))) {
                    // Five price tiers set by rising cumulative thresholds. With Amount1Percentage
                    // to Amount4Percentage at 20, 40, 60 and 80, bucket 55 satisfies 40 <= 55 < 60
                    // and gets the third amount.
                    prefsEditor.putInt("Value", Integer.parseInt(this.country.equals("in") ? ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("Amount1Rupees") : ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("Amount1Dollar")));
                } else if (prefs.getInt("showKundliAmountRand", 0) >= Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("Amount1Percentage")) &&
                        prefs.getInt("showKundliAmountRand", 0) < Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("Amount2Percentage"))) {
                    prefsEditor.putInt("Value", Integer.parseInt(this.country.equals("in") ? ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("Amount2Rupees") : ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("Amount2Dollar")));
                } else if (prefs.getInt("showKundliAmountRand", 0) >= Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("Amount2Percentage")) &&
                        prefs.getInt("showKundliAmountRand", 0) < Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("Amount3Percentage"))) {
                    prefsEditor.putInt("Value", Integer.parseInt(this.country.equals("in") ? ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("Amount3Rupees") : ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("Amount3Dollar")));
                } else if (prefs.getInt("showKundliAmountRand", 0) >= Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("Amount3Percentage")) &&
                        prefs.getInt("showKundliAmountRand", 0) < Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("Amount4Percentage"))) {
                    prefsEditor.putInt("Value", Integer.parseInt(this.country.equals("in") ? ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("Amount4Rupees") : ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("Amount4Dollar")));
                } else if (prefs.getInt("showKundliAmountRand", 0) >= Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("Amount4Percentage"))) {
                    // The final tier is an explicit >= test, so if the thresholds are not rising,
                    // no branch may match and Value keeps its earlier stored amount.
                    prefsEditor.putInt("Value", Integer.parseInt(this.country.equals("in") ? ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("Amount5Rupees") : ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("Amount5Dollar")));
                }


                // Cost of MatchMaking
                if (prefs.getInt("showMatchMakingAmountRand", 0) < Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("matchMakingAmount1Percentage"))) {
                    // Three tiers work like the kundli price tiers: below the first threshold,
                    // between the first and second, or at or above the second.
                    prefsEditor.putInt("matchMakingValue", Integer.parseInt(this.country.equals("in") ? ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("matchMakingAmount1Rupees") : ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("matchMakingAmount1Dollar")));
                } else if (prefs.getInt("showMatchMakingAmountRand", 0) >= Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("matchMakingAmount1Percentage")) &&
                        prefs.getInt("showMatchMakingAmountRand", 0) < Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("matchMakingAmount2Percentage"))) {
                    prefsEditor.putInt("matchMakingValue", Integer.parseInt(this.country.equals("in") ? ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("matchMakingAmount2Rupees") : ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("matchMakingAmount2Dollar")));
                } else if (prefs.getInt("showMatchMakingAmountRand", 0) >= Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("matchMakingAmount2Percentage"))) {
                    prefsEditor.putInt("matchMakingValue", Integer.parseInt(this.country.equals("in") ? ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("matchMakingAmount3Rupees") : ((Application) activity.getApplication()).getContainerHolder().getContainer().getString("matchMakingAmount3Dollar")));
                }


                // Layout clickable or not
                if (prefs.getInt("isKundliLayoutClickableRand", 0) < Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("isKundliLayoutClickable"))) {
                    // Stored with the same key as the container value that sets its threshold.
                    prefsEditor.putBoolean("isKundliLayoutClickable", true);
                    string += "isKundliLayoutClickable" + " " + String.valueOf(true) + " ";
                } else {
                    prefsEditor.putBoolean("isKundliLayoutClickable", false);
                    string += "isKundliLayoutClickable" + " " + String.valueOf(false) + " ";

                }

                // MatchMaking shown or not
                if (prefs.getInt("isMatchMakingShownRand", 0) < Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("showMatchMakingOnNewVersions"))) {
                    // Reads the isMatchMakingShownRand bucket but stores the result under
                    // showMatchMaking.
                    prefsEditor.putBoolean("showMatchMaking", true);
                    string += "showMatchMaking" + " " + String.valueOf(true) + " ";
                } else {
                    prefsEditor.putBoolean("showMatchMaking", false);
                    string += "showMatchMaking" + " " + String.valueOf(false) + " ";

                }

                // Changes made through the editor are not visible through prefs until committed,
                // so this must come before the two reads below.
                prefsEditor.commit();


                // These defaults only show up in the summary if nothing was ever stored for
                // Currency or Value.
                string += "Currency" + " " + prefs.getString("Currency", "₹") + " ";
                string += "Value" + " " + String.valueOf(prefs.getInt("Value", 51)) + " ";


                // ratings prompt
                if (prefs.getInt("ratings", 50) <= Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("DoNotRatePercent"))) {
                    // A ratings bucket at or below DoNotRatePercent gets no prompt. Above it,
                    // buckets below RatePercent1 get RateVisitNumber1 and the rest get
                    // RateVisitNumber2. For example, with "20" and "60", bucket 45 gets the first
                    // visit number.
                    prefsEditor.putBoolean("showRatings" + " " + prefs.getInt("ratings", 50), false);
                    string += "showRatings" + " " + String.valueOf(false) + " ";
                } else if (prefs.getInt("ratings", 50) > Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("DoNotRatePercent")) &&
                        prefs.getInt("ratings", 50) < Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("RatePercent1"))) {
                    prefsEditor.putBoolean("showRatings", true);
                    // Stores which visit should show the prompt, and the next lines send the same
                    // number to analytics.
                    prefsEditor.putInt("RatingsVisitNumber", Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("RateVisitNumber1")));
                    string += "showRatings" + " " + String.valueOf(true) + " ";

                    // Index 2 selects which custom metric slot receives the value; setVisitNumber
                    // uses slot 1.
                    GAEventTracker gaEventTracker = new GAEventTracker();
                    gaEventTracker.trackGAMetric(((Application) activity.getApplication()), "User", "RatingsVisitNumber", (float) Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("RateVisitNumber1")), 2);
                } else {
                    // Bucket at or above RatePercent1, including any bucket above DoNotRatePercent
                    // when the thresholds are out of order.
                    prefsEditor.putBoolean("showRatings", true);
                    prefsEditor.putInt("RatingsVisitNumber", Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("RateVisitNumber2")));
                    string += "showRatings" + " " + String.valueOf(true) + " ";


                    GAEventTracker gaEventTracker = new GAEventTracker();
                    gaEventTracker.trackGAMetric(((Application) activity.getApplication()), "User", "RatingsVisitNumber", (float) Integer.parseInt(((Application) activity.getApplication()).getContainerHolder().getContainer().getString("RateVisitNumber2")), 2);
                }


                // update the last recorded time
                prefsEditor.putString("LastRecordedTime", dateFormat.format(new Date()));

                // save in shared preferences
                prefsEditor.commit();

                // Sent last, so it holds every decision of this refresh, e.g. "AdsToBeShown true
                // showExploreMore false ...".
                GAEventTracker gaEventTracker = new GAEventTracker();
                gaEventTracker.trackGADimension(((Application) activity.getApplication()), "User", "AB", string, 2);
            } else {
                // Only logs how long ago the last refresh was, in whole hours; no preference is
                // changed.
                Date nowDate = new Date();
                Date recentlyRecordedTime = dateFormat.parse(prefs.getString("LastRecordedTime", "01-01-1971 00:00"));

                long now = nowDate.getTime();
                long recentlyRecorded = recentlyRecordedTime.getTime();
                // Divides by 3600000, so this logs hours, while the gate above uses minutes.
                long finalTime = (now - recentlyRecorded) / (1000 * 60 * 60);

                Log.d("FortuneDebugelse", String.valueOf(finalTime));
            }
        } catch (Exception e) {
        }
    }

    /**
     * to set the initial variables values in the shared preferences
     */
    public void setInitialVariables() {
        //random number to decide boolean values

        boolean showRect = ((int) ((Math.random() * Math.random()) * 10000) % 2 == 1);
        // Multiplies two random numbers, scales by 10000, truncates and tests parity, so each flag
        // is a coin flip.
        boolean showBackPrompt = ((int)((Math.random()*Math.random())*10000) % 2 == 1);
        boolean showHoroscopeFirst = ((int)((Math.random()*Math.random())*10000) % 2 == 1);
        boolean showTimerTenSec = ((int)((Math.random()*Math.random())*10000) % 2 == 1);

        // random value between 0-100
        int showTimerRand = (int) (Math.random() * 100) + 0;
        // Truncating a value in [0, 100) gives a whole number from 0 to 99, the same range setAB
        // compares against percentages.
        int showHoroscopeFirstRand = (int) (Math.random() * 100) + 0;
        int showExitAppRand = (int) (Math.random() * 100) + 0;
        int showCameraLayoutTypeRand = (int) (Math.random() * 100) + 0;
        int showRatingsRand = (int) (Math.random() * 100) + 0;
        int showReadMoreRand = (int) (Math.random() * 100) + 0;
        int showAdsRand = (int) (Math.random() * 100) + 0;
        int chooseAdsRand = (int) (Math.random() * 100) + 0;
        int maxNumAdsVersionRand = (int) (Math.random() * 100) + 0;
        int showKundliRand = (int) (Math.random() * 100) + 0;
        int showKundliIntlRand = (int) (Math.random() * 100) + 0;
        int minTimeBWAdsVersionRand = (int) (Math.random() * 100) + 0;
        int showKundliNewLayoutRand = (int) (Math.random() * 100) + 0;
        int showKundliAmountRand = (int) (Math.random() * 100) + 0;
        int showMatchMakingAmountRand = (int) (Math.random() * 100) + 0;
        int showExploreMoreRand = (int) (Math.random() * 100) + 0;
        int isKundliLayoutClickableRand = (int) (Math.random() * 100) + 0;
        int isMatchMakingShownRand = (int) (Math.random() * 100) + 0;


        // A local editor, separate from the field, so this commit writes only the values put here.
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("horoscopeFirst", showHoroscopeFirstRand);
        prefsEditor.putInt("exitApp", showExitAppRand);
        prefsEditor.putInt("cameraLayoutType", showCameraLayoutTypeRand);
        prefsEditor.putInt("cameraTimer", showTimerRand);
        prefsEditor.putInt("ratings", showRatingsRand);
        prefsEditor.putInt("readMoreRand", showReadMoreRand);
        prefsEditor.putInt("showExploreMoreRand", showExploreMoreRand);
        prefsEditor.putInt("showKundliRand", showKundliRand);
        prefsEditor.putInt("showKundliIntlRand", showKundliIntlRand);
        prefsEditor.putInt("showKundliNewLayoutRand", showKundliNewLayoutRand);
        prefsEditor.putInt("showKundliAmountRand", showKundliAmountRand);
        prefsEditor.putInt("showMatchMakingAmountRand", showMatchMakingAmountRand);
        prefsEditor.putInt("AdsToBeShownRand", showAdsRand);
        prefsEditor.putInt("chooseAdNetwork", chooseAdsRand);
        prefsEditor.putInt("MinTimeBWAdsVersion",minTimeBWAdsVersionRand);
        prefsEditor.putInt("maxNumAdsVersion", maxNumAdsVersionRand);
        // Resets the visit count, so calling this again restarts counting and also reassigns every
        // bucket.
        prefsEditor.putInt("visitNumber", 0);

        prefsEditor.putInt("isKundliLayoutClickableRand", isKundliLayoutClickableRand);
        prefsEditor.putInt("isMatchMakingShownRand", isMatchMakingShownRand);


        prefsEditor.putBoolean("showRect", showRect);

        prefsEditor.putBoolean("showBackPrompt",showBackPrompt);

        prefsEditor.putBoolean("showHoroscopeFirst",showHoroscopeFirst);

        prefsEditor.putBoolean("showTimerTenSec",showTimerTenSec);


        // commit() writes synchronously, so later reads in the same session see the new buckets.
        prefsEditor.commit();
    }

    /**
     * Set the values for the remote config
     */
    public void setRemoteConfig(Activity activity) {

        // Initialize Firebase Remote Config.
        try {
            // A process-wide singleton, so these settings and defaults apply to every user of
            // Remote Config in the app.
            remoteConfig = FirebaseRemoteConfig.getInstance();

            // Define Firebase Remote Config Settings.
            FirebaseRemoteConfigSettings firebaseRemoteConfigSettings =
                    new FirebaseRemoteConfigSettings.Builder()
                            .setMinimumFetchIntervalInSeconds(3600)
                            .build();

            // Define default config values. Defaults are used when fetched config values are not
            // available. Eg: if an error occurred fetching values from the server.
            remoteConfig.setConfigSettingsAsync(firebaseRemoteConfigSettings);
            // Defaults come from the remote_config_defaults XML resource and are used until
            // fetched values are activated.
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        } catch (Exception e) {
            // Wraps the cause in a labelled exception so the handler can tell where it came from;
            // setup failure leaves remoteConfig as it was.
            Exception exception = new Exception("RemoteConfigException", e);
            ExceptionHandler.handleException(exception, activity);
            e.printStackTrace();
        }
    }

    //sets the no of visits for unique user
    public void setVisitNumber(){
        // Update number of visits for unique users
        prefsEditor.putInt("visitNumber", prefs.getInt("visitNumber", 0)+1);
        // Reset number of shown ads for this session
        prefsEditor.putInt("numAdsShowninThisSession", 0);
        // Commit changes
        prefsEditor.commit();
        // Commits before sending, so the metric carries the new count: a stored 4 becomes 5, and 5
        // is sent.
        GAEventTracker gaEventTracker = new GAEventTracker();
        gaEventTracker.trackGAMetric(((Application)activity.getApplication()), "User", "VisitNumber", (float)prefs.getInt("visitNumber",0), 1);
    }

    private void readFlags() {
        // Defaults used when no value was ever saved: chat bot and subscription on, palmistry off.
        isChatBotEnabled = prefs.getBoolean("enable_chat_bot", true);
        isSubscriptionEnabled = prefs.getBoolean("enable_subscription", true);
        isPalmistryUserEnabled = prefs.getBoolean("enable_palmistry_user", false);
    }

    private void applyRemoteConfig(boolean b) {
        // All three remote values are logged, but only the palmistry flag is copied from Remote
        // Config below.
        Log.d(TAG, "chatbot value:" + remoteConfig.getBoolean("enable_chat_bot"));
        Log.d(TAG, "subscription value:" + remoteConfig.getBoolean("enable_subscription"));
        Log.d(TAG, "palmistry value:" + remoteConfig.getBoolean("enable_palmistry_user"));
        // Updates the flag in memory even when nothing new was activated, so it follows the active
        // remote value.
        isPalmistryUserEnabled= remoteConfig.getBoolean("enable_palmistry_user");
        // This flag still holds the value read from preferences in readFlags, so remote chat bot
        // values only affect the log.
        if (isChatBotEnabled) {
            homeActivityFragment.setChatLayoutVisible(prefs, activity);
        }
        // Flags are written back only when new values were activated. The subscription key is
        // always stored as true, whatever the remote value.
        if (b) {
            prefsEditor.putBoolean("enable_chat_bot", isChatBotEnabled);
            prefsEditor.putBoolean("enable_subscription", true);
            prefsEditor.putBoolean("enable_palmistry_user", isPalmistryUserEnabled);
            prefsEditor.commit();
        }

    }
}
