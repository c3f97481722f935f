package com.vallanor.rdservice.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.fcm.FcmPayload;

import com.vallanor.rdservice.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The notification's OK and Cancel actions close the notification they name. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionTest {

    @Before
    public void setUp() {
        TestHost.reset();
    }

    private void send(Intent intent) {
        // An intent service handles its intent on its own looper thread. Idling that looper runs
        // the handler, then idling the main looper runs anything it posted back.
        NotificationIntentService service = Robolectric.buildService(NotificationIntentService.class, intent).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void okAndCancelCloseTheirNotification() {
        NotificationManager nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new Notification.Builder(TestHost.app(), "c").setSmallIcon(1).build();
        nm.notify(7, n);
        nm.notify(8, n);
        nm.notify(9, n);

        // OK carries a payload along with the id. Cancel needs only the id.
        send(new Intent("ok").putExtra("UNIQUE_ID", 7).putExtra("FCM_PAYLOAD", new FcmPayload()));
        send(new Intent("cancel").putExtra("UNIQUE_ID", 8));

        // Only id 9, which no action named, remains posted.
        assertEquals(1, shadowOf(nm).size());
        assertEquals(n, shadowOf(nm).getNotification(9));
    }
}
