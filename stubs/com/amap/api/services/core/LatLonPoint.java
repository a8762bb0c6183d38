// Stand-in for the AMap search SDK 2.x (com.amap.api.services), whose API the app uses; Maven Central
// serves only 6.5.0 and later, which dropped PoiItemDetail and changed the listeners. AMap's search
// server can't be had: this one searches the few places it holds (PoiSearch.PLACES: name, address,
// position), nearby ones by distance from the bound's centre or by name, paged as the query asks; the
// geocoder gives a position the address of the nearest place.
package com.amap.api.services.core;

public class LatLonPoint {
    private final double latitude;
    private final double longitude;

    public LatLonPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
