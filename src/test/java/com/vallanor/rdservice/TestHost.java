package com.vallanor.rdservice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.provider.Settings;

import com.vallanor.rdservice.receiver.ScannerReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import app.database.DatabaseHelper;
import app.device.DeviceManager;
import app.device.ServiceState;
import app.permission.BasePermissionActivity;
import app.response.AppConfig;
import app.response.UidConfig;
import model.DeviceRecord;

/**
 * Host setup shared by the tests: what the handset and the user would have done before a job runs
 * (permissions granted, a passed root check, a scanner on the USB port).
 */
public final class TestHost {
    /**
     * Any fixed non-zero value; it only has to differ from the 0 Robolectric gives.
     */
    public static final int SCANNER_FD = 42;

    private TestHost() {
    }

    /** The platform gives a real descriptor for an opened USB device; Robolectric's native call answers 0. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowScannerConnection extends ShadowUsbDeviceConnection {
        @Implementation
        protected int getFileDescriptor() {
            return SCANNER_FD;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears the state that outlives one test in this JVM and sets up a handset whose checks have passed. */
    public static void reset() {
        // Static handles would otherwise carry over from the previous test's application.
        DatabaseHelper.readDatabase = null;
        DatabaseHelper.writeDatabase = null;
        // Zero times plus the 2 s idle below put the clock more than 1500 ms past each one, so the
        // first event is kept. The times must be zeroed before the idle.
        ScannerReceiver.lastAttachTime = 0;
        ScannerReceiver.lastDetachTime = 0;
        ScannerReceiver.lastPermissionTime = 0;
        // A handset has been up for a while: the receiver drops events within 1500 ms of the last one.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // 0: no scanner is open.
        ScannerReceiver.deviceHandle = 0;
        BasePermissionActivity.permissionRequested = false;
        HomeActivity.isCapturing = false;
        SettingsActivity.lastClickTime = 0;
        DeviceManager.initialized = false;
        DeviceManager.verifyRetry = 0;
        DeviceManager.registerRetryCount = 1;
        ServiceState.state = 1;
        // These properties drive the simulated scanner; with them cleared, none is plugged in
        // until connectScanner.
        System.clearProperty("scanner.serial");
        System.clearProperty("scanner.finger");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A handset has an id (the system id the service reports); Robolectric leaves it unset.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d1e2b4a67");
        // What a passed root check leaves behind; device discovery runs only behind it.
        new DeviceManager(app()).setDeviceRootedStatus(0);
    }

    public static UsbDevice usbDevice(int vendorId, int productId) {
        // Built without a constructor; UsbDevice has no public setters, so the fields are set by
        // reflection.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", vendorId);
        ReflectionHelpers.setField(device, "mProductId", productId);
        return device;
    }

    public static Intent usbIntent(String action, UsbDevice device) {
        return new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device);
    }

    /** The system's answer to the permission request: the broadcast ScannerReceiver asked for. */
    public static Intent permissionResult(UsbDevice device, boolean granted) {
        return usbIntent("com.vallanor.rdservice.USB_PERMISSION", device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
    }

    /**
     * Plugs in the simulated scanner with the given serial, runs the attach and the granted
     * permission through ScannerReceiver, and waits until the scanner is stored.
     */
    public static DeviceRecord connectScanner(String serial) throws InterruptedException {
        System.setProperty("scanner.serial", serial);
        UsbDevice device = usbDevice(11279, 4101);
        UsbManager usbManager = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        // true grants permission for this device in the shadow manager.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        new ScannerReceiver().onReceive(app(), usbIntent(UsbManager.ACTION_USB_DEVICE_ATTACHED, device));
        // The attach comes first, then the permission answer, in the order the system delivers
        // them.
        new ScannerReceiver().onReceive(app(), permissionResult(device, true));
        DatabaseHelper db = new DatabaseHelper(app());
        // Up to 100 rounds of 50 ms, about 5 s; null if the scanner is never stored.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            DeviceRecord record = db.getInitializedScanner();
            if (record != null) {
                return record;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * What a passed registration (RegisterDeviceTask) leaves for the connected scanner in the given
     * environment: the scanner at level L0 with its device code, and the server's system, uid and
     * device config rows, stored through DatabaseHelper. The home screen has run before.
     */
    public static DeviceRecord register(DeviceRecord scanner, String env, String deviceCertificate, String uidPublicKey) {
        DeviceManager dm = new DeviceManager(app());
        // apply writes to disk later, but the value is visible at once to readers of the same
        // prefs.
        dm.managementPrefs.edit().putString("Environment", env).apply();
        dm.mmcPrefs.edit().putBoolean("IsEncryptDB", true).apply();
        AppConfig sysConfig = new AppConfig();
        sysConfig.dpId = "VALLANOR.SIM";
        sysConfig.rdsId = "VALLANOR.SIM.001";
        sysConfig.rdsVer = sysConfig.rdAppVer = "1.0.4";
        sysConfig.mi = scanner.model;
        sysConfig.rdAppForceUpd = "0";
        UidConfig uc = new UidConfig();
        // All three public keys get the same value.
        uc.sPub = uc.ppPub = uc.pPub = uidPublicKey;
        app.response.DeviceInfo dk = new app.response.DeviceInfo();
        dk.status = dk.aStatus = "1";
        dk.dc = "0d1c2e3f-" + scanner.serialNo;
        dk.pub = deviceCertificate;
        DatabaseHelper db = new DatabaseHelper(app());
        db.saveSystemConfig(scanner.id, sysConfig);
        // isStage is read after Environment was written above, so it follows env.
        db.saveDeviceConfig(scanner.id, dk, dm.isStage());
        db.saveUidConfig(uc);
        scanner.level = "L0";
        scanner.dc = dk.dc;
        db.saveScannerInfo(scanner);
        return scanner;
    }

    /**
     * Runs the main looper until the condition holds, for background work (an AsyncTask) that
     * posts back to it; false after 10 s.
     */
    public static boolean idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms make 10 s. The looper runs before each check, so results posted back
        // are seen.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The last broadcast the app sent with this action, or null when it sent none. */
    public static Intent lastBroadcast(String action) {
        // reduce keeps the last match, so a later broadcast wins over an earlier one.
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).reduce((a, b) -> b).orElse(null);
    }
}
