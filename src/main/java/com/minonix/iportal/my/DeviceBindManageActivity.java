/*
 * Shows the current user's bound devices in a list that is filled by one network query when the
 * screen is created. onCreate connects a RecyclerView to a DevicesManageAdapter that holds the
 * same deviceList instance. The query callback therefore only appends to that list and tells the
 * adapter to redraw, while the adapter removes entries itself when a device is taken offline.
 * setRootView and initWidght override the base activity to set the layout and the title bar.
 */
package com.minonix.iportal.my;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.yanzhenjie.recyclerview.swipe.widget.DefaultItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 〈设备绑定管理〉
 */
public class DeviceBindManageActivity extends SudyActivity {

    private RecyclerView mDeviceRecycler;
    /**
     * Shared by reference with the adapter, and both this activity's callback and the adapter
     * change it, so it must not be swapped for a new list once the adapter is built.
     */
    private List<UserDevice> deviceList = new ArrayList<>();
    private DevicesManageAdapter adapter;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_device_bind);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("设备绑定管理");
        setTitleBack(true, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceRecycler =  findViewById(R.id.device_recycler);
        mDeviceRecycler.setLayoutManager(new LinearLayoutManager(this));
        mDeviceRecycler.addItemDecoration(new DefaultItemDecoration(Color.LTGRAY));
        adapter = new DevicesManageAdapter(deviceList, this);
        mDeviceRecycler.setAdapter(adapter);
        // Runs after the adapter is attached, so devices the callback appends have a view to
        // appear in.
        getDataFromNet();
    }

    private void getDataFromNet() {
        RequestParams params = new RequestParams();
        // Identifies the user to the query by the MD5 form of the serial number that SeuMobileUtil
        // returns.
        params.put("serialNo", SeuMobileUtil.getUserSerialNoMd5(getApplicationContext()));
        SeuHttpClient.getClient().post(Urls.QueryUserDevice_URL, params,
                new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode,
                                          Header[] headers, JSONObject response) {
                        try {
                            if (response != null) {
                                // A result of "1" means success. Any other value only logs the
                                // server's reason, and the list stays empty. A missing key throws
                                // JSONException, which is logged and keeps any devices already
                                // added.
                                if (response.getString("result").equals("1")) {
                                    JSONArray data = response.getJSONArray("data");
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject deviceObj = data.getJSONObject(i);
                                        // Only entries whose valid flag is "1" are shown. An empty
                                        // name or deviceName becomes 未知, so a row never shows
                                        // blank text.
                                        if (deviceObj.getString("valid").equals("1")) {
                                            UserDevice device = new UserDevice();
                                            // The id arrives as a string and is parsed to long. A
                                            // non-numeric value throws NumberFormatException,
                                            // which is outside the JSONException catch.
                                            device.setId(Long.parseLong(deviceObj.getString("id")));
                                            device.setName(deviceObj.getString("name").equals("") ? "未知" : deviceObj.getString("name"));
                                            device.setDeviceName(deviceObj.getString("deviceName").equals("") ? "未知" : deviceObj.getString("deviceName"));
                                            device.setLastLoginTime(deviceObj.getLong("lastLoginTime"));
                                            // Marks the device this app runs on, and the adapter
                                            // hides the offline button for that row.
                                            device.setCurrent(deviceObj.getString("current").equals("1"));
                                            deviceList.add(device);
                                            // The adapter is refreshed after each device is added,
                                            // not once after the loop.
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                } else {
                                    SeuLogUtil.error(TAG, response.getString("reason"));
                                }
                            }
                        } catch (JSONException e) {
                            SeuLogUtil.error(e);
                        }
                        // The base handler's onSuccess runs after parsing, also when parsing threw
                        // JSONException.
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }
                });
    }
}
