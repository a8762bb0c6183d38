// Stand-in for the AMap search SDK 2.x (com.amap.api.services), whose API the app uses; Maven Central
// serves only 6.5.0 and later, which dropped PoiItemDetail and changed the listeners. AMap's search
// server can't be had: this one searches the few places it holds (PoiSearch.PLACES: name, address,
// position), nearby ones by distance from the bound's centre or by name, paged as the query asks; the
// geocoder gives a position the address of the nearest place.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiSearch;

public class GeocodeSearch {
    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /** The address of the place the search holds nearest to the query's position. */
    public void getFromLocationAsyn(RegeocodeQuery query) {
        // The query's radius and coordinate type are ignored, and the nearest held place is taken
        // however far away it is; AMap looks the address up on its service.
        PoiItem nearest = PoiSearch.PLACES.get(0);
        for (PoiItem place : PoiSearch.PLACES) {
            if (PoiSearch.distance(place.getLatLonPoint(), query.getPoint()) < PoiSearch.distance(nearest.getLatLonPoint(), query.getPoint())) {
                nearest = place;
            }
        }
        final RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(nearest.getSnippet()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(result, 0);
                }
            }
        });
    }
}
