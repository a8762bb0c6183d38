/*
 * Shows up to eight cached apps as icon tiles and opens the one tapped. The constructor and
 * notifyDataSizeChanged both cut the incoming list to its first eight entries. onBindViewHolder
 * fills each tile from a locally stored icon or from the icon URL. Its click handler chooses
 * between a web view, the login screen, or openCollectApp. openCollectApp reads the app's
 * test-version JSON, and when that holds an id, getDataFromNet posts the id for app details, fills
 * a cached or new CacheApp from the reply and opens it. The appId and testapp fields carry state
 * between these steps.
 */
package com.minonix.iportal.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AppRecommendAdapter extends RecyclerView.Adapter<AppRecommendAdapter.RecommendHolder> {
    /**
     * Used as the log tag when the server rejects a detail request; since it is the object's
     * toString, each adapter instance logs under its own tag.
     */
    private String TAG = this.toString();
    /**
     * Holds at most eight entries; when the caller passes more, this is a subList view over the
     * caller's list rather than a copy.
     */
    private List<CacheApp> shtvuCollectApps;
    private SudyActivity context;
    private Dao<CacheApp, Long> cappDao = null;
    /**
     * Id parsed from the most recent test-version JSON, overwritten on every tap that has one.
     */
    private long appId;
    private DisplayImageOptions options;

    /**
     * Holds the app filled from the latest successful detail reply and keeps that value between
     * replies.
     */
    private CacheApp testapp;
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

    public AppRecommendAdapter(SudyActivity context, List<CacheApp> data) {
        this.context = context;
        // Example: a list of 12 apps keeps indices 0 to 7, while a list of 8 or fewer is used as
        // is; the list must not be null because size() is called on it.
        if (data.size() > 8) {
            this.shtvuCollectApps = data.subList(0, 8);
        } else {
            shtvuCollectApps = data;
        }
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.app_icon_bg)
                .showImageOnFail(R.drawable.app_icon_bg)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    @Override
    public RecommendHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.app_item_layout, parent, false);
        return new RecommendHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecommendHolder holder, final int position) {
        final CacheApp item = shtvuCollectApps.get(position);
        // Concatenation turns the numeric origin id into the string key used to find the app's
        // local directory.
        String appId = item.getOrginAppId() + "";
        final String imgCache = SettingManager.getSettingsManager(context).getAppDirectory(appId);
        // 图片的绝对路径
        String realImgLocation = imgCache + "/res/icon/icon.png";
        File file = new File(realImgLocation);
        // A locally stored icon takes precedence over the network icon.
        if (file.exists()) {
            //读取磁盘缓存的图片
            Bitmap bm = BitmapFactory.decodeFile(realImgLocation, new BitmapFactory.Options());
            holder.appIv.setImageBitmap(bm);
        } else {
            if (item.getIconUrl() == null || item.getIconUrl().length() == 0) {
                Glide.with(context)
                    .load(R.drawable.app_icon_bg)
                    .into(holder.appIv);
            } else if (item.getIconUrl().startsWith("http://") || item.getIconUrl().startsWith("https://")) {
                Glide.with(context)
                    .load(item.getIconUrl())
                    .placeholder(R.drawable.app_icon_bg)
                    .into(holder.appIv);
            }
        }
        // The badge follows only the isTest flag here, and it is set on both branches so a
        // recycled tile never keeps the old state.
        if (item.isTest()) {
            holder.testIv.setVisibility(View.VISIBLE);
        } else {
            holder.testIv.setVisibility(View.GONE);
        }

        holder.titleTv.setText(item.getAppName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app is read again from the list at click time using the position captured
                // when the tile was bound.
                CacheApp app = shtvuCollectApps.get(position);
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
                    // With no current user the login screen starts and the return skips opening,
                    // so the app stays closed until it is tapped again.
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
        // A null list counts as zero items.
        return shtvuCollectApps == null ? 0 : shtvuCollectApps.size();
    }


    class RecommendHolder extends RecyclerView.ViewHolder {
        private ImageView appIv;
        private TextView titleTv;
        private ImageView testIv;
        private FrameLayout appLayout;
        private LinearLayout itemApp;


        public RecommendHolder(View itemView) {
            super(itemView);
            appIv = (ImageView) itemView.findViewById(R.id.item_icon_app_index);
            titleTv = (TextView) itemView.findViewById(R.id.item_title_app_index);
            testIv = (ImageView) itemView.findViewById(R.id.test_signal_index);
            appLayout = (FrameLayout) itemView.findViewById(R.id.fragme_bk);
            itemApp = (LinearLayout) itemView.findViewById(R.id.item_app);
            // When Urls.TargetType is 327, the tile row wraps its content and the title gets two
            // lines; otherwise the layout's own height and line settings stay.
            if (Urls.TargetType == 327){
                ViewGroup.LayoutParams layoutParams = itemApp.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                itemApp.setLayoutParams(layoutParams);
                titleTv.setLines(2);
            }
        }
    }

    /**
     * When the app's test-version JSON carries an "id", the details are first fetched from the
     * server before opening. Otherwise, also for a null or empty test version, the app opens
     * directly. Other parse errors are logged and the click does nothing.
     */
    private void openCollectApp(CacheApp app) {
        if (app == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject(TextUtils.isEmpty(app.getTestVersion()) ? "{}" : app.getTestVersion());
            if (data.has("id")) {
                // The id is read as a string and then parsed, so a non-numeric id throws
                // NumberFormatException, which the catch below logs.
                appId = Long.parseLong(data.getString("id"));
                getDataFromNet();

            } else {
                // 非测试应用
                AppCollectUtil.getInstance(context).open(app);
                // Rebinds every tile after the app opens.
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
        // changes the field before the reply arrives.
        final long requestedId = appId;
        apiParams.put("id", appId);
        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, apiParams,
                new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Failures only reach the base handler; nothing opens.
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response != null) {
                            try {
                                // A result of "1" means success, and any other value logs the
                                // reply's reason; a missing result, data or reason key throws
                                // JSONException, which is logged below.
                                if (response.getString("result").equals("1")) {
                                    JSONObject app = response.getJSONObject("data");
                                    try {
                                        dbHelper = getHelper();
                                        cappDao = dbHelper.getCacheAppDao();
                                        // Looks up the cached record by the requested id; when no
                                        // record exists, a new CacheApp is created below.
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
                        // The base handler's onSuccess runs for every reply, including null
                        // replies and rejected results.
                        super.onSuccess(statusCode, headers, response);
                    }


                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                });
    }

    /**
     * Applies the same eight-item cap as the constructor, then redraws every tile.
     */
    public void notifyDataSizeChanged(List<CacheApp> data) {
        if (data.size() > 8) {
            this.shtvuCollectApps = data.subList(0, 8);
        } else {
            this.shtvuCollectApps = data;
        }
        notifyDataSetChanged();
    }
}
