// Stand-in for Firebase Cloud Messaging (not served here): a message built from a data map.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * A run delivers it to the app's service by calling onMessageReceived itself.
 */
public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, String notificationBody) {
        this.from = from;
        this.data = data != null ? new HashMap<>(data) : new HashMap<String, String>();
        this.notification = notificationBody != null ? new Notification(notificationBody) : null;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
