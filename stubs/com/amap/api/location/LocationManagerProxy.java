// Stand-in for the AMap location SDK 1.x (com.amap.api.location), whose API the app uses; Maven Central
// serves only 3.8.0 and later, which dropped LocationManagerProxy. Fixes come from the platform
// LocationManager (provider "lbs" means the network provider, falling back to GPS).
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
    private final LocationManager manager;
    private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

    private LocationManagerProxy(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    /** Needs the location permission; without it (or without a provider) no fix is reported. */
    public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
        String platformProvider = "lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
        if (manager == null) {
            return;
        }
        // If the mapped provider is missing, GPS is used even when it is absent too; the request
        // then fails in the catch below and no fix ever arrives.
        if (!manager.getAllProviders().contains(platformProvider)) {
            platformProvider = LocationManager.GPS_PROVIDER;
        }
        LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(new AMapLocation(location));
            }

            @Override
            public void onStatusChanged(String p, int status, Bundle extras) {
                listener.onStatusChanged(p, status, extras);
            }

            @Override
            public void onProviderEnabled(String p) {
                listener.onProviderEnabled(p);
            }

            @Override
            public void onProviderDisabled(String p) {
                listener.onProviderDisabled(p);
            }
        };
        try {
            manager.requestLocationUpdates(platformProvider, minTime, minDistance, forward, Looper.getMainLooper());
            listeners.put(listener, forward);
        } catch (SecurityException | IllegalArgumentException e) {
            // no permission or no such provider: no fix
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener forward = listeners.remove(listener);
        if (forward != null && manager != null) {
            manager.removeUpdates(forward);
        }
    }

    public void destroy() {
        for (LocationListener forward : listeners.values()) {
            manager.removeUpdates(forward);
        }
        listeners.clear();
    }
}
