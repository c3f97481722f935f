package com.vallanor.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.vallanor.rdservice.receiver.ScannerReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.device.DeviceManager;

/**
 * Registering from Home's Register button and from the screen an attach opens. The stand-in's make
 * is not the one the task takes: each run ends in "Invalid Data".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowScannerConnection.class)
public class RegisterScannerTest {
    /**
     * The exact toast text, newline included.
     */
    private static final String REQUESTING = "Requesting for register device.\nPlease do not disconnect device.";

    @Before
    public void setUp() {
        TestHost.reset();
    }

    private static boolean finished() throws InterruptedException {
        // Both must hold, the result toast and the cleared service flag, so the task has really
        // ended.
        return TestHost.idleUntil(() -> ShadowToast.showedToast("Invalid Data"))
                && !new DeviceManager(TestHost.app()).isServiceStarted();
    }

    @Test
    public void homeRegisterButtonAsksThenRegisters() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestHost.connectScanner("SIM300101");
        assertTrue(TestHost.idleUntil(() -> ShadowToast.showedToast("Init Success")));
        home.registerButton.performClick();
        assertTrue(home.registerDialog.isShowing());
        // Cancel closes the dialog without sending the request, as the missing toast below shows.
        home.registerDialog.cancelButton.performClick();
        assertFalse(home.registerDialog.isShowing());
        assertFalse(ShadowToast.showedToast(REQUESTING));

        home.registerButton.performClick();
        home.registerDialog.okButton.performClick();
        assertFalse(home.registerDialog.isShowing());
        assertTrue(ShadowToast.showedToast(REQUESTING));
        assertTrue(finished());
    }

    @Test
    public void attachOpensDialogActivityWhichRegisters() throws Exception {
        TestHost.connectScanner("SIM300102");
        assertTrue(TestHost.idleUntil(() -> ShadowToast.showedToast("Init Success")));
        Intent next = shadowOf(TestHost.app()).getNextStartedActivity();
        // The attach starts DialogActivity with this action, compared as it stands.
        assertEquals("cbIMg3b0ugU=", next.getAction());
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, next).setup().get();
        // reset granted the permissions, so DialogActivity starts registering and finishes in its
        // first pass.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.showedToast(REQUESTING));
        assertTrue(finished());
    }

    @Test
    public void attachWithoutPermissionsKeepsDialogActivityUntilGranted() {
        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};
        // Denied before the attach, so DialogActivity has to ask and stays open.
        shadowOf(TestHost.app()).denyPermissions(permissions);
        new ScannerReceiver().onReceive(TestHost.app(),
                TestHost.usbIntent(UsbManager.ACTION_USB_DEVICE_ATTACHED, TestHost.usbDevice(11279, 4101)));
        Intent next = shadowOf(TestHost.app()).getNextStartedActivity();
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, next).setup().get();
        assertFalse(activity.isFinishing());
        // Granted in the shadow first, so a recheck by the activity also passes.
        shadowOf(TestHost.app()).grantPermissions(permissions);
        // 20 is the request code the activity asks with; 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(20, permissions, new int[]{0, 0});
        assertTrue(activity.isFinishing());
    }
}
