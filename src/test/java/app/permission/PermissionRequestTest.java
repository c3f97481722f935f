package app.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.vallanor.rdservice.AboutUsActivity;
import com.vallanor.rdservice.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** A screen opened while the phone permission is missing (BasePermissionActivity). */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
    private AboutUsActivity screen;
    private PermissionsRequest request;

    @Before
    public void setUp() {
        // Every test starts with the phone permission denied, so the screen asks for it as it
        // opens, and request holds that first ask.
        TestHost.reset();
        shadowOf(TestHost.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        screen = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        request = shadowOf(screen).getLastRequestedPermission();
    }

    @Test
    public void refusedPermissionOffersTheAppSettings() {
        // One request with code 20 asks for the phone and fine location permissions together.
        assertEquals(20, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);
        // Refusing only the phone permission is enough to keep the views from being set up and to
        // offer the settings dialog.
        screen.onRequestPermissionsResult(20, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertFalse(screen.viewsReady);
        assertTrue(screen.settingsDialog.isShowing());

        // OK opens this app's details page in the settings and closes the screen.
        screen.settingsDialog.okButton.performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.vallanor.rdservice", details.getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void interruptedRequestCountsAsRefusedAndCancelCloses() {
        // An empty result, as an interrupted request gives, is handled like a refusal.
        screen.onRequestPermissionsResult(20, new String[0], new int[0]);
        assertTrue(screen.settingsDialog.isShowing());
        screen.settingsDialog.cancelButton.performClick();
        assertTrue(screen.isFinishing());
        // Once the dialog is answered the shared static flag is down again.
        assertFalse(BasePermissionActivity.permissionRequested);
    }

    @Test
    public void screenOpenedWhileRequestIsPendingOnlyCloses() {
        // The first screen's request from setUp is still open, so this screen finishes without
        // asking.
        AboutUsActivity second = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertTrue(second.isFinishing());
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertFalse(BasePermissionActivity.permissionRequested);
    }

    @Test
    public void grantedRequestRunsOnPermissionsGranted() {
        // With both granted the views are set up and the phone button gets its listener.
        screen.onRequestPermissionsResult(20, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.viewsReady);
        assertTrue(screen.phoneButton.hasOnClickListeners());
    }
}
