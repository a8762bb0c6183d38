// Stand-in for the AMap search SDK 2.x (com.amap.api.services), whose API the app uses; Maven Central
// serves only 6.5.0 and later, which dropped PoiItemDetail and changed the listeners. AMap search is a
// service not rebuilt here: every search answers error code 27 (network), with no result.
package com.amap.api.services.core;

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
