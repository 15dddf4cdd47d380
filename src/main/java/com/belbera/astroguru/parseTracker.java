/*
 * Event and screen tracking methods whose bodies are all empty. Every call records nothing and
 * returns at once.
 */
package com.belbera.astroguru;

import android.content.Context;

public class parseTracker {

    public void trackParseEvent(Context context, String category, String action) {
    }


    public void trackParseEvent(Context context, String category, String action, String value) {
    }

    public void trackParseScreen(Context context, String screenName) {
    }
}
