package com.vallanor.rdservice.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.vallanor.rdservice.NotificationMsgActivity;
import com.vallanor.rdservice.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.database.DatabaseHelper;
import app.response.AppConfig;
import app.response.DeviceInfo;

/** A data message reaches FcmMessageHandler through MyFCMReciever and runs the action it names. */
@RunWith(RobolectricTestRunner.class)
public class DataMessageTest {

    /**
     * Broadcast that action 0 sends along with wiping the device config.
     */
    private static final String FIND_DEVICE = "com.vallanor.mfs100.FIND_DEVICE";
    private DatabaseHelper db;

    @Before
    public void setUp() {
        TestHost.reset();
        db = new DatabaseHelper(TestHost.app());
        // The saved config gets a time. dataCleared detects action 0 by that time becoming null.
        db.saveDeviceConfig(1, new DeviceInfo(), false);
    }

    /**
     * Hands a push message with the three extras straight to the receiver. It then runs the main
     * looper so any posted work finishes.
     */
    private void receive(String mtp, String act, String sub) {
        new MyFCMReciever().onReceive(TestHost.app(), new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("mtp", mtp).putExtra("act", act).putExtra("sub", sub));
        ShadowLooper.idleMainLooper();
    }

    private boolean dataCleared() {
        return db.getDeviceConfig(1, false).dateTime == null;
    }

    /**
     * Type 2 runs its action at once and starts no activity.
     */
    @Test
    public void silentMessageRunsItsAction() {
        AppConfig policy = new AppConfig();
        policy.KeyValidity = "100";
        db.savePolicy(policy);
        receive("2", "0", "0");
        assertTrue(dataCleared());
        assertNotNull(TestHost.lastBroadcast(FIND_DEVICE));
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());

        // After the wipe each saved policy still replaces the one before.
        policy.KeyValidity = "200";
        db.savePolicy(policy);
        policy.KeyValidity = "300";
        db.savePolicy(policy);
        assertEquals("300", db.getPolicy().keyValidity);
    }

    @Test
    public void screenMessageRunsItsActionOnOk() {
        // Type 1 opens the message screen and carries the payload with it.
        receive("1", "0", "0");
        Intent started = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(NotificationMsgActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getSerializableExtra("FCM_PAYLOAD"));
        // Action 0 is not run before the screen opens: OK runs it.
        assertFalse(dataCleared());

        NotificationMsgActivity screen = Robolectric.buildActivity(NotificationMsgActivity.class, started).setup().get();
        screen.messageDialog.okButton.performClick();
        assertTrue(dataCleared());
        assertNotNull(TestHost.lastBroadcast(FIND_DEVICE));
        assertFalse(screen.messageDialog.isShowing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void messageWithNonNumericTypeIsIgnored() {
        // A type that does not parse as a number drops the message, with no action and no screen.
        receive("x", "0", "0");
        assertFalse(dataCleared());
        assertNull(TestHost.lastBroadcast(FIND_DEVICE));
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
    }
}
