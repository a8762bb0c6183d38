/*
 * Lists app categories, each as a header above a four-column grid of its apps drawn by
 * AppShtvuInnerAdapter. Row 0 shows a separate first-title view in place of the normal title. The
 * last row gets a blank filler view whose height is the screen height minus fixed spacing and that
 * category's grid height. Taps on a grid tile come back through the inner adapter's callback,
 * where the auth and login rules choose between WebAppActivity and openCollectApp. openCollectApp
 * and getDataFromNet fetch details for test versions and open the app, sharing state through the
 * appId and testapp fields.
 */
package com.minonix.iportal.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.DeviceInfo;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.RecyclerViewDivider;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AppShtvuAdapter extends RecyclerView.Adapter<AppShtvuAdapter.AppHolder> {
    private List<AppCategory> appCategoryData;

    /**
     * Handed to each inner adapter when a row is bound; stays null until setCollectApps is called.
     */
    private List<CacheApp> collectApps;

    protected SudyActivity context;

    /**
     * Holds the app filled from the latest successful detail reply and keeps that value between
     * replies.
     */
    private CacheApp testapp;

    private Dao<CacheApp, Long> cappDao = null;
    /**
     * Id parsed from the most recent test-version JSON, overwritten on every tap that has one.
     */
    private long appId;

    public String TAG = this.toString();

    /**
     * Grid height in pixels of the last category, written each time the last row is bound.
     */
    private int height;
    private DBHelper dbHelper = null;

    /**
     * Fetches the DBHelper on first use and reuses it afterwards.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            //获得dbHelper
            dbHelper = DBHelper.getInstance(context);
        }
        return dbHelper;
    }

    public AppShtvuAdapter(SudyActivity context, List<AppCategory> data) {
        this.context = context;
        this.appCategoryData = data;
    }

    /**
     * Affects only rows bound after this call, since the list is passed to each inner adapter at
     * bind time.
     */
    public void setCollectApps(List<CacheApp> collectApps) {
        this.collectApps = collectApps;
    }

    @Override
    public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.app_recycler_item, parent, false);
        return new AppHolder(v);
    }

    @Override
    public void onBindViewHolder(final AppHolder holder, int position) {
        final AppCategory appCategory = appCategoryData.get(position);
        final List<CacheApp> childrenApps = appCategory.getChildrenApps();

        // Row 0 shows the first-title view; every other row shows the normal title.
        if (position == 0) {
            holder.titleTv.setVisibility(View.GONE);
            holder.firstTitleTv.setVisibility(View.VISIBLE);
        } else {
            holder.titleTv.setVisibility(View.VISIBLE);
            holder.firstTitleTv.setVisibility(View.GONE);
        }
        // The name is set even on row 0, where titleTv is hidden.
        holder.titleTv.setText(appCategory.getName());
        // A new inner adapter and click callback are created on every bind, so a recycled row
        // always shows the grid of its current category.
        final AppShtvuInnerAdapter adapter = new AppShtvuInnerAdapter(childrenApps, context, collectApps);
        holder.recyclerView.setAdapter(adapter);
        // An empty category shows the no-data image in place of the grid.
        if (childrenApps.size() == 0) {
            holder.noDataIv.setVisibility(View.VISIBLE);
            holder.recyclerView.setVisibility(View.GONE);
        } else {
            holder.recyclerView.setVisibility(View.VISIBLE);
            holder.noDataIv.setVisibility(View.GONE);
        }

        // Only the last category gets the filler view, so the list can scroll that category to the
        // top of the screen.
        if (position == appCategoryData.size() - 1) {
            holder.whiteView.setVisibility(View.VISIBLE);
            // When a navigation bar is detected, its height is added to the stored screen height
            // before the fixed spacing is subtracted.
            int height = checkDeviceHasNavigationBar(context) ? DeviceInfo.screenHeight + getVirtualNavigationBarHeight() : DeviceInfo.screenHeight;
            // Subtracts five fixed amounts totalling 25 + 50 + 50 + 45 + 45 = 215 dp.
            int adjustHeight = height - UICommonUtil.dp2px(context, 25) - UICommonUtil.dp2px(context, 50)
                    - UICommonUtil.dp2px(context, 50) - UICommonUtil.dp2px(context, 45) - UICommonUtil.dp2px(context, 45);
            // Rounds up to whole rows of four: 9 apps give (9 + 3) / 4 = 3 rows, 8 give 2, and 0
            // give 0.
            int line = (childrenApps.size() + 3) / 4;
            // Each grid row counts 50 dp of tile plus 10 dp of divider, so 3 rows count 180 dp.
            AppShtvuAdapter.this.height = line *
                    UICommonUtil.dp2px(context, 50) + line * UICommonUtil.dp2px(context, 10);
            // Example: with 9 apps, the filler is the screen height minus 215 dp minus 180 dp.
            adjustHeight -= this.height;
            ViewGroup.LayoutParams params = holder.whiteView.getLayoutParams();
            params.height = adjustHeight;
            holder.whiteView.setLayoutParams(params);
        } else {
            holder.whiteView.setVisibility(View.GONE);
        }

        adapter.setOnItemClickCallBack(new AppShtvuInnerAdapter.OnItemClickCallBack() {
            @Override
            public void onItemClickCallBsck(int position) {
                // This position is the tile's index inside the inner grid, not the category row's
                // position.
                final CacheApp app = childrenApps.get(position);
                // Auth types 2, 3 and 5 open without checking for a signed-in user; every other
                // type needs a current user first.
                if (app.getAuthType() == 2
                        || app.getAuthType() == 5
                        || app.getAuthType() == 3) {
                    // URL and local-HTML apps open in WebAppActivity with the CacheApp passed as
                    // the "app" extra; all other types go through openCollectApp.
                    if (app.getType() == MicroApp.AppType_URL
                            || app.getType() == MicroApp.AppType_LocalHtml) {
                        Intent intent = new Intent(context, WebAppActivity.class);
                        intent.putExtra("app", app);
                        context.startActivity(intent);
                    } else {
                        openCollectApp(app);
                    }
                } else {
                    // With no current user the login screen starts and the return skips opening.
                    if (SeuMobileUtil.getCurrentUser() == null){
                        SeuMobileUtil.startLoginActivity(context);
                        return;
                    }
                    if (app.getType() == MicroApp.AppType_URL
                            || app.getType() == MicroApp.AppType_LocalHtml) {
                        Intent intent = new Intent(context, WebAppActivity.class);
                        intent.putExtra("app", app);
                        context.startActivity(intent);
                    } else {
                        openCollectApp(app);
                    }
                }

            }
        });


    }

    @Override
    public int getItemCount() {
        // A null category list counts as zero rows.
        return appCategoryData == null ? 0 : appCategoryData.size();
    }


    class AppHolder extends RecyclerView.ViewHolder {
        private final TextView titleTv;
        private final RecyclerView recyclerView;
        private final ImageView noDataIv;
        private final View whiteView;
        private final TextView firstTitleTv;

        public AppHolder(View itemView) {
            super(itemView);
            titleTv = (TextView) itemView.findViewById(R.id.title);
            firstTitleTv = (TextView) itemView.findViewById(R.id.title_first);
            whiteView = itemView.findViewById(R.id.whiteView);
            noDataIv = (ImageView) itemView.findViewById(R.id.no_data);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.app_inner_recyclerview);
            // Four columns match the four tiles per row assumed in the filler height.
            recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
            // The 10 dp white divider is the same 10 dp per row that is counted in the filler
            // height.
            recyclerView.addItemDecoration(new RecyclerViewDivider()
                    .setDividerColor(Color.WHITE).setDividerWith(UICommonUtil.dp2px(context, 10)));

        }
    }

    private void openCollectApp(CacheApp app) {
        if (app == null) {
            return;
        }
        try {
            // A test-version JSON with an "id" triggers a detail fetch before opening; without one
            // the app opens directly, as it does for a null or empty value. A malformed value is only logged.
            JSONObject data = new JSONObject(TextUtils.isEmpty(app.getTestVersion()) ? "{}" : app.getTestVersion());
            if (data.has("id")) {
                // The id is read as a string and then parsed, so a non-numeric id throws
                // NumberFormatException, which the catch below logs.
                appId = Long.parseLong(data.getString("id"));
                getDataFromNet();
            } else {
                // 非测试应用
                AppCollectUtil.getInstance(context).open(app);
                // Rebinds every category row after the app opens.
                notifyDataSetChanged();
            }
        } catch (Exception e) {
                /*
                 * 解析错误, 应用信息可能有问题
				 */
            e.printStackTrace();
            SeuLogUtil.error(e);

        }
    }

    /**
     * Posts appId to the app-details endpoint; the reply arrives later through the handler below.
     */
    private void getDataFromNet() {
        RequestParams apiParams = new RequestParams();
        // Keeps a copy of appId so the reply looks up the id that was sent, even if another tap
        // changes the field first.
        final long requestedId = appId;
        apiParams.put("id", appId);
        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, apiParams, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // A result of "1" means success, and any other value logs the reply's
                        // reason; a missing key throws JSONException, which is logged below.
                        if (response.getString("result").equals("1")) {
                            JSONObject app = response.getJSONObject("data");
                            try {
                                dbHelper = getHelper();
                                cappDao = dbHelper.getCacheAppDao();
                                // Looks up the cached record by the requested id; when no record
                                // exists, a new CacheApp is created below.
                                testapp = cappDao.queryForId(requestedId);
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            if (testapp == null) {
                                testapp = new CacheApp();
                            }
                            // 设置应用信息
                            JSONObjectUtil.setApp(app, testapp);
                            AppCollectUtil.getInstance(context).open(testapp);
                            notifyDataSetChanged();
                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                // The base handler's onSuccess runs for every reply, including null replies and
                // rejected results.
                super.onSuccess(statusCode, headers, response);
            }


            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * 判断设备是否有虚拟导航栏
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        // Starts from the framework boolean config_showNavigationBar, and stays false when that
        // resource does not exist.
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        // SystemProperties.get is reached by reflection: a qemu.hw.mainkeys value of "1" forces
        // false, "0" forces true, and any other value keeps the resource result.
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;

    }

    /**
     * Returns the framework's navigation_bar_height dimension in pixels.
     */
    private int getVirtualNavigationBarHeight() {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the name is not found, and getDimensionPixelSize then
        // throws Resources.NotFoundException.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int height = resources.getDimensionPixelSize(resourceId);
        return height;
    }
}
