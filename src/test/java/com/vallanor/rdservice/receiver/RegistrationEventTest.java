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

import java.io.File;

import app.device.DeviceManager;

/**
 * EventReceiver's scheduled registration: without toasts, and none while another one runs. Old logs
 * go first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowScannerConnection.class)
public class RegistrationEventTest {
    private static boolean updateSent() {
        return TestHost.lastBroadcast("com.vallanor.rdservice.device.UPDATE") != null;
    }

    @Test
    public void eventRegistersQuietlyUnlessOneIsRunning() throws Exception {
        TestHost.reset();
        // Waits for Init, then clears broadcasts so only this event's UPDATE can be seen.
        TestHost.connectScanner("SIM300401");
        assertTrue(TestHost.idleUntil(() -> ShadowToast.showedToast("Init Success")));
        shadowOf(TestHost.app()).clearBroadcastIntents();
        DeviceManager prefs = new DeviceManager(TestHost.app());
        int toasts = ShadowToast.shownToastCount();
        // With the started flag set, the event must not register. The 200 ms wait gives a wrongly
        // begun registration time to broadcast.
        prefs.setServiceStarted(true);
        new EventReceiver().onReceive(TestHost.app(), new Intent());
        prefs.setServiceStarted(false);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.isServiceStarted() || updateSent());

        // A log last written 16 days ago is deleted by the event.
        prefs.writeErrorLog("old");
        File logs = new File(TestHost.app().getExternalFilesDir(null), "Error_Logs"), old = new File(logs, "Log_2000_01_01.txt");
        // 16 × 86,400,000 ms puts the log's write time 16 days back, past the age at which the
        // event deletes it.
        assertTrue(logs.listFiles()[0].renameTo(old) && old.setLastModified(System.currentTimeMillis() - 16 * 86400000L));
        new EventReceiver().onReceive(TestHost.app(), new Intent());
        // The old log is removed inside onReceive, before the registration finishes.
        assertFalse(old.exists());
        assertTrue(TestHost.idleUntil(RegistrationEventTest::updateSent));
        assertFalse(prefs.isServiceStarted());
        // The scheduled run shows no toasts.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
