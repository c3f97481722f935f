package com.vallanor.rdservice.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.TextUtils;

import com.vallanor.rdservice.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.database.DatabaseHelper;
import app.device.DeviceManager;
import app.response.DeviceInfo;

/** A new push token is stored and marks the device config for a refresh; a fetch stores the token it gets. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    @Before
    public void setUp() {
        TestHost.reset();
    }

    @Test
    public void newTokenIsStoredAndResetsDeviceConfigTime() {
        DatabaseHelper db = new DatabaseHelper(TestHost.app());
        DeviceInfo info = new DeviceInfo();
        info.status = "1";
        db.saveDeviceConfig(1, info, false);
        // The saved config carries a time, so the test can see a new token clear it.
        assertFalse(TextUtils.isEmpty(db.getDeviceConfig(1, false).dateTime));

        Intent newToken = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-123");
        Robolectric.buildService(MyFirebaseMessagingService.class, newToken).create().startCommand(0, 1);

        DeviceManager dm = new DeviceManager(TestHost.app());
        assertEquals("tok-123", dm.getFcmToken());
        // A new token sets the update flag to "1".
        assertEquals("1", dm.getFcmUpdate());
        // Clearing the config time marks the device config for a refresh.
        assertTrue(TextUtils.isEmpty(db.getDeviceConfig(1, false).dateTime));
    }

    @Test
    public void fetchStoresTheTokenTheTaskReturns() throws InterruptedException {
        DeviceManager dm = new DeviceManager(TestHost.app());
        assertEquals("", dm.getFcmToken());
        dm.fetchFcmToken();
        // The fetch finishes on another thread. Polls up to 100 times, 10 ms apart (about 1 s),
        // and runs main looper callbacks each round.
        for (int i = 0; i < 100 && dm.getFcmToken().isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The stored token is 43 characters from the URL-safe base64 alphabet.
        assertTrue(dm.getFcmToken().matches("[A-Za-z0-9_-]{43}"));
    }
}
