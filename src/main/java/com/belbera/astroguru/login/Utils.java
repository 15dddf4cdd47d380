/*
 * Two static helpers: one builds a string key from today's date plus a suffix, and the other
 * relabels a Google sign-in button by editing its first text child.
 */
package com.belbera.astroguru.login;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    /**
     * The prefix is the current local date as year-month-day joined by hyphens. Locale.ENGLISH
     * keeps the digits ASCII, and the key is appended with no separator.
     */
    public static String getTodaysDateKey(String key) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()).concat(key);
    }

    public static void setGooglePlusButtonText(SignInButton signInButton, String buttonText) {
        // Only direct children are scanned, and the loop stops at the first TextView. If there is
        // none, the button is left unchanged.
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = ((TextView) v);
                tv.setText(buttonText);
                tv.setTextSize(15f);
                android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) tv.getLayoutParams();
                // The values are raw pixels, not dp: 23 on the right, 0 elsewhere.
                tv.setPadding(0, 0, 23, 0);
                tv.setLayoutParams(params);
                return;
            }
        }
    }
}
