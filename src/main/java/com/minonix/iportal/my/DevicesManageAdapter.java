/*
 * Binds UserDevice entries to rows that show the device label, the last login time and the model,
 * and lets the user take any device other than the current one offline. The list is the caller's
 * own instance, so removals made here are visible to its owner. Tapping a row's operation button
 * posts a delete request. On success, the item at the tapped position is removed and the whole
 * list is redrawn. The isClicking flag blocks taps on every row until that request reports
 * success, a server error, malformed JSON or a transport failure.
 */
package com.minonix.iportal.my;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DevicesManageAdapter extends RecyclerView.Adapter<DevicesManageAdapter.DeviceHolder> {
    /**
     * One flag is shared by all rows, so while any request is pending, taps on every row are
     * ignored.
     */
    private boolean isClicking = false;//避免重复点击当前操作产生的后果

    private List<UserDevice> data;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Uses this adapter's Object.toString(), the class name plus a hash, as the log tag.
     */
    private String TAG = toString();

    public DevicesManageAdapter(List<UserDevice> data, Context context) {
        this.data = data;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceHolder(inflater.inflate(R.layout.item_user_device_manage, parent, false));
    }

    @Override
    public void onBindViewHolder(DeviceHolder holder, int position) {
        final UserDevice device = data.get(position);
        holder.mDeviceName.setText(device.getName());
        // The intro line joins the formatted last login time and the model name with three spaces.
        holder.mDeviceIntro.setText(DateUtil.getDateStr3(device.getLastLoginTime())
                + "   " + device.getDeviceName());
        // Rows are recycled, so both branches set visibility and a listener. The current device
        // gets a do-nothing listener, which replaces any delete listener left on a reused row.
        if (device.isCurrent()) {
            holder.mDeviceState.setVisibility(View.VISIBLE);
            holder.mDeviceOp.setVisibility(View.GONE);
            holder.mDeviceOp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        } else {
            holder.mDeviceState.setVisibility(View.GONE);
            holder.mDeviceOp.setVisibility(View.VISIBLE);
            holder.mDeviceOp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isClicking) {
                        return;
                    }
                    isClicking = true;
                    // downDevice later removes the position captured at bind time. For example,
                    // tapping row 2 removes index 2 when the response arrives.
                    downDevice(device.getId(), position);
                }
            });
        }
    }

    /**
     * 下线用户设备
     */
    private void downDevice(long deviceId, final int position) {
        RequestParams params = new RequestParams();
        params.put("deviceId", deviceId);
        // Sends the logged-in user's device value as serialNo, or an empty string when no user is
        // logged in.
        params.put("serialNo", SeuMobileUtil.getCurrentUser() != null ? SeuMobileUtil.getCurrentUser().getDevice() : "");
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.DeleteUserDevice_URL, params,
                new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // Clearing the flag here lets the user tap again after a transport
                        // failure.
                        isClicking = false;
                    }

                    @Override
                    public void onSuccess(int statusCode,
                                          Header[] headers, JSONObject response) {
                        try {
                            if (response != null) {
                                if (response.getString("result").equals("1")) {
                                    // Guards against a stale position. If the list has shrunk
                                    // since binding, nothing is removed, but the list is still
                                    // redrawn.
                                    if (position < data.size()) {
                                        data.remove(position);
                                    }
                                    notifyDataSetChanged();
                                    isClicking = false;
                                } else {
                                    isClicking = false;
                                    SeuLogUtil.error(TAG, response.getString("reason"));
                                }
                            }
                        } catch (JSONException e) {
                            isClicking = false;
                            SeuLogUtil.error(e);
                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }
                });

    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return data == null ? 0 : data.size();
    }

    /**
     * Holds the four text views of one row, looked up once when the row is inflated.
     */
    class DeviceHolder extends RecyclerView.ViewHolder {

        private final TextView mDeviceName;
        private final TextView mDeviceIntro;
        private final TextView mDeviceOp;
        private final TextView mDeviceState;

        public DeviceHolder(View itemView) {
            super(itemView);
            mDeviceName = itemView.findViewById(R.id.item_user_device_name);
            mDeviceIntro = itemView.findViewById(R.id.item_user_device_intro);
            mDeviceOp = itemView.findViewById(R.id.item_user_device_op);
            mDeviceState = itemView.findViewById(R.id.item_user_device_state);
        }
    }
}
