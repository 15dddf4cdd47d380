/*
 * Keeps one shared Facebook interstitial in a static field and decides when to show it.
 * loadInterstitialAd destroys any earlier ad, creates a new one, attaches a listener that logs
 * each lifecycle event and records an analytics event when loading finishes, then starts loading.
 * displayAd shows the ad only once more than MinTimeBWAds seconds (default 20) have passed since
 * the time stored under LastRecordedAdTimeEpoch in the "Mydata" preferences. If the ad is missing,
 * not loaded or invalidated, it requests a new one instead. After a show it updates the ad
 * counters and reloads about four seconds later.
 */
package com.belbera.astroguru.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.belbera.astroguru.Application;
import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.GAEventTracker;

public class FacebookInterstitialUtils {
	static String logTag = "FacebookInterstitialUtils";
	/**
	 * Shared by both methods and replaced on every load, so an instance returned earlier may
	 * already be destroyed.
	 */
	public static InterstitialAd interstitialAd;
	
	public static InterstitialAd loadInterstitialAd(final Activity activity){
		try{
			new GAEventTracker().trackGAEvent((Application)activity.getApplication(), "FacebookAdRequested", "loadInterstitialAd");
			// Destroying the old ad first keeps only one ad alive at a time.
			if(interstitialAd != null){
				interstitialAd.destroy();
			}
			interstitialAd = new InterstitialAd(activity, "YOUR_FACEBOOK_PLACEMENT_ID");
			interstitialAd.setAdListener(new InterstitialAdListener() {
			    @Override
			    public void onInterstitialDisplayed(Ad ad) {
			    	Log.e(logTag, "Interstitial ad displayed.");
			    }

			    @Override
			    public void onInterstitialDismissed(Ad ad) {
			    	Log.e(logTag, "Interstitial ad dismissed.");
			    }

			    @Override
			    public void onError(Ad ad, AdError adError) {
			    	Log.e(logTag, "Interstitial ad failed to load: " + adError.getErrorMessage());
			    }

			    @Override
			    public void onAdLoaded(Ad ad) {
			    	Log.d(logTag, "Interstitial ad is loaded and ready to be displayed!");
			    	new GAEventTracker().trackGAEvent((Application)activity.getApplication(), "FacebookAdRequested", "AdLoaded");
			    }

			    @Override
			    public void onAdClicked(Ad ad) {
			    	Log.d(logTag, "Interstitial ad clicked!");
			    }

			    @Override
			    public void onLoggingImpression(Ad ad) {
			    	 Log.d(logTag, "Interstitial ad impression logged!");
			    }
			});
			// Loading is asynchronous: the ad is returned right away and onAdLoaded reports
			// readiness later. If anything above throws, whatever the field currently holds is
			// returned.
			interstitialAd.loadAd();
		}
		catch(Exception e){
			e.printStackTrace();
			ExceptionHandler.handleException(new Exception("FacebookInterstitialException", e), activity);
		}
		
		return interstitialAd;
	}
	
	public static void displayAd(final Activity activity){
		if(activity == null){
			return;
		}
		try{
			SharedPreferences settings = activity.getSharedPreferences("Mydata", 0);
			long lastAdTimeEpoch = settings.getLong("LastRecordedAdTimeEpoch", 0);
			long currentTimeEpoch = System.currentTimeMillis();
			// Integer division truncates. For example, 30,500 ms since the last ad gives 30 s,
			// which passes the default 20, while 20,900 ms gives 20 s, which does not. With no
			// stored time the default 0 makes this the whole current time in seconds.
			long secondsBWAds = (currentTimeEpoch - lastAdTimeEpoch)/1000;
			int minTimeBWAds = settings.getInt("MinTimeBWAds", 20);
			
			// The comparison is strict, so exactly minTimeBWAds seconds is not enough. Inside the
			// interval nothing is shown or loaded.
			if(secondsBWAds > minTimeBWAds){
				if((interstitialAd != null) && interstitialAd.isAdLoaded()){
					// An invalidated ad is never shown. A fresh one is requested instead, and this
					// call displays nothing.
					if(interstitialAd.isAdInvalidated()){
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								loadInterstitialAd(activity);
								try {
									new GAEventTracker().trackGAEvent((Application)activity.getApplication(), "FacebookAdRequested", "AdInvalidated");
								} catch (Exception e) {
									ExceptionHandler.handleException(e, activity);
								}
							}
						});
						
					}
					else{
						// The show and its tracking run on the UI thread. The counters below are
						// updated on the calling thread right after posting, possibly before the
						// ad appears.
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								interstitialAd.show();
								try {
									new GAEventTracker().trackGAEvent((Application)activity.getApplication(), "FacebookAdRequested", "AdShown", activity.getLocalClassName());
								} catch (Exception e) {
									ExceptionHandler.handleException(e, activity);
									e.printStackTrace();
								}
							}

						});
						
						AdUtils.updateAdCounters(activity);
						
						// Preload the next ad a few seconds after showing this one
						(new Thread(new Runnable(){public void run(){
							try {
								Thread.sleep(4000);
							} 
							catch (InterruptedException ignore) {}
							
							if(activity != null){
								activity.runOnUiThread(new Runnable() {			
									@Override
									public void run() {
										loadInterstitialAd(activity);
									}
								});
							}
						}})).start();
					}

				}
				else{
					// No ad or not loaded yet: start a load so a later call can show it, while
					// this call shows nothing.
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							loadInterstitialAd(activity);
							try {
								new GAEventTracker().trackGAEvent((Application)activity.getApplication(), "FacebookAdRequested", "AdNotLoaded");
							} catch (Exception e) {
								e.printStackTrace();
								ExceptionHandler.handleException(e, activity);
							}
						}
					});
				}
			}
		}
		catch(Exception e){
			// Failures while reading preferences or posting work are reported here rather than
			// thrown.
			ExceptionHandler.handleException(e, activity);
			e.printStackTrace();
		}
	}

}
