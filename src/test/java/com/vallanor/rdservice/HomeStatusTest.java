package com.vallanor.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.vallanor.rdservice.sslservice.ServiceFusedLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.device.DeviceManager;
import app.device.LocationResultHandler;

/** The home screen's status rows, Play services check and first-run location settings. */
@RunWith(RobolectricTestRunner.class)
public class HomeStatusTest {
    @Before
    public void setUp() {
        TestHost.reset();
    }

    private static int imageOf(android.widget.ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstStartWithoutPlayServicesShowsItsErrorDialog() throws Exception {
        // Port 0 picks a free port and the bind is loopback only. This socket is the stored proxy,
        // so the check never leaves the machine.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // accept gives up after 5 s, so a check that never connects fails the test rather than
            // hanging it.
            proxy.setSoTimeout(5000);
            DeviceManager dm = new DeviceManager(TestHost.app());
            // The root check has not run yet; the stored proxy is this test's socket.
            dm.setDeviceRootedStatus(3);
            dm.managementPrefs.edit().putBoolean("ProxySettings", true).putString("ProxyIp", "127.0.0.1")
                    .putString("ProxyPort", String.valueOf(proxy.getLocalPort())).apply();
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

            // 0 is success for the availability check; any other answer must raise the dialog.
            assertNotEquals(0, home.playStatus);
            assertTrue(home.playServicesDialog.isShowing());
            assertTrue(shadowOf((AlertDialog) home.playServicesDialog).getMessage().toString().contains("Google Play services"));

            // The internet check asks a public host through the proxy; the proxy gives no answer.
            try (Socket client = proxy.accept()) {
                // An HTTPS request through a proxy starts with a CONNECT line naming host and port
                // 443.
                assertEquals("CONNECT www.google.co.in:443 HTTP/1.1",
                        new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
            }
            // The client is closed without a reply, so the check fails and the half-yellow icon is
            // shown.
            assertTrue(TestHost.idleUntil(() -> imageOf(home.internetImage) == R.drawable.yellow_half));
            assertEquals(home.getString(R.string.internet_not_available), home.internetText.getText().toString());
            assertEquals(home.getString(R.string.server_not_reachable), home.serviceText.getText().toString());
        }
    }

    /** Starts the home screen with no network, so that no check leaves the handset. */
    private static HomeActivity startOffline() {
        ConnectivityManager cm = (ConnectivityManager) TestHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, every check sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void menuImageOpensSettings() {
        HomeActivity home = startOffline();
        home.menuImage.performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationSettingsResolutionStartsTheLocationService() {
        HomeActivity home = startOffline();
        // The loop body is empty because each call removes one started service. This drains the
        // queue, so the later check sees only what the resolution started.
        while (shadowOf(home).getNextStartedService() != null) {
            // drop what the start itself started
        }

        // What Play services answers when location is off: a resolution the user is asked for.
        PendingIntent resolution = PendingIntent.getActivity(home, 0, new Intent("android.settings.LOCATION_SOURCE_SETTINGS"),
                PendingIntent.FLAG_IMMUTABLE);
        new LocationResultHandler(home.appState, home).onResult(new LocationSettingsResult(
                new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, resolution), null));
        // 70 is the request code the resolution is started with; the same code is fed back below.
        assertEquals(70, shadowOf(home).getLastIntentSenderRequest().requestCode);

        home.onActivityResult(70, Activity.RESULT_OK, null);
        // The default is true, so false proves the flag was written and not just missing.
        assertFalse(home.appState.managementPrefs.getBoolean("FIRSTTIME", true));
        assertEquals(ServiceFusedLocation.class.getName(),
                shadowOf(home).getNextStartedService().getComponent().getClassName());
    }
}
