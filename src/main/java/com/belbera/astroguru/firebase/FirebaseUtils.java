/*
 * Wraps two asynchronous Firebase Cloud Messaging calls. One fetches this install's registration
 * token and caches it in the "Mydata" preferences under "FCMToken". The other subscribes to a
 * named topic. Both methods return at once and their results arrive later in completion listeners.
 * A caller reading FCMToken right after initFirebase may therefore find no value yet.
 */
package com.belbera.astroguru.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseUtils {

    public static void initFirebase(Context appContext) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // On failure the warning is logged and any previously stored token is left
                        // as it was.
                        if (!task.isSuccessful()) {
                            Log.w("FirebaseUtils", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        SharedPreferences SP = appContext.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
                        SharedPreferences.Editor Ed = SP.edit();
                        Ed.putString("FCMToken", token);
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background.
                        Ed.apply();
                        Log.d("FirebaseUtils", "firebase token: " + token);
                    }
                });
    }

    public static void subscribetoTopic(final String topic, Context context) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = "Message Subscribed: " + topic;
                        // A failed subscription only changes the logged text; nothing is reported
                        // back to the caller.
                        if (!task.isSuccessful()) {
                            msg = "Message Failed: " + topic;
                        }
                        Log.d("FirebaseUtils", msg);
                    }
                });
    }
}
