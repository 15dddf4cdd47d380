// Stand-in for Firebase Cloud Messaging (not served here): a token and topics no server sends to.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.d("FirebaseMessaging", "subscribed to " + topic);
        return Tasks.forResult(null);
    }
}
