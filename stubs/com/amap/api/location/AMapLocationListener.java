// Stand-in for the AMap location SDK 1.x (com.amap.api.location), whose API the app uses; Maven Central
// serves only 3.8.0 and later, which dropped LocationManagerProxy. Fixes come from the platform
// LocationManager (provider "lbs" means the network provider, falling back to GPS).
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
