/*
 * Shows a cached interstitial only when two limits stored in the Mydata preferences allow it: a
 * minimum gap since the last ad, and a cap on the ads counted so far. When no ad is cached it
 * requests one that shows as soon as it loads. When the cap is reached it reports an analytics
 * event with the current count instead.
 */
package com.belbera.astroguru.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import com.belbera.astroguru.Application;
import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.GAEventTracker;

public class AdSetter {
    public static void showInterstitial(Activity activity,String source) {
        if (activity == null)
            return;

        SharedPreferences preferences = activity.getSharedPreferences(Constants.SHARED_PREF_MAIN_KEY, Activity.MODE_PRIVATE);

        try {
            long lastAdShown = preferences.getLong(Constants.LAST_AD_TIME,0);
            // Elapsed time is in whole seconds and must strictly exceed MinTimeBWAds, which
            // defaults to 45. 45999 ms gives 45 and is refused, while 46000 ms gives 46 and
            // passes. With no recorded time the default of 0 makes the gap huge, so the check
            // passes.
            boolean canShowAds = (System.currentTimeMillis() - lastAdShown)/1000 > preferences.getInt("MinTimeBWAds",45);

            if (!canShowAds)
                return;

            // Shows are allowed while the count is at most maxNumAds, so with the default of 40 a
            // show still happens at count 40.
            if (preferences.getInt("numAdsShowninThisSession", 0) <= preferences.getInt("maxNumAds", 40)) {
                activity.runOnUiThread(() -> {
                    try {
                        if (AdmobInterstitialAds.getmInterstitialAd() != null) {
                            AdmobInterstitialAds.getmInterstitialAd().show(activity);
                            AdUtils.updateAdCounters(activity);
                        } else {
                            AdmobInterstitialAds.requestNewInterstitial(activity, true);
                        }
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e,activity);
                    }
                });
            } else {
                GAEventTracker tracker = new GAEventTracker();
                tracker.trackGAEvent((Application) activity.getApplication(),"AdNotShown","MaxAds",source, (long) preferences.getInt("numAdsShowninThisSession", 0));
            }

        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e,activity);
        }
    }
}
