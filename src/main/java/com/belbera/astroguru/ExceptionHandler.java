/*
 * Reports caught errors to two services. Each handler turns the throwable's message and stack
 * trace into a Google Analytics exception hit, sent through the app's default tracker, and then
 * records the throwable with Firebase Crashlytics. Any failure while reporting is printed and
 * swallowed, so callers never get a second exception from here.
 */
package com.belbera.astroguru;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class ExceptionHandler {

    /**
     * Renders the full trace, causes included, into a string by pointing printStackTrace at an
     * in-memory writer.
     */
    public static String getStackTrace(final Throwable throwable) {
        final Writer writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        return writer.toString();
    }

    public static void handleError(Error e, Context activityContext) {
        try {
            // The application context must be the app's own Application subclass; otherwise the
            // cast throws and the catch below skips the whole report.
            Tracker t = ((com.belbera.astroguru.Application) activityContext.getApplicationContext()).getDefaultTracker();
            // Build and send exception.
            t.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(e.getMessage()+"\n"+getStackTrace(e))
                    .build());
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reports the exception as fatal by default.
     */
    public static void handleException(Exception e, Context activityContext) {
        handleException(e, activityContext, true);
    }

    public static void handleException(Exception e, Context activityContext, boolean isFatal) {
        try {
            Tracker t = ((com.belbera.astroguru.Application) activityContext.getApplicationContext()).getDefaultTracker();
            // Build and send exception.
            t.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(e.getMessage()+"\n"+getStackTrace(e))
                    .setFatal(isFatal)
                    .build());
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
