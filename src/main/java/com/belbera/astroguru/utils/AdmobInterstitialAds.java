/*
 * Holds a single cached AdMob interstitial in static fields and loads replacements through the
 * Google Mobile Ads SDK. requestNewInterstitial picks one of two ad unit ids and starts loadAd on
 * the UI thread. The load callback stores the ad, optionally shows it at once, and arranges for
 * the next ad to be requested as soon as this one appears. A failed load clears the cache and
 * retries once with a fallback unit.
 */
package com.belbera.astroguru.utils;

import android.app.Activity;
import android.util.Log;

import com.belbera.astroguru.ExceptionHandler;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdmobInterstitialAds {

    private static InterstitialAd interstitialAd;
    private static boolean adLoaded = false;

    /**
     * Math.random() returns a value in [0, 1), so each id is picked with roughly even odds; values
     * above 0.5 pick the first.
     */
    private static String pickAdUnitId() {
        return Math.random() > 0.5 ? "YOUR_INTERSTITIAL_AD_UNIT_ID_1" : "YOUR_INTERSTITIAL_AD_UNIT_ID_2";
    }

    public static InterstitialAd getmInterstitialAd() {
        return interstitialAd;
    }

    public static boolean isLoaded() {
        return adLoaded;
    }

    /**
     * showWhenLoaded is true when AdSetter found no cached ad. The ad then appears as soon as it
     * arrives, and the counters are updated here instead of in AdSetter.
     */
    public static void loadAd(AdRequest adRequest,final Activity activity,String adUnitId,final boolean showWhenLoaded) {
        InterstitialAd.load(activity,adUnitId,adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {

                        interstitialAd = ad;

                        try {
                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){

                                // An interstitial can be shown only once, so a replacement load
                                // starts the moment this one appears, and when it arrives it
                                // overwrites the static cache.
                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.
                                    AdmobInterstitialAds.requestNewInterstitial(activity,false);
                                    super.onAdShowedFullScreenContent();
                                }

                            });

                            if(showWhenLoaded) {
                                activity.runOnUiThread(() -> {
                                    interstitialAd.show(activity);
                                });

                                AdUtils.updateAdCounters(activity);
                            }

                            // Set only after the callback and any show have been arranged; if
                            // either throws, the flag keeps its previous value.
                            adLoaded = true;
                        }
                        catch (Exception e){
                            ExceptionHandler.handleException(e,activity);
                        }

                        Log.i("AdmobAds", "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {

                        Log.d("AdmobAds", adError.toString());
                        try {
                            // Clears the cache so that loadAds and showInterstitial treat the ad
                            // as missing. The fallback retry runs only when this attempt was not
                            // already the fallback unit, which limits the chain to one extra load.
                            interstitialAd = null;
                            adLoaded = false;
                            // Retry with the fallback ad unit
                            if (!"YOUR_FALLBACK_INTERSTITIAL_AD_UNIT_ID".equals(adUnitId)) {
                                activity.runOnUiThread(() -> loadAd(new AdRequest.Builder().build(),activity,"YOUR_FALLBACK_INTERSTITIAL_AD_UNIT_ID",showWhenLoaded));
                            }
                        }
                        catch (Exception e){
                            ExceptionHandler.handleException(e,activity);
                        }
                        ExceptionHandler.handleException(new RuntimeException(adError.getMessage()),activity);
                    }

                });
    }

    public static void requestNewInterstitial(final Activity activity,final boolean showWhenLoaded) {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            String adUnitId = pickAdUnitId();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    try {
                        loadAd(adRequest,activity,adUnitId,showWhenLoaded);
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e,activity);
                        e.printStackTrace();
                    }
                });
            }

        } catch (Exception e) {
            ExceptionHandler.handleException(new Exception("AdRequestException",e),activity);
            e.printStackTrace();
        }
    }
}
