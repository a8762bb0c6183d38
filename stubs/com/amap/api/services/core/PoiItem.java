// Stand-in for the AMap search SDK 2.x (com.amap.api.services), whose API the app uses; Maven Central
// serves only 6.5.0 and later, which dropped PoiItemDetail and changed the listeners. AMap's search
// server can't be had: this one searches the few places it holds (PoiSearch.PLACES: name, address,
// position), nearby ones by distance from the bound's centre or by name, paged as the query asks; the
// geocoder gives a position the address of the nearest place.
package com.amap.api.services.core;

/**
 * There is no POI id, distance or type here, unlike AMap's PoiItem, which also carries them.
 */
public class PoiItem {
    private final LatLonPoint point;
    private final String title;
    private final String snippet;

    public PoiItem(LatLonPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
