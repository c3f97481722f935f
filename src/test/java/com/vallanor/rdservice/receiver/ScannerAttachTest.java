package com.vallanor.rdservice.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.vallanor.rdservice.DialogActivity;
import com.vallanor.rdservice.NotificationMsgActivity;
import com.vallanor.rdservice.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.database.DatabaseHelper;
import app.device.DeviceManager;
import model.DeviceRecord;

/** Attach of the scanner: USB permission, Init, the listed-serial checks, the firmware product, refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowScannerConnection.class)
public class ScannerAttachTest {

    @Before
    public void setUp() {
        TestHost.reset();
    }

    /** The system's answer to the USB permission request for a scanner of this product. */
    private static void permissionAnswer(int productId, boolean granted) {
        new ScannerReceiver().onReceive(TestHost.app(), TestHost.permissionResult(TestHost.usbDevice(11279, productId), granted));
    }

    private static boolean toasted(String text) throws InterruptedException {
        // Matches only the latest toast and compares it exactly, so an earlier toast with the same
        // text does not count.
        return TestHost.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void attachInitsAndSavesTheScannerAndOpensItsRegistration() throws Exception {
        // connectScanner attaches a scanner with this serial and returns the record saved for it.
        DeviceRecord record = TestHost.connectScanner("SIM0001");

        assertEquals("SIM0001", record.serialNo);
        assertEquals("RENTEVAN", record.make);
        assertEquals("SIM1", record.model);
        assertEquals("1.0.0", record.firmwareVer);
        assertEquals("L-1", record.level);
        assertEquals(TestHost.SCANNER_FD, record.fileDescriptor);
        // The saved handle is non-zero and equals the receiver's static handle. Detach compares
        // the two.
        assertNotEquals(0, record.deviceVariable);
        assertEquals(ScannerReceiver.deviceHandle, record.deviceVariable);
        assertTrue(toasted("Init Success"));
        assertNotNull(TestHost.lastBroadcast("com.vallanor.DEVICE_CONNECTED"));
        Intent dialog = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The registration dialog is chosen by this action string, compared exactly.
        assertEquals("cbIMg3b0ugU=", dialog.getAction());
    }

    @Test
    public void listedSerialIsNotSavedAndOpensItsMessage() throws Exception {
        // The connected scanner reports this property's value as its serial.
        System.setProperty("scanner.serial", "SIM0002");
        DeviceManager dm = new DeviceManager(TestHost.app());
        // The block list is a JSON array of serials, and a match at any position refuses the
        // scanner.
        dm.mmcPrefs.edit().putString("isBlock", "[\"SIM0009\",\"SIM0002\"]").apply();
        permissionAnswer(4101, true);
        assertNotice("This device is blocked.");

        // deactivated wins over blocked
        dm.mmcPrefs.edit().putString("isDeactive", "[\"SIM0002\"]").apply();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        permissionAnswer(4101, true);
        assertNotice("This device is deactivated.");
    }

    /**
     * A refused scanner gets a toast and a notice screen with the same message. It is neither
     * saved as initialized nor announced as connected.
     */
    private static void assertNotice(String message) throws InterruptedException {
        assertTrue(toasted(message));
        Intent notice = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(NotificationMsgActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(message, notice.getStringExtra("message"));
        assertNull(new DatabaseHelper(TestHost.app()).getInitializedScanner());
        assertNull(TestHost.lastBroadcast("com.vallanor.DEVICE_CONNECTED"));
    }

    @Test
    public void product34323LoadsFirmwareInsteadOfInit() throws Exception {
        System.setProperty("scanner.serial", "SIM0003");
        permissionAnswer(34323, true);

        assertTrue(toasted("Load Firmware Success"));
        assertTrue(DeviceManager.initialized);
        assertEquals(0, ScannerReceiver.deviceHandle);
        assertNull(new DatabaseHelper(TestHost.app()).getInitializedScanner());
    }

    @Test
    public void refusedPermissionsLeaveTheScannerAlone() throws Exception {
        System.setProperty("scanner.serial", "SIM0004");
        // A denied USB permission still broadcasts UPDATE and leaves the handle at 0.
        permissionAnswer(4101, false);
        assertTrue(toasted("You just denied permission."));
        assertNotNull(TestHost.lastBroadcast("com.vallanor.rdservice.device.UPDATE"));
        assertEquals(0, ScannerReceiver.deviceHandle);

        // without the app's own permissions an attach only opens the dialog that asks for them
        shadowOf(TestHost.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        new ScannerReceiver().onReceive(TestHost.app(),
                TestHost.usbIntent(UsbManager.ACTION_USB_DEVICE_ATTACHED, TestHost.usbDevice(11279, 4101)));
        Intent dialog = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        // This action differs from the registration dialog's action in the first test.
        assertEquals("CzCCxKRHWLod3ldLOr64lQ==", dialog.getAction());
    }
}
