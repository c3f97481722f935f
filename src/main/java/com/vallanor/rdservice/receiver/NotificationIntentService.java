/*
 * Handles notification action intents. "ok" runs the payload through
 * FcmMessageHandler.handleAction unless the intent carries "ActionPerform", then cancels the
 * notification named by "UNIQUE_ID". "cancel" only cancels that notification. Both branches post
 * their work to the main looper, so it runs after onHandleIntent has returned, and they share the
 * payload, notificationId and notificationManager fields.
 */
package com.vallanor.rdservice.receiver;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.fcm.FcmMessageHandler;
import app.fcm.FcmPayload;

import java.util.Objects;

public class NotificationIntentService extends IntentService {
    public FcmPayload payload;
    public int notificationId;
    public NotificationManager notificationManager;

    public NotificationIntentService() {
        super("notificationIntentService");
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        String action = intent.getAction();
        // An intent with no action throws here instead of reaching the switch, and any action
        // other than "ok" or "cancel" does nothing.
        Objects.requireNonNull(action);
        switch (action) {
            case "ok":
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        payload = (FcmPayload) intent.getSerializableExtra("FCM_PAYLOAD");
                        // A missing "UNIQUE_ID" defaults to 0, the same id
                        // MyFirebaseMessagingService uses when it posts its notification.
                        notificationId = intent.getIntExtra("UNIQUE_ID", 0);
                    } catch (Exception ignore) {
                    }
                    try {
                        // When no payload could be read, neither the action nor the cancel runs,
                        // so the notification stays visible.
                        if (payload != null) {
                            if (!intent.hasExtra("ActionPerform")) {
                                FcmMessageHandler handler = new FcmMessageHandler();
                                handler.handleAction(payload, NotificationIntentService.this);
                            }
                            //closing notifications
                            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            if (notificationManager != null)
                                notificationManager.cancel(notificationId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                break;
            case "cancel":
                try {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        notificationId = intent.getIntExtra("UNIQUE_ID", 0);
                        //closing notifications
                        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        if (notificationManager != null)
                            notificationManager.cancel(notificationId);
                    });
                } catch (Exception ignore) {
                }
                break;
        }
    }
}
