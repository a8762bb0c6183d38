/*
 * Lets the user pick a map location and returns it to the caller, together with the path of a map
 * screenshot. onCreate wires up the AMap view. The first location fix, each finished camera move
 * not caused by a row tap, and a search result all feed the shared point lp, which drives an async
 * POI search (onPoiSearched) and an async reverse geocode (onRegeocodeSearched). Both callbacks
 * rebuild the shared pois list shown by PoiAdapter, where index 0 may hold a header row for the
 * point itself, and both update currentPoi, the position that is sent. The send button sets the
 * result intent, then requests a screenshot; onMapScreenShot writes the JPEG and finishes the
 * activity.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.RandomUtils;

/**
 * Implements the listener interfaces itself, so location, POI, geocode and screenshot callbacks
 * all arrive on this instance and share its fields; run() is the location timeout posted in
 * onCreate.
 */
public class DialogMapActivity extends SudyActivity implements
        AMapLocationListener, Runnable, LocationSource, GeocodeSearch.OnGeocodeSearchListener, PoiSearch.OnPoiSearchListener, AMap.OnMapScreenShotListener {

    private TextView title;
    private ImageView backImg;
    private TextView right_textView;

    private MapView mapView;
    private ListView listView;
    private ImageView upView;
    private ImageView centerView;

    private PoiAdapter adapter;

    private AMap aMap;
    /**
     * Last fix from onLocationChanged; stays null until one arrives, which run() uses to detect a
     * timeout and activate() uses to skip moving the camera.
     */
    private AMapLocation aMapLocation;
    /**
     * City code taken from the latest fix's extras and passed to the search screen; null until a
     * fix with extras arrives.
     */
    private String currentCode;
    /**
     * Random id set on each send press; it names the screenshot file and is returned to the
     * caller.
     */
    private String chatId;//聊天图片
    //获取地址,以及定位的对象
    private GeocodeSearch geocoderSearch;
    private PoiSearch poiSearch;
    /**
     * Latest POI query; onPoiSearched compares results against it so that answers to older queries
     * are ignored.
     */
    private PoiSearch.Query query;


    /**
     * Checked in onCreate; any missing ones are requested together with request code 1000.
     */
    private String[] LOCATION_PERMISSIONS = new String[]{
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * 高德定位管理器
     */
    private LocationManagerProxy aMapLocManager = null;
    private Handler handler = new Handler();
    /**
     * Only the first fix recentres the map, adds the marker, searches and fills the header row;
     * later fixes update only aMapLocation and currentCode.
     */
    private boolean isFirstLocation = true;
    private LinearLayout searchLayout;
    /**
     * True for 1100 ms after a row tap; it blocks further taps and the camera-finish search, so
     * the list the user is choosing from isn't replaced by a search for the animation's target.
     */
    private boolean isClicking = false;

    /**
     * 搜索设置
     */
    private String deepType = "";// poi搜索类型
    /**
     * Always reset to 0 by doSearchQuery; no other page is requested.
     */
    private int currentPage = 0;// 当前页面，从0开始计数
    /**
     * Search and geocode centre; this default is used only until the first fix or camera move
     * replaces it.
     */
    private LatLonPoint lp = new LatLonPoint(39.908127, 116.375257);//中心点
    /**
     * Zoom level for every camera move here, also stored into currentPoi.
     */
    private float scale = 16.5f;
    /**
     * The position the send button returns. It starts at (0,0) and is overwritten by the first
     * fix, each reverse geocode, each row tap and each search result.
     */
    private ChatPosition currentPoi = new ChatPosition();
    /**
     * Backing list of the adapter. When present, a header row for the map centre sits at index 0;
     * rows built from POI results never set a type, and the code treats a type-0 first row as an
     * ordinary POI row.
     */
    private List<ChatPosition> pois = new ArrayList<ChatPosition>();
    /**
     * Runs reset to clear isClicking.
     */
    private Handler resetHandler = new Handler();

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_map);
        checkPermissions();
        backImg = (ImageView) findViewById(R.id.title_back);
        title = (TextView) findViewById(R.id.title_name);
        mapView = (MapView) findViewById(R.id.map);
        listView = (ListView) findViewById(R.id.list);
        upView = (ImageView) findViewById(R.id.up);
        centerView = (ImageView) findViewById(R.id.map_center);
        searchLayout = (LinearLayout) findViewById(R.id.search_layout);
        // Opens the search screen with request code 5022; its result is handled in
        // onActivityResult.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DialogMapActivity.this, DialogMapSearchActivity.class);
                intent.putExtra("currentCode", currentCode);
                startActivityForResult(intent, 5022);
            }
        });
        // Must run before init() calls getMap, so the map view is created with the saved state.
        mapView.onCreate(savedInstanceState);

        currentPoi.setScale(scale);
        currentPoi.setX(0);
        currentPoi.setY(0);

        backImg.setOnClickListener(backListener);
        title.setText("选择位置");

        right_textView = (TextView) findViewById(R.id.title_rightTv);
        right_textView.setText("发送");
        right_textView.setOnClickListener(rightListener);

        // init must come before the uiSettings and listener calls below, which dereference aMap.
        init();
        startLocation();
        // After 12 s, run() stops locating if no fix has arrived yet.
        handler.postDelayed(this, 12000);
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setZoomControlsEnabled(false);
        aMap.setMyLocationEnabled(true); // 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位
        aMap.setLocationSource(this);

        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Camera moves caused by a row tap are ignored; otherwise the finished camera
                // target becomes lp and both a POI search and a reverse geocode are started for
                // it.
                if (isClicking) return;
                lp = new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude);
                doSearchQuery();
                getAddress(lp);

            }
        });


        adapter = new PoiAdapter(this, pois);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (isClicking) return;
                ChatPosition p = pois.get(i);
                // Tapping the row that is already selected does nothing.
                if (p.isSelect()) return;
                isClicking = true;
                for (ChatPosition cp : pois) {
                    cp.setSelect(false);
                }
                p.setSelect(true);
                LatLng latlon = new LatLng(p.getY(), p.getX());
                // Row X is longitude and Y is latitude, so LatLng takes Y first.
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlon, scale), 1000, null);
                resetHandler.removeCallbacks(reset);
                // The 1100 ms delay outlasts the 1000 ms animation, so onCameraChangeFinish for
                // this move still sees isClicking as true. Any pending reset is removed first.
                resetHandler.postDelayed(reset, 1100);
                currentPoi.setX(p.getX());
                currentPoi.setY(p.getY());
                currentPoi.setName(p.getName());
                currentPoi.setAddress(p.getAddress());

                // Drops a type-1 header once another row is chosen. Example: with [header, A, B],
                // tapping B (i = 2) gives [A, B] with B selected. A type-2 header, built after a
                // search result, is kept.
                if (i > 0 && pois.get(0).getType() == 1) {
                    pois.remove(0);
                }
                adapter.notifyDataSetChanged();
            }
        });

        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);


        // 短按地图时收起列表
        aMap.setOnMapTouchListener(new AMap.OnMapTouchListener(){


            // Press time of the current gesture, compared on release.
            private long downTime = 0;
            private long upTime = 0;

            @Override
            public void onTouch(MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    downTime = System.currentTimeMillis();
                } else if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                    upTime = System.currentTimeMillis();
                    // A press shorter than 200 ms counts as a tap: the list hides and the up arrow
                    // appears to bring it back. Longer presses, such as drags, leave the list as
                    // it is.
                    if(upTime - downTime< 200){
                        listView.setVisibility(View.GONE);
                        upView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        upView.setVisibility(View.GONE);
        upView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        });


    }

    /**
     * Collects the permissions not yet granted and requests only those; when all are granted,
     * nothing is requested.
     */
    private void checkPermissions () {
        // Define an array indicating ungrated permissions
        List<String> permissionsList = new ArrayList<String>();

        for (int i = 0; i < LOCATION_PERMISSIONS.length; i ++) {
            if (ContextCompat.checkSelfPermission(this, LOCATION_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(LOCATION_PERMISSIONS[i]);
            }
        }

        // Request permissions
        if (permissionsList.size() > 0){
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Only the first result is checked, and the request code isn't; an empty array, as when
        // the request is interrupted, counts as a refusal.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            ToastUtil.show("请求权限失败，您可能无法正常使用发送位置功能，如有需要请手动设置该权限。");
        } else {
            // startLocation does nothing if a manager already exists, so a second call here
            // doesn't request updates twice.
            startLocation();
        }
    }




    /**
     * 初始化AMap对象
     */
    private void init() {
        // getMap is called only once; later calls reuse the same AMap.
        if (aMap == null) {
            aMap = mapView.getMap();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Stopping nulls the manager, so a later startLocation can create a new one.
        stopLocation();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {

        // Null fixes are ignored.
        if (amapLocation != null) {
            aMapLocation = amapLocation;
            Double geoLat = amapLocation.getLatitude();
            Double geoLng = amapLocation.getLongitude();
            String cityCode = "";
            String desc = "";
            Bundle locBundle = amapLocation.getExtras();
            if (locBundle != null) {
                // The values stay empty if the fix has no extras, but getString returns null when
                // a key is absent, which the desc check below handles.
                cityCode = locBundle.getString("citycode");
                desc = locBundle.getString("desc");
            }
            String str = ("定位成功:(" + geoLng + "," + geoLat + ")"
                    + "\n精    度    :" + amapLocation.getAccuracy() + "米"
                    + "\n定位方式:" + amapLocation.getProvider() + "\n城市编码:"
                    + cityCode + "\n位置描述:" + desc);
            currentCode = cityCode;


            Log.e("onLocationChanged", str);
            if (isFirstLocation) {
                isFirstLocation = false;
                LatLng latlon = new LatLng(amapLocation.getLatitude(),
                        amapLocation.getLongitude());
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlon, scale));
                aMap.addMarker(new MarkerOptions().position(latlon).anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker)));
                lp = new LatLonPoint(amapLocation.getLatitude(), amapLocation.getLongitude());
                doSearchQuery();
                // Without a description, no header row is built from this first fix.
                if (desc != null) {
                    String poiName = "位置分享";
                    int type = 1;
                    // After a search result, the header keeps the searched name and gets type 0
                    // instead of the generic 1.
                    if (fromSearch) {
                        poiName = currentPoi.getName();
                        type = 0;
                    }
                    currentPoi.setX(lp.getLongitude());
                    currentPoi.setY(lp.getLatitude());
                    currentPoi.setName(poiName);
                    currentPoi.setAddress(desc);
                    currentPoi.setType(type);
                    // Header placement, repeated in onRegeocodeSearched: a type-0 first row is an
                    // ordinary POI, so a new header is inserted before it; any other first row is
                    // a header and is overwritten in place; an empty list just gets the new
                    // header.
                    if (pois.size() > 0) {
                        if (pois.get(0).getType() == 0) {
                            ChatPosition p = new ChatPosition();
                            p.setX(lp.getLongitude());
                            p.setY(lp.getLatitude());
                            p.setName(poiName);
                            p.setAddress(desc);
                            p.setType(type);
                            p.setSelect(true);
                            pois.add(0, p);
                        } else {
                            ChatPosition p = pois.get(0);
                            p.setX(lp.getLongitude());
                            p.setY(lp.getLatitude());
                            p.setName(poiName);
                            p.setAddress(desc);
                            p.setType(type);
                            p.setSelect(true);
                        }
                    } else {
                        ChatPosition p = new ChatPosition();
                        p.setX(lp.getLongitude());
                        p.setY(lp.getLatitude());
                        p.setName(poiName);
                        p.setAddress(desc);
                        p.setType(type);
                        p.setSelect(true);
                        pois.add(0, p);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // Only recentres on the last fix; the listener argument is not kept.
        if (aMapLocation != null) {
            LatLng latlon = new LatLng(aMapLocation.getLatitude(),
                    aMapLocation.getLongitude());
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlon, scale));
        }
    }

    @Override
    public void deactivate() {
        stopLocation();
    }

    @Override
    public void run() {
        // Timeout posted from onCreate; if a fix arrived in time, location keeps running.
        if (aMapLocation == null) {
            stopLocation();// 销毁掉定位
        }
    }

    /**
     * 销毁定位
     */
    private void stopLocation() {
        if (aMapLocManager != null) {
            aMapLocManager.removeUpdates(this);
            aMapLocManager.destroy();
        }
        // Nulled in every case, so startLocation always sees the stopped state.
        aMapLocManager = null;
    }

    /**
     * 开始定位
     */
    private void startLocation() {
        if (aMapLocManager == null) {
            // Because of the null guard, repeated calls while updates are running are ignored.
            aMapLocManager = LocationManagerProxy.getInstance(this);
            // 第一个参数是定位provider，第二个参数是时间间隔（毫秒），第三个参数距离间隔单位是米，第四个参数是定位监听者
            aMapLocManager.requestLocationData("lbs", 20000, 10, this);
        }
    }
    /**
     * 开始进行poi搜索
     */
    protected void doSearchQuery() {
        // Removes any map click listener before each search.
        aMap.setOnMapClickListener(null);
        currentPage = 0;

        // Empty keyword and city, with deepType as the category; the area comes from the bound
        // below, and the query asks for 5 results on the first page only.
        query = new PoiSearch.Query("", deepType, "");
        query.setPageSize(5);// 设置每页最多返回多少条poiitem
        query.setPageNum(currentPage);// 设置查第一页
        query.setLimitDiscount(false);
        query.setLimitGroupbuy(false);
        // Without lp no search is sent, but query has already been replaced, so results from an
        // earlier search will no longer match it.
        if (lp != null) {
            poiSearch = new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.setBound(new PoiSearch.SearchBound(lp, 2000, true));// 设置搜索区域为以lp点为圆心，其周围2000米范围
            poiSearch.searchPOIAsyn();// 异步搜索
        }
    }

    /**
     * POI信息查询回调方法
     */
    @Override
    public void onPoiSearched(PoiResult result, int rcode) {
        if (rcode == 0) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                // Drops results of a superseded query, for example when the camera moved again
                // before the answer arrived.
                if (result.getQuery().equals(query)) {// 是否是同一条
                    if (result.getPois() == null || result.getPois().size() <= 0) {
                        toast("无结果");
                    } else {
                        // Keeps the header row across searches. Example: [header, A..E] with new
                        // results F..J becomes [header, F..J]; a list whose first row has type 0
                        // loses all of its rows.
                        ChatPosition selectPoi = null;
                        if (pois.size() > 0) {
                            ChatPosition p = pois.get(0);
                            if (p.getType() != 0) {
                                selectPoi = p;
                            }
                        }
                        pois.clear();
                        if (selectPoi != null) {
                            pois.add(selectPoi);
                        }
                        if (result.getPois() != null) {
                            for (PoiItem pi : result.getPois()) {
                                ChatPosition p = new ChatPosition();
                                p.setName(pi.getTitle());
                                p.setAddress(pi.getSnippet());
                                p.setX(pi.getLatLonPoint().getLongitude());
                                p.setY(pi.getLatLonPoint().getLatitude());
                                pois.add(p);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                toast("无结果");
            }
        } else if (rcode == 27) {
            toast("网络问题");
        } else if (rcode == 32) {
            toast("key问题");
        } else {
            toast("其他" + rcode);
        }
    }
    /**
     * 响应逆地理编码
     */
    private void getAddress(final LatLonPoint latLonPoint) {
        // The reverse geocode covers 200 m around the point.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
                "autonavi");// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

    /**
     * 逆地理编码回调
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        if (rCode == 0) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                // The header's address is the formatted address with 附近 appended.
                String addressName = result.getRegeocodeAddress()
                        .getFormatAddress() + "附近";
                String poiName = "位置分享";
                int type = 1;
                if (fromSearch) {
                    poiName = currentPoi.getName();
                    type = 2;
                }
                // Coordinates come from lp at callback time, not from the result, so if the camera
                // moved after the query, the header shows the newer point.
                currentPoi.setX(lp.getLongitude());
                currentPoi.setY(lp.getLatitude());
                currentPoi.setName(poiName);
                currentPoi.setAddress(addressName);
                currentPoi.setType(type);
                if (pois.size() > 0) {
                    if (pois.get(0).getType() == 0) {
                        ChatPosition p = new ChatPosition();
                        p.setX(lp.getLongitude());
                        p.setY(lp.getLatitude());
                        p.setName(poiName);
                        p.setAddress(addressName);
                        p.setType(type);
                        p.setSelect(true);
                        pois.add(0, p);
                    } else {
                        ChatPosition p = pois.get(0);
                        p.setX(lp.getLongitude());
                        p.setY(lp.getLatitude());
                        p.setName(poiName);
                        p.setAddress(addressName);
                        p.setType(type);
                        p.setSelect(true);
                    }
                } else {
                    ChatPosition p = new ChatPosition();
                    p.setX(lp.getLongitude());
                    p.setY(lp.getLatitude());
                    p.setName(poiName);
                    p.setAddress(addressName);
                    p.setType(type);
                    p.setSelect(true);
                    pois.add(0, p);
                }
                // The list is changed on the callback's thread, and only the adapter notification
                // is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                // Cleared only here, after a successful geocode; a failed geocode leaves it set
                // for the next one.
                fromSearch = false;
            } else {
                toast("无结果");
            }
        } else if (rCode == 27) {
            toast("网络问题");
        } else if (rCode == 32) {
            toast("key问题");
        } else {
            toast("其他" + rCode);
        }
    }

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int i) {

    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    /**
     * Back closes without setting a result.
     */
    View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Ends the tap lock set in the row click listener.
     */
    Runnable reset = new Runnable() {
        @Override
        public void run() {
            isClicking = false;
        }
    };

    View.OnClickListener rightListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A fresh random id on each press, used both for the file name and for the returned
            // chatId.
            chatId = RandomUtils.nextLong() + "";
            // The thumbnail is cleared before currentPoi is logged and returned.
            currentPoi.setThumb(null);
            System.out.println(Environment.getExternalStorageDirectory() + JSON.toJSONString(currentPoi));
            // Removes all overlays, so the screenshot shows only the marker added below at
            // currentPoi; the centre pin view is hidden as well.
            aMap.clear();
            centerView.setVisibility(View.GONE);
            LatLng center = new LatLng(currentPoi.getY(), currentPoi.getX());
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, scale));
            aMap.addMarker(new MarkerOptions().position(center).anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_center)));
            // The screenshot is asynchronous. The file is written in onMapScreenShot, and the
            // result below carries only the path it will be written to. The activity finishes
            // once onMapScreenShot has run.
            aMap.getMapScreenShot(DialogMapActivity.this);
            aMap.invalidate();
            Intent intent = new Intent();
            intent.putExtra("chatId", chatId);
            // The same path that onMapScreenShot writes to, built from the same chatId.
            intent.putExtra("realUrl", SettingManager.DIALOG_IMAGE_PATH + "/" + chatId + ".jpg");
            intent.putExtra("chatPosition", currentPoi);
            // The result is set before the screenshot is written; finishing is left to
            // onMapScreenShot.
            DialogMapActivity.this.setResult(RESULT_OK, intent);


        }
    };


    @Override
    public void onMapScreenShot(Bitmap bitmap) {
        // A missing screenshot still finishes the activity, with the result already set but no
        // file at the path.
        if (bitmap == null) {
            finish();
            return;
        }
        String path = SettingManager.DIALOG_IMAGE_PATH + "/" + chatId + ".jpg";
        File file = new File(path);
        // Creates the image directory on first use.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(path);
            // Written as JPEG at quality 50. Flush and close failures are only logged, and a
            // failed open skips writing; in every case finish follows.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            try {
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        finish();

    }

    /**
     * Set by a search result and read when the header row is built in onLocationChanged and
     * onRegeocodeSearched.
     */
    private boolean fromSearch = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results of the 5022 search request are handled.
        if (resultCode == RESULT_OK && requestCode == 5022) {
            fromSearch = true;
            Bundle b = data.getExtras();
            // Replaces currentPoi with the chosen search result rather than copying into it.
            currentPoi = (ChatPosition) b.get("currentPoi");
            currentPoi.setScale(scale);
            LatLng latlon = new LatLng(currentPoi.getY(), currentPoi.getX());
            // Because fromSearch is now set, the header built by the next reverse geocode keeps
            // this searched name.
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlon, scale));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
