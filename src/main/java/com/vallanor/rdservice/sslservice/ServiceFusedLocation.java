package com.vallanor.rdservice.sslservice;

import android.app.Service;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

/**
 * Stores the handset's location as "LATITUDE" / "LONGITUDE" in the "ManagementClient" preferences
 * (sent with the registration), from the last known location or else one update, then stops.
 */
public class ServiceFusedLocation extends Service implements LocationListener {
    public LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // A GPS fix is preferred. The network provider's last fix is used only when GPS has
            // none.
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) {
                last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (last != null) {
                // A cached fix is stored at once, and the service stops without asking for an
                // update.
                onLocationChanged(last);
            } else {
                // With no cached fix, one update is requested on the main looper.
                // onLocationChanged then stores it and stops the service.
                locationManager.requestSingleUpdate(new Criteria(), this, Looper.getMainLooper());
            }
        } catch (Exception e) {
            // no permission or no provider
            stopSelf();
        }
        // START_NOT_STICKY: a killed service is not restarted. Only the next start repeats the
        // lookup.
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // apply() writes asynchronously. Coordinates are stored as decimal text from
        // String.valueOf.
        getSharedPreferences("ManagementClient", MODE_PRIVATE).edit()
                .putString("LATITUDE", String.valueOf(location.getLatitude()))
                .putString("LONGITUDE", String.valueOf(location.getLongitude())).apply();
        stopSelf();
    }

    // Abstract before API 30.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        // locationManager stays null if onStartCommand never ran.
        if (locationManager != null) {
            // Cancels the single-update request when the service stops before a fix arrives.
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
