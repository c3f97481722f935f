package com.vallanor.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.database.DatabaseHelper;
import app.response.DeviceInfo;
import dialog.EnvChangeDialog;
import dialog.UsbHostDialog;

/** The items of the settings screen, run as the user taps them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsItemsTest {
    private SettingsActivity settings;

    @Before
    public void setUp() {
        TestHost.reset();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps a list item as the user does, after the screen's double-tap guard has passed. */
    private void tapItem(int position) {
        // Each tap first moves the clock 3 s on, so taps in one test are never close enough for
        // the guard to drop them.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        ((ListView) settings.findViewById(R.id.lvSettings)).performItemClick(null, position, 0);
    }

    private String deviceConfigTime(DatabaseHelper db) {
        // Row 1, not stage; after a refresh or an environment change this is null or empty.
        return db.getDeviceConfig(1, false).dateTime;
    }

    @Test
    public void usbDiagnosticTellsWhetherTheHandsetHasUsbHost() {
        // Robolectric reports no USB host feature until one is set, so the first tap shows not
        // supported.
        tapItem(0);
        assertEquals(settings.getString(R.string.usb_host_not_support),
                ((UsbHostDialog) ShadowDialog.getLatestDialog()).descText.getText().toString());

        shadowOf(settings.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        tapItem(0);
        UsbHostDialog dialog = (UsbHostDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.usb_host_support), dialog.descText.getText().toString());
        dialog.okButton.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rootCheckerShowsTheRefusedAttestationMessage() {
        tapItem(1);
        ShadowLooper.idleMainLooper();
        // Once the answer arrived, the checking dialog was dismissed and its field cleared.
        assertNull(settings.checkingDialog);
        assertTrue(settings.resultDialog.isShowing());
        assertEquals("SafetyNet request failed\n(This could be a networking issue.)\n",
                settings.resultDialog.descText.getText().toString());
        // A refused request says nothing about root: the stored status stays as it was.
        assertEquals(0, (int) settings.settingsStore.getDeviceRootedStatus());
    }

    @Test
    public void refreshClearsDataAndWaitsForTheDeviceUpdate() throws Exception {
        DatabaseHelper db = new DatabaseHelper(settings);
        // A config row is stored first, so the refresh has something to clear.
        db.saveDeviceConfig(1, new DeviceInfo(), false);
        assertFalse(TextUtils.isEmpty(deviceConfigTime(db)));

        tapItem(2);
        assertTrue(settings.refreshDialog.isShowing());
        assertNull(deviceConfigTime(db));
        List<Intent> sent = shadowOf(TestHost.app()).getBroadcastIntents();
        // Only the last broadcast is looked at; it must be the device search.
        assertEquals("com.vallanor.mfs100.FIND_DEVICE", sent.get(sent.size() - 1).getAction());
        // No scanner is plugged in: the search ends with the device.UPDATE broadcast.
        assertTrue(TestHost.idleUntil(() -> settings.refreshDialog == null));
    }

    @Test
    public void refreshWorksWhenThePermissionIsGrantedOnRequest() throws Exception {
        // Denied before the screen is built, so the screen asks on start; the grant is then fed in
        // by hand.
        shadowOf(TestHost.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // 20 is the request code the screen asks with.
        settings.onRequestPermissionsResult(20, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        tapItem(2);
        assertTrue(settings.refreshDialog.isShowing());
        assertTrue(TestHost.idleUntil(() -> settings.refreshDialog == null));
    }

    @Test
    public void supportOpensDialerAndMailAndGoesBack() {
        tapItem(3);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), next.getComponent().getClassName());
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, next).setup().get();

        about.phoneButton.performClick();
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:00000000000", dial.getDataString());
        about.emailButton.performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        about.backButton.performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void proxySettingsLoadSaveAndClear() {
        // The stored values the dialog must load when it opens.
        settings.settingsStore.managementPrefs.edit().putString("ProxyIp", "10.0.0.9")
                .putString("ProxyPort", "8080").putBoolean("ProxySettings", true).apply();
        tapItem(4);
        assertEquals("10.0.0.9", settings.proxyDialog.proxyIpEdit.getText().toString());
        assertEquals("8080", settings.proxyDialog.proxyPortEdit.getText().toString());
        assertTrue(settings.proxyDialog.proxySwitch.isChecked());

        settings.proxyDialog.proxyIpEdit.setText("127.0.0.1");
        settings.proxyDialog.proxyPortEdit.setText("3128");
        settings.proxyDialog.userNameEdit.setText("op");
        settings.proxyDialog.okButton.performClick();
        assertFalse(settings.proxyDialog.isShowing());
        assertEquals("127.0.0.1", settings.settingsStore.getProxyIp());
        assertEquals("3128", settings.settingsStore.getProxyPort());
        assertEquals("op", settings.settingsStore.getUserName());
        // Saving also sets the JVM-wide HTTPS proxy properties.
        assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
        assertEquals("3128", System.getProperty("https.proxyPort"));

        tapItem(4);
        settings.proxyDialog.clearButton.performClick();
        assertEquals("", settings.proxyDialog.proxyIpEdit.getText().toString());
        assertEquals("", settings.proxyDialog.userNameEdit.getText().toString());
        settings.proxyDialog.testProxyButton.performClick();
        // With the fields cleared, Test Proxy refuses before any request.
        assertEquals("Incomplete Proxy Configuration.", ShadowToast.getTextOfLatestToast());
        // These are system properties that live as long as the JVM, so they are cleared here or
        // later tests would send through this proxy.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void testProxyToastsTheOutcome() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            tapItem(4);
            settings.proxyDialog.proxyIpEdit.setText("127.0.0.1");
            settings.proxyDialog.proxyPortEdit.setText(String.valueOf(proxy.getLocalPort()));
            settings.proxyDialog.testProxyButton.performClick();
            // Test Proxy shows its progress in the same refreshDialog field.
            assertTrue(settings.refreshDialog.isShowing());
            // The test address is a hidden string that does not decode here: the request fails
            // before it is sent.
            assertTrue(TestHost.idleUntil(() -> settings.refreshDialog == null));
            assertEquals("Test Proxy : failed", ShadowToast.getTextOfLatestToast());

            // Sent as Test Proxy sends it, through a proxy that is gone, the request keeps the
            // failure's own code and text.
            proxy.close();
            // A one-slot array the call writes its message into.
            String[] result = {""};
            // -2002 and the text in result[0] must survive as the failure gave them.
            assertEquals(-2002, settings.settingsStore.sendServiceRequestRaw(true, "127.0.0.1:" + proxy.getLocalPort(),
                    null, false, null, null, "http://127.0.0.1/", null, 10000L, result, 10000));
            assertEquals("Connection to server failed", result[0]);
        }
    }

    @Test
    public void sevenTapsOpenTheEnvironmentPicker() {
        DatabaseHelper db = new DatabaseHelper(settings);
        db.saveDeviceConfig(1, new DeviceInfo(), false);
        View header = settings.findViewById(R.id.rlSettings);
        // The picker must stay closed until the seventh tap; each down event gets a fresh
        // timestamp.
        for (int tap = 1; tap <= 7; tap++) {
            assertNull(settings.environmentDialog);
            long now = SystemClock.uptimeMillis();
            header.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                    header.getWidth() / 2f, header.getHeight() / 2f, 0));
        }
        EnvChangeDialog picker = settings.environmentDialog;
        assertTrue(picker.isShowing());
        // "P" is the current environment, production.
        assertEquals("P", picker.envSpinner.getSelectedItem());

        // Index 2 is "S", the stage environment, as the check below shows.
        picker.envSpinner.setSelection(2);
        // Delivers the spinner's selection callback before OK reads it.
        ShadowLooper.idleMainLooper();
        picker.okButton.performClick();
        assertFalse(picker.isShowing());
        assertEquals("S", settings.settingsStore.getEnvironment());
        assertEquals("Environment changed from Production to Stage, please remove device and connect again.",
                ShadowToast.getTextOfLatestToast());
        // Changing the environment clears the stored device config.
        assertTrue(TextUtils.isEmpty(deviceConfigTime(db)));
    }
}
