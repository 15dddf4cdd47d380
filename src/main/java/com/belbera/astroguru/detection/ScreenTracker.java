/*
 * Reports a screen view by sending a Google Analytics screen hit through the application's default
 * tracker, then logging two Firebase events that carry the user id and the screen name.
 */
package com.belbera.astroguru.detection;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.belbera.astroguru.Application;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ScreenTracker {


    public void trackScreen(String cName, Application application) {

        try {
            Tracker mTtracker = application.getDefaultTracker();
            String strName = cName;
            mTtracker.setScreenName(strName);
            mTtracker.send(new HitBuilders.ScreenViewBuilder().build());

        //FireBase
            Bundle screenParams = new Bundle();
            SharedPreferences pref16 = application.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
            // The user id comes from the "UserId" key of the "Mydata" preferences, falling back to
            // the text Default when that key is absent.
            screenParams.putString("UserID", pref16.getString("UserId", "Default"));
            screenParams.putString("Screen", cName);
            application.getmFirebaseAnalytics().logEvent("GAEvent", screenParams);
            application.getmFirebaseAnalytics().logEvent(cName, screenParams);

        }catch (Exception e){
            // Any failure is only printed, so tracking never throws to the caller.
            e.printStackTrace();
        }
    }
}
