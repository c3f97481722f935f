/*
 * Stand-in for the push-messaging library's message. A delivered message is a Bundle: the key
 * "notification.body" holds the notification's text, keys starting with "google." belong to the
 * transport, and every other key is a data entry.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (!key.startsWith("google.") && !key.startsWith("notification.")) data.put(key, String.valueOf(bundle.get(key)));
        }
        return data;
    }

    /** The notification, or null when the message carries none. */
    public Notification getNotification() {
        return bundle.containsKey("notification.body") ? new Notification(bundle.getString("notification.body")) : null;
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
