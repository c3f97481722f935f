package com.vallanor.rdservice.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.vallanor.rdservice.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.device.DeviceManager;

/** EventReceiver's scheduled registration: without toasts, and none while another one runs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowScannerConnection.class)
public class RegistrationEventTest {
    private static boolean updateSent() {
        return TestHost.lastBroadcast("com.vallanor.rdservice.device.UPDATE") != null;
    }

    @Test
    public void eventRegistersQuietlyUnlessOneIsRunning() throws Exception {
        TestHost.reset();
        TestHost.connectScanner("SIM300401");
        assertTrue(TestHost.idleUntil(() -> ShadowToast.showedToast("Init Success")));
        shadowOf(TestHost.app()).clearBroadcastIntents();
        DeviceManager prefs = new DeviceManager(TestHost.app());
        int toasts = ShadowToast.shownToastCount();
        prefs.setServiceStarted(true);
        new EventReceiver().onReceive(TestHost.app(), new Intent());
        prefs.setServiceStarted(false);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.isServiceStarted() || updateSent());

        new EventReceiver().onReceive(TestHost.app(), new Intent());
        assertTrue(TestHost.idleUntil(RegistrationEventTest::updateSent));
        assertFalse(prefs.isServiceStarted());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
