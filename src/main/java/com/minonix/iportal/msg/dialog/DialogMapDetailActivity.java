/*
 * Shows a location shared in a chat. It loads the Chat stored under the chatId extra, shows its
 * position's name and address, centres the map on that point at a fixed zoom and puts a centred
 * marker there. The MapView gets onCreate before init reads its AMap, and each later lifecycle
 * callback is passed on to it.
 */
package com.minonix.iportal.msg.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.util.SeuLogUtil;

import java.sql.SQLException;

/**
 * @Description: 消息的地图详细
 */
public class DialogMapDetailActivity extends SudyActivity {
    private MapView mapView;
    private AMap aMap;

    private TextView nameView;
    private TextView addrView;
    /**
     * Zoom level given to newLatLngZoom when the camera is first placed; larger values zoom in
     * further.
     */
    private float scale = 16.5f;
    /**
     * Starts as an empty position, so the text fields and the marker still get values when no Chat
     * is found or the query throws; it is replaced only after a successful lookup.
     */
    private ChatPosition currentPoi = new ChatPosition();
    private String chatId;
    private ImageView backImg;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs, so the value is already in place while the base class's
        // onCreate executes.
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_map_detail);
        mapView = findViewById(R.id.dialog_map_view);
        nameView = findViewById(R.id.dialog_map_name);//地址简单描述
        addrView = findViewById(R.id.dialog_map_address);//地址详细描述

        backImg = findViewById(R.id.title_back);
        title = findViewById(R.id.title_name);
        backImg.setOnClickListener(backListener);
        backImg.setVisibility(View.VISIBLE);
        title.setText("查看位置");

        // Must come before init, because init reads the AMap from this view straight after.
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        init();

        //从数据库中取地址的显示
        chatId = getIntent().getExtras().getString("chatId");
        try {
            // ORMLite's queryForId returns null for an unknown id, and in that case the empty
            // default position stays.
            Chat chat = DBHelper.getInstance(this).getChatDao().queryForId(chatId);
            if (chat != null)
                currentPoi = chat.getChatPosition();
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        nameView.setText(currentPoi.getName());//地址简单描述
        addrView.setText(currentPoi.getAddress());//地址详细描述

        //地图上地点显示
        LatLng latlng = new LatLng(currentPoi.getY(), currentPoi.getX());
        aMap.moveCamera(CameraUpdateFactory
                .newLatLngZoom(latlng, scale));// 设置变化级别

        // An anchor of (0.5, 0.5) puts the icon's centre, not its bottom edge, on the point.
        aMap.addMarker(new MarkerOptions().position(latlng).anchor(
                0.5f, 0.5f).icon(
                BitmapDescriptorFactory
                        .fromResource(R.drawable.map_center)));// 设置图标样式
    }

    /**
     * 初始化AMap对象
     */
    private void init() {
        // The map is fetched only once, so repeated calls keep the first AMap.
        if (aMap == null) {
            aMap = mapView.getMap();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lifecycle calls are passed on so the map view resumes, pauses, saves and releases its
        // own state in step with the activity.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };
}
