/*
 * Holds a process-wide signed-in flag in a public static field that starts false.
 */
package com.belbera.astroguru.utils;

import android.content.Context;

public class UserSession {

    public static boolean userSignedIn = false;

    public static void signInUser(Context context) {
    }

    public static void disconnectUser() {
    }
}
