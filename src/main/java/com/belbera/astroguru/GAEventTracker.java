/*
 * Sends app events to two analytics back ends at once. Each method builds a Google Analytics hit
 * on the application's default tracker and then logs a Firebase Analytics event named search,
 * carrying a Bundle of the same values. Several methods also log a second event named after the
 * category or label. The user id comes from preference file Mydata, key UserId, and falls back to
 * the text Default. Failures are caught and reported through ExceptionHandler, so tracking never
 * interrupts the caller; a failure in the first send skips the Firebase logging.
 */
package com.belbera.astroguru;

import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;

public class GAEventTracker {

    /**
     * Sends metricValue as the custom metric at slot dimensionIndex, together with category and
     * action. The Float is unboxed when set, so a null value throws inside the try and is reported
     * instead of sent.
     */
    public void trackGAMetric(Application application, String category, String action, Float metricValue, int dimensionIndex) {
        try {
            // Build and send an Event.
            application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setCustomMetric(dimensionIndex, metricValue)
                    .build());

            // The Firebase copy carries the same fields under fixed keys; this method logs no
            // second event.
            Bundle params = new Bundle();
            params.putString("UserID", application.getSharedPreferences("Mydata", 0).getString("UserId", "Default"));
            params.putString("Action", action);
            params.putString("Category", category);
            params.putFloat("metric", metricValue);
            params.putInt("index", dimensionIndex);
            application.getmFirebaseAnalytics().logEvent("search", params);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, application);
            e.printStackTrace();
        }
    }

    /**
     * In this method and the shorter overloads, custom dimension 1 holds the user id. A null value
     * fails when unboxed for setValue and is caught.
     */
    public void trackGAEvent(Application application, String category, String action, String label, Long value) {
        try {
            // Build and send an Event.
            application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setCustomDimension(1, application.getSharedPreferences("Mydata", 0).getString("UserId", "Default"))
                    .setLabel(label)
                    .setValue(value)
                    .build());

            Bundle params = new Bundle();
            params.putString("UserID", application.getSharedPreferences("Mydata", 0).getString("UserId", "Default"));
            params.putString("Label", label);
            params.putLong("Value", value);
            application.getmFirebaseAnalytics().logEvent("search", params);
        } catch (Exception e) {
            // Reports a fresh exception with a fixed message instead of the caught one, so the
            // real cause reaches only the console, through printStackTrace.
            ExceptionHandler.handleException(new Exception("EventLoggingException"), application);
            e.printStackTrace();
        }
    }

    /**
     * Label variant: after the search event, the same Bundle is logged again under an event whose
     * name is the label itself.
     */
    public void trackGAEvent(Application application, String category, String action, String label) {
        try {
            // Build and send an Event.
            application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setCustomDimension(1, application.getSharedPreferences("Mydata", 0).getString("UserId", "Default"))
                    .build());

            Bundle params = new Bundle();
            params.putString("UserID", application.getSharedPreferences("Mydata", 0).getString("UserId", "Default"));
            params.putString("Label", label);
            application.getmFirebaseAnalytics().logEvent("search", params);
            application.getmFirebaseAnalytics().logEvent(label, params);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, application);
            e.printStackTrace();
        }
    }

    /**
     * Puts value into custom dimension dimensionIndex instead of slot 1, so the user id goes only
     * into the Firebase bundle, not the Analytics hit. The value itself is not added to the
     * bundle.
     */
    public void trackGADimension(Application application, String category, String action, String value, int dimensionIndex) {
        try {
            // Build and send an Event.
            application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setCustomDimension(dimensionIndex, value)
                    .build());

            Bundle params = new Bundle();
            params.putString("UserID", application.getSharedPreferences("Mydata", 0).getString("UserId", "Default"));
            params.putString("Action", action);
            params.putString("Category", category);
            params.putInt("index", dimensionIndex);
            application.getmFirebaseAnalytics().logEvent("search", params);
            // A second Firebase event is named after the category.
            application.getmFirebaseAnalytics().logEvent(category, params);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, application);
            e.printStackTrace();
        }
    }

    /**
     * Category and action variant: the Firebase bundle carries both, and a second event is named
     * after the category.
     */
    public void trackGAEvent(Application application, String category, String action) {
        try {
            // Build and send an Event.
            application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setCustomDimension(1, application.getSharedPreferences("Mydata", 0).getString("UserId", "Default"))
                    .build());

            Bundle params = new Bundle();
            params.putString("UserID", application.getSharedPreferences("Mydata", 0).getString("UserId", "Default"));
            params.putString("Action", action);
            params.putString("Category", category);
            application.getmFirebaseAnalytics().logEvent("search", params);
            application.getmFirebaseAnalytics().logEvent(category, params);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, application);
            e.printStackTrace();
        }
    }

    /**
     * Category-only variant: no action is set on the Analytics hit or in the bundle.
     */
    public void trackGAEvent(Application application, String category) {
        try {
            // Build and send an Event.
            application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setCustomDimension(1, application.getSharedPreferences("Mydata", 0).getString("UserId", "Default"))
                    .build());

            Bundle params = new Bundle();
            params.putString("UserID", application.getSharedPreferences("Mydata", 0).getString("UserId", "Default"));
            params.putString("Category", category);
            application.getmFirebaseAnalytics().logEvent("search", params);
            application.getmFirebaseAnalytics().logEvent(category, params);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, application);
            e.printStackTrace();
        }
    }

}
