package com.vallanor.rdservice.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.rentevan.mfs100.mfs100api;
import com.vallanor.rdservice.HomeActivity;
import com.vallanor.rdservice.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.database.DatabaseHelper;
import model.DeviceRecord;

/** Detach of the scanner. The stand-in still sees the scanner on its descriptor, so only UnInit closes it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowScannerConnection.class)
public class ScannerDetachTest {

    @Before
    public void setUp() {
        TestHost.reset();
    }

    /**
     * Clears earlier broadcasts, detaches, and waits for the remove toast. Returns only the
     * actions broadcast since the detach.
     */
    private static List<String> detach() throws InterruptedException {
        shadowOf(TestHost.app()).clearBroadcastIntents();
        new ScannerReceiver().onReceive(TestHost.app(),
                TestHost.usbIntent(UsbManager.ACTION_USB_DEVICE_DETACHED, TestHost.usbDevice(11279, 4101)));
        assertTrue(TestHost.idleUntil(() -> "Scanner Remove".equals(ShadowToast.getTextOfLatestToast())));
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(TestHost.app()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void detachResetsTheScannerReleasesItsHandleAndTellsTheApp() throws Exception {
        TestHost.connectScanner("SIM0001");
        assertTrue(detach().contains("com.vallanor.DEVICE_DISCONNECTED"));

        DatabaseHelper db = new DatabaseHelper(TestHost.app());
        assertNull(db.getInitializedScanner());
        assertNull(db.getConfiguredScanner());
        // A non-zero result shows UnInit ran on the descriptor, so the handle was released.
        assertNotEquals(0, mfs100api.isDeviceConnected(TestHost.SCANNER_FD));
    }

    @Test
    public void handleOfANewerInitIsNotReleased() throws Exception {
        DeviceRecord record = TestHost.connectScanner("SIM0001");
        ScannerReceiver.deviceHandle = record.deviceVariable + 1;
        detach();
        // Zero means the descriptor is still open. The receiver's handle no longer matches the
        // record's, so it is taken to belong to a later Init and is kept.
        assertEquals(0, mfs100api.isDeviceConnected(TestHost.SCANNER_FD));
    }

    @Test
    public void detachDuringCaptureWithoutInitializedScannerStillTellsTheApp() throws Exception {
        TestHost.connectScanner("SIM0001");
        new DatabaseHelper(TestHost.app()).resetScannerInitFlag(); // as a registration under way leaves it
        // With a capture under way and no initialized scanner, detach still sends both UPDATE and
        // DEVICE_DISCONNECTED.
        HomeActivity.isCapturing = true;
        List<String> actions = detach();
        assertTrue(actions.contains("com.vallanor.rdservice.device.UPDATE"));
        assertTrue(actions.contains("com.vallanor.DEVICE_DISCONNECTED"));
    }
}
