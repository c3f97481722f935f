package com.vallanor.rdservice.sslservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.vallanor.rdservice.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.device.DeviceManager;

/** The location service stores what the handset's location manager reports, for registration. */
@RunWith(RobolectricTestRunner.class)
public class ServiceFusedLocationTest {
    private LocationManager locationManager;
    private DeviceManager deviceManager;

    @Before
    public void setUp() {
        TestHost.reset();
        locationManager = (LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE);
        deviceManager = new DeviceManager(TestHost.app());
    }

    private static Location location(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private ServiceFusedLocation start() {
        return Robolectric.buildService(ServiceFusedLocation.class).create().startCommand(0, 1).get();
    }

    @Test
    public void storesTheLocationTheHostReportsNext() {
        ServiceFusedLocation service = start();
        assertEquals("0.0", deviceManager.getLatitude());

        shadowOf(locationManager).simulateLocation(location(LocationManager.GPS_PROVIDER, 12.9716, 77.5946));
        ShadowLooper.idleMainLooper();
        assertEquals("12.9716", deviceManager.getLatitude());
        assertEquals("77.5946", deviceManager.getLongitude());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void storesTheLastKnownNetworkLocationAtOnce() {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                location(LocationManager.NETWORK_PROVIDER, 28.6139, 77.209));
        ServiceFusedLocation service = start();
        assertEquals("28.6139", deviceManager.getLatitude());
        assertEquals("77.209", deviceManager.getLongitude());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
