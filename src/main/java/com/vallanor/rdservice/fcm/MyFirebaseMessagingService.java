/*
 * Receives Firebase Cloud Messaging callbacks. A notification message with a non-blank body is
 * shown as a local notification. A new token is saved to the "ManagementClient" preferences
 * together with an "FCMUpdate" flag, and the device configuration time is then reset through
 * DatabaseHelper. showNotification builds a channel-based notification that opens HomeActivity
 * when tapped, and all three methods swallow their exceptions.
 */
package com.vallanor.rdservice.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.database.DatabaseHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.vallanor.rdservice.HomeActivity;
import com.vallanor.rdservice.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                String message = notification.getBody();
                // Only the notification part of the message is used here; a null, blank or
                // whitespace-only body shows nothing.
                if (message != null && message.trim().length() > 0) showNotification(message);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        try {
            SharedPreferences managementPrefs = getSharedPreferences("ManagementClient", MODE_PRIVATE);
            getSharedPreferences("MMCStoreValue", MODE_PRIVATE);

            DatabaseHelper db = new DatabaseHelper(this);

            // Written as two separate apply() calls, so each key is committed on its own rather
            // than in one edit.
            managementPrefs.edit().putString("FCMUpdate", "1").apply();
            managementPrefs.edit().putString("FCMToken", refreshedToken).apply();


            db.resetDeviceConfigTime();

        } catch (Exception e) {

        }
    }

    public final void showNotification(String messageBody) {

        Bitmap largeIcon = null;
        try {
            largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_notification);

            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets the PendingIntent fire only once; from Android 12 (S) a
            // mutability flag is required, so FLAG_MUTABLE is added there.
            int flags = PendingIntent.FLAG_ONE_SHOT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, flags);

            String channelId = getString(R.string.mantra_channel);
            // Channels exist only from Android 8 (O); creating a channel again with an existing id
            // does not duplicate it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.notification_title), NotificationManager.IMPORTANCE_DEFAULT);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(messageBody);
            builder.setStyle(bigText);
            builder.setContentText(messageBody);
            builder.setAutoCancel(true);

            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setContentIntent(pendingIntent);
            builder.setLargeIcon(largeIcon);
            builder.setColor(Color.BLUE);
            builder.setLights(Color.BLUE, 1000, 300);
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            builder.setSmallIcon(R.mipmap.ic_notification);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The fixed id 0 makes each new message replace the previous notification instead of
            // stacking beside it.
            notificationManager.notify(0, builder.build());
        } catch (Exception e) {

        }
    }

}
