/*
 * Builds an AdMob interstitial for an activity and starts it loading. On API 16 and above, one of
 * two ad unit IDs is picked with roughly even odds; below that, the first is used. The ad object
 * is returned at once, before loading finishes, while the load itself is posted to the UI thread.
 */
package com.belbera.astroguru.utils;

import android.app.Activity;
import android.os.Build;

import com.belbera.astroguru.ExceptionHandler;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobAds {
	
	public AdmobAds(Activity activity){
		this.activity = activity;
	}
	
	Activity activity;
	public InterstitialAd giveInterstitialAd(){
		InterstitialAd interestialAds = new InterstitialAd(activity);
		if(Build.VERSION.SDK_INT >= 16){
			// Pick one of two ad units at random
			if(Math.random() > 0.5){
				interestialAds.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID_1");
			}
			else{
				interestialAds.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID_2");
			}
		}
		else{
			interestialAds.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID_1");
		}
		
		loadAd(interestialAds);
		return interestialAds;
		
	}

	
	private void loadAd(final InterstitialAd interstitialAds){
		try{
			final AdRequest adRequest = new AdRequest.Builder().build();
			if(activity != null){
				// With a null activity no load is posted, and the caller gets back an ad that was
				// never asked to load.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						interstitialAds.loadAd(adRequest);
					}
				});
			}
		}
		catch(Exception e){
			// Request failures are reported through ExceptionHandler and never thrown to the
			// caller.
			ExceptionHandler.handleException(new Exception("AdRequestException", e), activity);
			e.printStackTrace();
		}
	}

}
