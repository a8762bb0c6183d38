/*
 * Shows the user's collected apps as tiles, each with an icon, a shortened name and a test badge,
 * plus a final add-app tile that opens the app picker. Tapping a regular tile runs preOpenApp,
 * which lets anonymous, trusted-anonymous and proxy apps through and otherwise requires a
 * logged-in user. URL and local HTML apps then open in WebAppActivity, and other apps pass to
 * openApp, which reads testVersion as JSON. A test id there triggers a request for the app's
 * details, which are copied onto the cached record before AppCollectUtil opens it; without one the
 * cached app is opened as it is.
 */
package com.minonix.iportal.app;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SudaAppCollectAdapter extends RecyclerView.Adapter<SudaAppCollectAdapter.CollectAppHolder>{

    private SudyActivity mCtx;
    /**
     * Bound list, read by index on each bind; the adapter keeps the caller's list rather than a
     * copy, so changes made by the caller show after a notify call.
     */
    private List<CacheApp> mCollectApps;

    public SudaAppCollectAdapter(SudyActivity context, List<CacheApp> mCollectApps) {
        mCtx = context;
        this.mCollectApps = mCollectApps;
    }

    @NonNull
    @Override
    public CollectAppHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mCtx).inflate(R.layout.suda_app_collect_item_layout, parent, false);
        return new CollectAppHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CollectAppHolder holder, int position) {
        final CacheApp mApp = mCollectApps.get(position);
        // The entry flagged last is the add-app tile: its icon URL holds a drawable resource id as
        // decimal text, and tapping it opens the app picker instead of an app.
        if (mApp.isLast()) {
            Glide.with(mCtx).load(Integer.parseInt(mApp.getIconUrl())).into(holder.mAppIconIv);
            holder.mAppNameTv.setText(mApp.getAppName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intentAddApp();
                }
            });
        } else {
            if (mApp.getIconUrl() == null || mApp.getIconUrl().length() == 0) {
                Glide.with(mCtx).load(R.drawable.app_icon_bg).into(holder.mAppIconIv);
            } else {
                if (mApp.getIconUrl().startsWith("http://") || mApp.getIconUrl().startsWith("https://")) {
                    Glide.with(mCtx)
                            .load(mApp.getIconUrl())
                            .placeholder(R.drawable.app_icon_bg)
                            .into(holder.mAppIconIv);
                }
            }
            // A testVersion longer than 3 characters also marks the app as a test build, alongside
            // the isTest flag. A null testVersion does not.
            if (mApp.isTest() || (mApp.getTestVersion() != null && mApp.getTestVersion().length() > 3)) {
                holder.mAppIsTest.setVisibility(View.VISIBLE);
            } else {
                holder.mAppIsTest.setVisibility(View.GONE);
            }
            String appName;
            appName = handleAppName(mApp.getAppName());
            holder.mAppNameTv.setText(appName);
            // mApp is final, so the click handler opens the app bound at this moment.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    preOpenApp(mApp);
                }
            });
        }
    }


    private void intentAddApp() {
        // The static flag on the application object is set before starting ShtvuAddAppActivity;
        // the result comes back to mCtx's onActivityResult with request code 5025.
        SeuMobileApplication.genAppEdit = true;
        Intent intent = new Intent(mCtx, ShtvuAddAppActivity.class);
        mCtx.startActivityForResult(intent, 5025);
    }

    @Override
    public int getItemCount() {
        return mCollectApps.size();
    }



    private void preOpenApp(CacheApp app) {
        // auth types 2, 5 and 3 open without requiring a logged-in user
        if (app.getAuthType() == IportalApp.AUTHTYPE_ANONYMOUS
                || app.getAuthType() == IportalApp.AUTHTYPE_TRUSTEDANONYMOUS
                || app.getAuthType() == IportalApp.AUTHTYPE_PROXY) {
            // Apps of type URL or LocalHtml run in WebAppActivity, which gets the whole CacheApp
            // under the "app" extra; every other type goes through openApp.
            if (app.getType() == MicroApp.AppType_URL
                    || app.getType() == MicroApp.AppType_LocalHtml) {
                Intent intent = new Intent(mCtx,
                        WebAppActivity.class);
                intent.putExtra("app", app);
                mCtx.startActivity(intent);
            } else {
                openApp(app);
            }
        } else {
            // With no current user the login screen is started and the app is not opened, so the
            // user has to tap it again after logging in.
            if (SeuMobileUtil.getCurrentUser() == null) {
                SeuMobileUtil.startLoginActivity(mCtx);
            } else {
                if (app.getType() == MicroApp.AppType_URL
                        || app.getType() == MicroApp.AppType_LocalHtml) {
                    Intent intent = new Intent(mCtx,
                            WebAppActivity.class);
                    intent.putExtra("app", app);
                    mCtx.startActivity(intent);
                } else {
                    openApp(app);
                }
            }
        }
    }

    private void openApp(CacheApp app) {
        if (app == null)
            return;
        try {
            JSONObject jsonObject;
            // testVersion is read as JSON. If it has an "id", the app is a test build and its
            // details are fetched from the server first. A null or empty value opens the app
            // directly; other non-JSON text throws and is only logged.
            jsonObject = new JSONObject(TextUtils.isEmpty(app.getTestVersion()) ? "{}" : app.getTestVersion());
            if (jsonObject.has("id")) {
                getDataFromNet(Long.parseLong(jsonObject.getString("id")));
            } else {
                // Apps without a test id are opened by AppCollectUtil, then every item is rebound.
                AppCollectUtil.getInstance(mCtx).open(app);
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    private void getDataFromNet(final long appId) {
        RequestParams params = new RequestParams();
        // Posts the test id as "id" to the app-details URL; only onSuccess does work, and
        // onFailure just passes to the base handler.
        params.put("id", appId);
        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response != null) {
                            try {
                                // A result of "1" means the details are in "data"; any other
                                // result logs the server's "reason".
                                if (response.getString("result").equals("1")) {
                                    JSONObject json = response.getJSONObject("data");
                                    try {
                                        // The cached row with this id is reused if present,
                                        // otherwise a new CacheApp is created; either way it is
                                        // filled from the JSON by JSONObjectUtil.setApp and then
                                        // opened.
                                        CacheApp microApp = DBHelper.getInstance(mCtx).getCacheAppDao().queryForId(appId);
                                        if (microApp == null)
                                            microApp = new CacheApp();
                                        JSONObjectUtil.setApp(json, microApp);
                                        AppCollectUtil.getInstance(mCtx).open(microApp);
                                        notifyDataSetChanged();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                } else {
                                    SeuLogUtil.error("获取测试应用", response.getString("reason"));
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                            }
                        }
                        // The base handler is called after the app is handled, also when the
                        // response is null.
                        super.onSuccess(statusCode, headers, response);
                    }
                });
    }

    /**
     * 如果应用名称过长简略显示
     * @param name 应用名称
     * @return 显示用的应用名称
     */
    private String handleAppName(String name) {
        // Names over 5 characters keep the first 4 and gain "...": "Library" (7 characters)
        // becomes "Libr...", while a 5-character name is shown whole.
        return name.length() > 5 ? name.substring(0, 4) + "..." : name;
    }

    static class CollectAppHolder extends RecyclerView.ViewHolder {
        private ImageView mAppIconIv;
        private ImageView mAppIsTest;
        private TextView mAppNameTv;
        public CollectAppHolder(@NonNull View itemView) {
            super(itemView);
            // test_app_iv is the test-build badge shown or hidden by onBindViewHolder.
            mAppIconIv = itemView.findViewById(R.id.app_iv);
            mAppIsTest = itemView.findViewById(R.id.test_app_iv);
            mAppNameTv = itemView.findViewById(R.id.seu_app_name_tv);
        }
    }
}
