package com.vallanor.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbManager;

import com.vallanor.rdservice.receiver.ScannerReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home screen's device row follows the scanner's DEVICE_CONNECTED and DEVICE_DISCONNECTED broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowScannerConnection.class)
public class HomeDeviceStatusTest {

    @Before
    public void setUp() {
        TestHost.reset();
    }

    @Test
    public void homeShowsTheConnectedScannerAndClearsItWhenItGoes() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Before any attach the row shows the disconnected text.
        assertEquals("Device not connected", home.deviceStatusText.getText().toString());

        TestHost.connectScanner("SIM0001");
        assertTrue(TestHost.idleUntil(() -> home.serialNoText.getText().toString().equals("SIM0001")));
        assertEquals("RENTEVAN", home.makeText.getText().toString());
        assertEquals("SIM1", home.modelText.getText().toString());
        assertEquals("Device connected and ready", home.deviceStatusText.getText().toString());
        assertTrue(home.registerButton.isEnabled());

        // Undoes the serial that connectScanner set, before the detach is delivered.
        System.clearProperty("scanner.serial");
        // The detach goes straight to a new receiver, with the same vendor and product ids as
        // connectScanner.
        new ScannerReceiver().onReceive(TestHost.app(),
                TestHost.usbIntent(UsbManager.ACTION_USB_DEVICE_DETACHED, TestHost.usbDevice(11279, 4101)));
        assertTrue(TestHost.idleUntil(() -> home.deviceStatusText.getText().toString().equals("Device not connected")));
        // The concatenation is empty only if make, model and serial are all cleared.
        assertEquals("", home.makeText.getText().toString() + home.modelText.getText() + home.serialNoText.getText());
        assertFalse(home.registerButton.isEnabled());
    }
}
