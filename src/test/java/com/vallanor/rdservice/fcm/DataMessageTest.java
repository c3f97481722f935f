package com.vallanor.rdservice.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.vallanor.rdservice.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.device.DeviceManager;

/** A data message reaches the handler, whose payload carries no fields: it is dropped as a bad payload. */
@RunWith(RobolectricTestRunner.class)
public class DataMessageTest {

    @Before
    public void setUp() {
        TestHost.reset();
    }

    @Test
    public void dataMessageIsIgnoredAsBadPayload() {
        DeviceManager dm = new DeviceManager(TestHost.app());
        dm.managementPrefs.edit().putString("FCMToken", "kept").apply();
        // Were these read, type 2 would run reset 1 and wipe the stored token.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("mtp", "2").putExtra("act", "6").putExtra("sub", "1");
        new MyFCMReciever().onReceive(TestHost.app(), message);
        ShadowLooper.idleMainLooper();

        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
        assertEquals("kept", dm.getFcmToken());
    }
}
