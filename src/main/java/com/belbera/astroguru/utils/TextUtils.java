/*
 * Text helpers: the installed app's version name, title-casing of space-separated words, and a
 * date formatted with an English ordinal day suffix. Failures are reported through
 * ExceptionHandler and give a fallback value.
 */
package com.belbera.astroguru.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.belbera.astroguru.ExceptionHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TextUtils {

    /**
     * Returns the package's versionName, or "" if the lookup fails.
     */
    public static String getAppVersion(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            return version;
        } catch (Exception e) {
            ExceptionHandler.handleException(e, context);
            return "";
        }
    }

    /**
     * Title-cases each space-separated word. Returns null for null or empty input. Empty words
     * from repeated or leading spaces are skipped.
     */
    public static String getCapitalisedString(String inputText) {
        if (inputText != null && inputText.length() > 0) {
            StringBuilder outputText = new StringBuilder("");
            String[] split = inputText.split(" ");
            for (String s : split) {
                if (s.isEmpty()) continue;
                // Example: "hELLO  wORLD" gives "Hello World"; the empty word between the two
                // spaces is skipped.
                String temp = s.substring(0, 1).toUpperCase() + s.toLowerCase().substring(1);
                if (outputText.toString().length() > 0) {
                    outputText.append(" " + temp);
                } else {
                    outputText.append(temp);
                }
            }

            return outputText.toString();
        }
        return null;
    }

    public static String getFormattedDate(Date date, Context context) {
        try {
            // Holds the day of month as text, without padding, which picks the suffix below.
            String dayOfTheWeek = new SimpleDateFormat("d").format(date);
            SimpleDateFormat dateFormat;
            // Example: 1, 21 and 31 get "st"; 11 gets "th" because it ends in "11". Days 2, 22 and
            // 3, 23 work the same way, and every other day gets "th".
            if (dayOfTheWeek.endsWith("1") && !dayOfTheWeek.endsWith("11"))
                dateFormat = new SimpleDateFormat("EE MMM d'st', yyyy");
            else if (dayOfTheWeek.endsWith("2") && !dayOfTheWeek.endsWith("12"))
                dateFormat = new SimpleDateFormat("EE MMM d'nd', yyyy");
            else if (dayOfTheWeek.endsWith("3") && !dayOfTheWeek.endsWith("13"))
                dateFormat = new SimpleDateFormat("EE MMM d'rd', yyyy");
            else
                dateFormat = new SimpleDateFormat("EE MMM d'th', yyyy");

            return dateFormat.format(date);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, context);
            // The fallback uses the device locale's default date format.
            return date.toLocaleString();
        }
    }
}
