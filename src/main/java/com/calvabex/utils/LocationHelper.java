/*
 * Picks the freshest last-known fix among the device's enabled location providers and only logs
 * it; nothing is returned or stored, and without coarse-location permission the method stops at
 * once.
 */
package com.calvabex.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

public class LocationHelper {

    /**
     * Asks the device's location service for the last known location, when the app may read it.
     */
    public void buildGoogleApiClient(Context context) {
        // Checked first because getLastKnownLocation throws SecurityException when the app lacks
        // location permission.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location lastLocation = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Keeps the newest fix by time, so a fix taken at 2000 ms beats one taken at 1000 ms;
            // if no provider has a fix, the log shows null.
            if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime()))
                lastLocation = location;
        }
        Utils.log("LocationHelper: last known location " + lastLocation);
    }
}
