/*
 * Opens a collected app passed in the launching intent as the "app" extra, showing a loading
 * animation until an InitHtmlViewEvent with initView "1" arrives on the Otto bus. If the app's
 * test-version string is JSON carrying an "id", the activity first posts that id to the
 * app-details endpoint. It then merges the returned data into the locally cached CacheApp row of
 * that id, or into a new one, and opens that. Otherwise it opens the passed app as it is. With no
 * app extra the loading layout is hidden at once and nothing is opened.
 */
package com.minonix.iportal;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.InitHtmlViewEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;

import java.sql.SQLException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class JluzhClassesActivity extends SudyActivity {
    /**
     * App id parsed from the test-version JSON in openCollectApp; it is both the request parameter
     * for the detail query and the primary key looked up in the CacheApp table.
     */
    private long id;
    private LinearLayout emptyLayout;
    private GifMovieView emptyView;
    private CacheApp cacheApp;

    private Dao<CacheApp, Long> cappDao = null;
    private DBHelper dbHelper;
    private CacheApp testapp;

    /**
     * Creates the DBHelper on first use and reuses it afterwards, so repeated detail responses
     * share one helper.
     */
    private DBHelper getHelper(){
        if(dbHelper == null){
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jluzh_classes);
        Intent intent = getIntent();
        cacheApp = (CacheApp) intent.getSerializableExtra("app");
        emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        emptyView = (GifMovieView) findViewById(R.id.empty_gif_view);
        emptyView.setMovieResource(R.drawable.loading);
        emptyLayout.setVisibility(View.VISIBLE);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        BusProvider.getInstance().register(this);
        // Clears the shared AppCollectUtil.isOpening flag before this activity issues its own open
        // call below.
        AppCollectUtil.isOpening = false;
        // Without an app there is nothing to load, so the loading layout is removed rather than
        // left showing forever.
        if(cacheApp == null){
            emptyLayout.setVisibility(View.GONE);
        } else {
            openCollectApp();
        }
    }

    /**
     * Only an initView value of "1" hides the loading layout; any other value leaves it showing.
     */
    @Subscribe
    public void onReciveChat(InitHtmlViewEvent event){
        if (event.initView.equals("1")) {
            emptyLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering on resume and unregistering on pause limits bus delivery to the time the
        // activity is in the foreground.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    private void openCollectApp(){
        if(cacheApp == null){
            return;
        }
        try{
            // An empty test version is treated as "{}", which has no "id" and so falls through to
            // opening the app directly. For example, {"id":"42"} sets id to 42 and triggers the
            // network lookup. Parse errors, including a non-numeric id, are caught and logged
            // below without opening anything.
            JSONObject jsonObject = new JSONObject(TextUtils.isEmpty(cacheApp.getTestVersion()) ? "{}" : cacheApp.getTestVersion());
            if(jsonObject.has("id")){
                id = Long.parseLong(jsonObject.getString("id"));
                getDataFromNet();
            } else {
                AppCollectUtil.getInstance(this).open(cacheApp);
            }
        } catch(Exception e){
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    private void getDataFromNet() {
        RequestParams params = new RequestParams();
        params.put("id", id);
        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                if (jsonObject != null) {
                    try {
                        if (jsonObject.getString("result").equals("1")) {
                            JSONObject object = jsonObject.getJSONObject("data");
                            try {
                                // A failed lookup is only logged, and testapp keeps its previous
                                // value. A null result is replaced by a fresh CacheApp, so the
                                // server data always has a target.
                                dbHelper = getHelper();
                                cappDao = dbHelper.getCacheAppDao();
                                testapp = cappDao.queryForId(id);
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            if(testapp == null){
                                testapp = new CacheApp();
                            }
                            // Copies the "data" object onto the cached or new app before opening
                            // it, so the opened app reflects the server's details.
                            JSONObjectUtil.setApp(object, testapp);
                            AppCollectUtil.getInstance(JluzhClassesActivity.this).open(testapp);
                        } else {
                            // A result other than "1" is logged with the server's "reason" and
                            // nothing is opened, so the loading layout stays until an event hides
                            // it.
                            SeuLogUtil.error(TAG, jsonObject.getString("reason"));
                        }

                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(i, headers, jsonObject);
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObjects) {
                super.onFailure(i, headers, throwable, jsonObjects);
            }
        });

    }
}
