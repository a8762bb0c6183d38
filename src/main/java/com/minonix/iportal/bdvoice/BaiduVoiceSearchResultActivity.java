/*
 * Shows the results of a voice search as one mixed list of contacts, apps and articles, which
 * arrive as intent extras, and announces them through the application's shared speech synthesizer.
 * Tapping a row is routed by the element's runtime type. Contacts and articles open detail
 * screens. Apps go through openApp, which applies an auth-type and login check before opening
 * them. For an app whose test-version JSON carries an id, openCollectApp stores that id in appId
 * and calls getDataFromNet. Its asynchronous callback loads or creates testapp through the lazily
 * obtained DAO, fills it from the server data and opens it.
 */
package com.minonix.iportal.bdvoice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.search.SearchSimpleUser;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduVoiceSearchResultActivity extends SudyActivity {

    private RecyclerView resultRecyclerview;
    private VoiceSearchResultAdapter resultAdapter;
    /**
     * The click handler reads this list by adapter position, so its order, set in onCreate, must
     * match what the adapter displays.
     */
    private List<Object> allDataList = new ArrayList<>();//所有搜索结果的数据

    /**
     * Written by openCollectApp just before getDataFromNet reads it, so it always holds the id of
     * the most recent test-version request.
     */
    private long appId;
    /**
     * Filled inside the network callback, either from the cached database row or from a new
     * CacheApp when no row exists, and then opened.
     */
    private CacheApp testapp;//用来下载测试版本的app
    private DBHelper dbHelper = null;
    private Dao<CacheApp, Long> cappDao = null;

    private String key;

    /**
     * Lazily fetches the DBHelper singleton on first use and reuses it after that.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_baidu_voice_search_result);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_black);
        setTitleName("搜索结果");
        setTitleNameColor(getResources().getColor(R.color.black_light));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // These unchecked casts trust the sender's extras, and any missing extra comes back as
        // null. Null lists are skipped below, so a search with only articles still shows a list.
        List<SearchSimpleUser> userList = (List<SearchSimpleUser>) intent.getSerializableExtra("contact_data");
        List<Article> articles = (List<Article>) intent.getSerializableExtra("article_data");
        List<CacheApp> cacheApps = (List<CacheApp>) intent.getSerializableExtra("app_data");
        key = intent.getStringExtra("key");

        // The order of the addAll calls fixes the display order: contacts first, then apps, then
        // articles.
        if (userList != null) {
            allDataList.addAll(userList);
        }
        if (cacheApps != null) {
            allDataList.addAll(cacheApps);
        }
        if (articles != null) {
            allDataList.addAll(articles);
        }
        //结果查询页面开始合成播放声音
        SeuMobileApplication.mSpeechSynthesizer.speak("为你找到以下结果");

        // Runs after the data is gathered, so the adapter is built with the complete list.
        initView();
    }


    private void initView() {
        resultRecyclerview = (RecyclerView) findViewById(R.id.result_recyclerview);
        resultRecyclerview.setLayoutManager(new LinearLayoutManager(this));
        resultAdapter = new VoiceSearchResultAdapter(this, allDataList);
        resultRecyclerview.setAdapter(resultAdapter);
        resultAdapter.setKeyWord(key);
        resultAdapter.notifyDataSetChanged();
        resultAdapter.setOnItemClickLisntener(new VoiceSearchResultAdapter.OnItemClickLisntener() {
            @Override
            public void onItemClickListener(int position) {
                // A row whose element is none of the three types does nothing when tapped.
                if (allDataList.get(position) instanceof SearchSimpleUser) {
                    SearchSimpleUser user = (SearchSimpleUser) allDataList.get(position);
                    Intent intent = new Intent(BaiduVoiceSearchResultActivity.this, ContactUserDetailActivity.class);

                    intent.putExtra("fromType", "user");
                    intent.putExtra("haveSearchIcon", false);
                    intent.putExtra("fromActivity", "ContactActivity");
                    intent.putExtra("userName", user.userName);
                    intent.putExtra("user", Long.valueOf(user.userId));

                    startActivity(intent);

                } else if (allDataList.get(position) instanceof CacheApp) {//如果是应用跳转到相应的页面
                    CacheApp app = (CacheApp) allDataList.get(position);
                    openApp(app);
                } else if (allDataList.get(position) instanceof Article) {//如果是资讯，跳转到相应的页面
                    Article article = (Article) allDataList.get(position);
                    Intent intent = new Intent(activity, ArticleDetailNoExtraActivity.class);
                    intent.putExtra("articleId", article.getId());
                    intent.putExtra("siteId", article.getSiteId());
                    intent.putExtra("articleUrl", article.getArticleUrl());
                    intent.putExtra("articleTitle", article.getTitle());
                    intent.putExtra("commentNeedConfirm", article.getCommentNeedConfirm());
                    intent.putExtra("commentState", article.getCommentState());
                    startActivity(intent);
                }
            }
        });
    }

    private void openApp(CacheApp app) {
        // Auth types 2, 3 and 5 open without a login check. Any other value needs a current user.
        // For example, auth type 1 with nobody logged in only starts the login screen.
        if (app.getAuthType() == 2 || app.getAuthType() == 5 || app.getAuthType() == 3) {
            // 不需要登陆就可以访问
            //hybrid应用也不需要登陆就可以访问
            if (app.getType() == MicroApp.AppType_URL || app.getType() == MicroApp.AppType_LocalHtml) {
                // URL and local-HTML apps open in WebAppActivity with the whole CacheApp as an
                // extra. Every other type goes through openCollectApp.
                Intent intent = new Intent(this, WebAppActivity.class);
                intent.putExtra("app", app);
                startActivity(intent);
            } else {
                openCollectApp(app);
            }
        } else {
            if (SeuMobileUtil.getCurrentUser() == null) {
                // 未登陆先登陆
                SeuMobileUtil.startLoginActivity(this);
            } else {
                if (app.getType() == MicroApp.AppType_URL || app.getType() == MicroApp.AppType_LocalHtml) {
                    Intent intent = new Intent(this, WebAppActivity.class);
                    intent.putExtra("app", app);
                    startActivity(intent);
                } else {
                    openCollectApp(app);
                }
            }
        }
    }

    private void openCollectApp(CacheApp app) {
        if (app == null)
            return;
        try {
            // A null or empty test version opens the app directly. A malformed one makes the
            // JSONObject constructor throw, and the catch below then just logs it, so nothing opens.
            if (app.getTestVersion() == null || app.getTestVersion().isEmpty()) {
                AppCollectUtil.getInstance(this).open(app);
                // The list is refreshed after opening, presumably so that rows reflect any change
                // open made to the app's state.
                resultAdapter.notifyDataSetChanged();
                return;
            }
            JSONObject testJson = new JSONObject(app.getTestVersion());
            // With an id, the app opens only after the network fetch succeeds. Without one, it
            // opens directly. A non-numeric id makes Long.parseLong throw, and the catch below
            // handles that.
            if (testJson.has("id")) {
                appId = Long.parseLong(testJson.getString("id"));
                getDataFromNet();
            } else {
                AppCollectUtil.getInstance(this).open(
                        app);
                //刷新界面
                resultAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    private void getDataFromNet() {
        RequestParams params = new RequestParams();
        params.put("id", appId);
        // Captures the id at request time, so a later tap that changes appId cannot change which
        // row this callback loads.
        final long requestedId = appId;
        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params,
                new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if (response != null) {
                            try {
                                // Only a result of "1" is a success, and any other value just logs
                                // the server's reason. Missing keys make getString throw a
                                // JSONException, which is logged below.
                                if (response.getString("result").equals("1")) {
                                    JSONObject json = response.getJSONObject("data");
                                    try {
                                        dbHelper = getHelper();
                                        cappDao = dbHelper.getCacheAppDao();
                                        // queryForId returns null when no row has this id, and the
                                        // null check below then creates a fresh CacheApp.
                                        testapp = cappDao.queryForId(requestedId);

                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                    if (testapp == null) {
                                        testapp = new CacheApp();
                                    }
                                    // Copies the server's data object onto the cached or new app
                                    // before it is opened.
                                    JSONObjectUtil.setApp(json, testapp);
                                    AppCollectUtil.getInstance(BaiduVoiceSearchResultActivity.this).open(
                                            testapp);
                                    resultAdapter.notifyDataSetChanged();
                                } else {
                                    SeuLogUtil.error(TAG, response.getString("reason"));
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                            }
                        }
                        // The base handler is called after the custom handling, including when the
                        // response is null.
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }

                    // A failed request only delegates to the base handler, so the tapped app is
                    // not opened.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the shared image loader whenever the activity comes back to the foreground.
        ImageLoader.getInstance().resume();
    }
}
