// Stand-in for the AMap search SDK 2.x (com.amap.api.services), whose API the app uses; Maven Central
// serves only 6.5.0 and later, which dropped PoiItemDetail and changed the listeners. AMap's search
// server can't be had: this one searches the few places it holds (PoiSearch.PLACES: name, address,
// position), nearby ones by distance from the bound's centre or by name, paged as the query asks; the
// geocoder gives a position the address of the nearest place.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PoiSearch {
    /** The places this search holds: on and around the campus of the device's position. */
    public static final List<PoiItem> PLACES = Arrays.asList(
            new PoiItem(new LatLonPoint(32.0560, 118.7890), "体育馆", "江苏省南京市玄武区四牌楼2号体育馆"),
            new PoiItem(new LatLonPoint(32.0580, 118.7865), "图书馆", "江苏省南京市玄武区四牌楼2号图书馆"),
            new PoiItem(new LatLonPoint(32.0566, 118.7852), "第一食堂", "江苏省南京市玄武区四牌楼2号第一食堂"),
            new PoiItem(new LatLonPoint(32.0591, 118.7884), "校医院", "江苏省南京市玄武区四牌楼2号校医院"),
            new PoiItem(new LatLonPoint(32.0551, 118.7873), "学校南门", "江苏省南京市玄武区四牌楼2号"),
            new PoiItem(new LatLonPoint(32.0626, 118.7901), "游泳馆", "江苏省南京市玄武区成贤街120号"));

    /** The distance in metres between two positions (close enough for a town). */
    public static double distance(LatLonPoint a, LatLonPoint b) {
        // An equirectangular approximation on a sphere of radius 6371000 m. From 学校南门 (32.0551,
        // 118.7873) to 体育馆 (32.0560, 118.7890), it gives about 100 m north and 160 m east, so
        // about 189 m.
        double x = Math.toRadians(b.getLongitude() - a.getLongitude()) * Math.cos(Math.toRadians((a.getLatitude() + b.getLatitude()) / 2));
        double y = Math.toRadians(b.getLatitude() - a.getLatitude());
        return Math.sqrt(x * x + y * y) * 6371000;
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
    }

    public static class Query {
        private final String query;
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum;
        private boolean limitDiscount;
        private boolean limitGroupbuy;

        /**
         * The category and city are stored but never read here, and limitDiscount and
         * limitGroupbuy are ignored too; AMap narrows its search by them.
         */
        public Query(String query, String category, String city) {
            this.query = query;
            this.category = category;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public void setLimitDiscount(boolean limitDiscount) {
            this.limitDiscount = limitDiscount;
        }

        public void setLimitGroupbuy(boolean limitGroupbuy) {
            this.limitGroupbuy = limitGroupbuy;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radiusInMeters;
        private final boolean isDistanceSort;

        public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
            this.center = center;
            this.radiusInMeters = radiusInMeters;
            this.isDistanceSort = isDistanceSort;
        }
    }

    private final Query query;
    private OnPoiSearchListener listener;
    private SearchBound bound;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    /** The places whose name has the query's words (within the bound, nearest first when it sorts), the query's page of them. */
    public void searchPOIAsyn() {
        final ArrayList<PoiItem> found = new ArrayList<PoiItem>();
        for (PoiItem place : PLACES) {
            // The whole query string must occur in the name as written, so an empty query matches
            // every held place.
            if (place.getTitle().contains(query.query)
                    && (bound == null || distance(place.getLatLonPoint(), bound.center) <= bound.radiusInMeters)) {
                found.add(place);
            }
        }
        if (bound != null && bound.isDistanceSort) {
            Collections.sort(found, (a, b) -> Double.compare(distance(a.getLatLonPoint(), bound.center), distance(b.getLatLonPoint(), bound.center)));
        }
        int from = Math.min(found.size(), query.pageNum * query.pageSize);
        final ArrayList<PoiItem> page = new ArrayList<PoiItem>(found.subList(from, Math.min(found.size(), from + query.pageSize)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPoiSearched(new PoiResult(query, page), 0);
                }
            }
        });
    }
}
