package com.vallanor.rdservice.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.vallanor.rdservice.HomeActivity;
import com.vallanor.rdservice.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A notification message delivered to the push service is posted to the user. */
@RunWith(RobolectricTestRunner.class)
public class NotificationMessageTest {

    @Before
    public void setUp() {
        TestHost.reset();
    }

    /**
     * Delivers the message through the service's start command, as the platform does. Returns
     * every notification posted so far.
     */
    private List<Notification> deliver(String body) {
        Intent message = new Intent("com.google.firebase.messaging.MESSAGE").putExtra("notification.body", body);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        return shadowOf((NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void messagePostsNotificationThatOpensHome() {
        List<Notification> posted = deliver("Device update available");
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Device update available", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens HomeActivity.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void blankBodyPostsNothing() {
        // A body of only spaces counts as blank.
        assertEquals(0, deliver("   ").size());
    }

    @Test
    public void notificationGoesToACreatedChannel() {
        // From Android 8 a notification must name an existing channel to be shown, so the channel
        // has to be created first.
        String channel = deliver("Device update available").get(0).getChannelId();
        NotificationManager nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(channel);
        assertNotNull(nm.getNotificationChannel(channel));
    }
}
