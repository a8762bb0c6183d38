// Stand-in for the AMap search SDK 2.x (com.amap.api.services), whose API the app uses; Maven Central
// serves only 6.5.0 and later, which dropped PoiItemDetail and changed the listeners. AMap's search
// server can't be had: this one searches the few places it holds (PoiSearch.PLACES: name, address,
// position), nearby ones by distance from the bound's centre or by name, paged as the query asks; the
// geocoder gives a position the address of the nearest place.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    private final LatLonPoint point;
    /**
     * The radius and latLonType fields are stored but never read: this reverse geocoding ignores
     * them.
     */
    private final float radius;
    private final String latLonType;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
        this.latLonType = latLonType;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
