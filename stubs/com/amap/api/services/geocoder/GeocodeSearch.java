// Stand-in for the AMap search SDK 2.x (com.amap.api.services), whose API the app uses; Maven Central
// serves only 6.5.0 and later, which dropped PoiItemDetail and changed the listeners. AMap search is a
// service not rebuilt here: every search answers error code 27 (network), with no result.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GeocodeSearch {
    /** The code the old SDK gives for a network failure. */
    public static final int CODE_NETWORK_ERROR = 27;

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

    public void getFromLocationAsyn(RegeocodeQuery query) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(null, CODE_NETWORK_ERROR);
                }
            }
        });
    }
}
