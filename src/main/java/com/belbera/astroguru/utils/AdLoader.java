/*
 * Gates interstitial ads on premium status and routes ad requests to the AdMob wrapper and to the
 * throttled display in AdSetter. loadAds preloads an ad without showing it, and displayAd asks
 * AdSetter to show one. showAd broadcasts a display request limited to the app's own package and
 * then runs the screen's close handling through AdUtils.onAdClose.
 */
package com.belbera.astroguru.utils;

import android.app.Activity;
import android.content.Intent;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.billing.BillingManager;
import com.belbera.astroguru.homeActivity;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public class AdLoader {

    public static boolean  isLoaded = false;

    public static InterstitialAd fallbackAD = null;


    public static long adOpenTime = -1;

    /**
     * Posts to the UI thread and requests a new ad with showWhenLoaded false, so it only preloads.
     * The request happens only when no ad is cached or the cache is not flagged loaded, and only
     * if the user has not upgraded to premium.
     */
    public static void loadAds(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (AdmobInterstitialAds.getmInterstitialAd()==null||!AdmobInterstitialAds.isLoaded()) {
                    try {
                        if(!BillingManager.premiumUpgraded)
                            AdmobInterstitialAds.requestNewInterstitial(activity, false);
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e,activity);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public static void displayAd(Activity activity,String source) {
        try {
            if (!homeActivity.billingManager.premiumUpgraded)
                AdSetter.showInterstitial(activity,source);
        }
        catch (Exception e) {
            new ExceptionHandler();
            ExceptionHandler.handleException(e,activity);
            e.printStackTrace();
        }
    }

    public static void showAd(Activity activity,String source) {
        if (activity != null) {
            Intent i = new Intent(Constants.DISPLAY_AD_INTENT);
            i.setPackage("com.belbera.astroguru");
            activity.sendBroadcast(i);
        }

        // This runs even when activity is null, and onAdClose then matches no branch and does
        // nothing.
        AdUtils.onAdClose(activity);
    }

}
