/*
 * Runs a combined keyword search over contacts, articles and apps, shows the three result lists on
 * one scrolling screen, and opens whichever item is tapped. The search starts when the soft
 * keyboard's search action fires. It sends up to three parallel HTTP posts, and each one fills its
 * own backing list and adapter. Each request's onFinish sets a loaded flag and calls isAllloaded,
 * which swaps the loading animation for the results or the empty view once every expected request
 * has finished. When the user is logged out, or the target type is 901, the contact request is
 * skipped, and isAllloaded waits only for apps and articles. Tapping an app may first fetch fresh
 * app details from the server and merge them into the locally cached app row before it is opened.
 */
package com.minonix.iportal.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.bdvoice.BaiduVoiceCustomActivity;
import com.minonix.iportal.bdvoice.IStatus;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the click listener for the toolbar and tab views and routes
 * every click through onClick by view id.
 */
public class IndexSearchActivity extends SudyActivity implements IStatus {

    private EditText searchEdit;
    private ImageView searchIv;
    private ImageView voiceIv;
    private ImageView deleteAllIv;
    private LinearLayout defaultLayout;
    private LinearLayout noDataIv;
    private ScrollView dataLayout;
    private RelativeLayout searchRootLayout;

    private RecyclerView contactrecyclerView;
    private TextView contactTv;
    private SearchContactAdapter contactAdapter;
    /**
     * Each loaded flag is set true in its request's onFinish. isAllloaded resets the flags to
     * false once the results are shown, so the next search waits for fresh completions.
     */
    private boolean loaded_con = false;

    private RequestHandle searchConHandler;
    /**
     * Backing list for the contact adapter. The contact click handler indexes into it by adapter
     * position, so its order must match the rows shown.
     */
    private List<SearchSimpleUser> searchUsers = new ArrayList<SearchSimpleUser>();
    /**
     * Sent as the article page number. Only the first page is requested here.
     */
    private long pageIndex = 1;

    private GifMovieView searchingView;
    private RecyclerView articleRecyclerView;
    /**
     * Holds Article objects for the article adapter. The article click handler casts entries to
     * Article by position.
     */
    private List<Object> dataList = new ArrayList<Object>();
    private boolean loaded_art = false;
    private SearchArtcileAdapter artcileAdapter;
    private RequestHandle searchArtHandler;

    private RecyclerView appRecyclerView;
    private SearchAppAdapter appAdapter;
    /**
     * Holds CacheApp objects for the app adapter. The app click handler casts entries to CacheApp
     * by position.
     */
    private List<Object> appRecyData = new ArrayList<Object>();
    private boolean loaded_app = false;
    private RequestHandle searchAppHandler;

    protected boolean running = false;
    /**
     * Current user's id as a string, set in searchAllData before the contact request is sent. The
     * contact response uses it to drop the user's own entry.
     */
    private String myId;
    private DBHelper dbHelper = null;

    /**
     * Working state for getDataFromNet: the cached app being refreshed and its DAO.
     */
    private CacheApp testapp;
    private Dao<CacheApp, Long> cappDao = null;
    /**
     * Server-side app id taken from the app's test version JSON in openCollectApp and read by
     * getDataFromNet when it builds the request.
     */
    private long appId;

    /**
     * Lazily fetches the shared DBHelper on first use and reuses it afterwards.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate so the base activity skips its toolbar. This screen
        // supplies its own search bar layout.
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index_search);

        initView();
    }

    private void initView() {
        defaultLayout = (LinearLayout) findViewById(R.id.default_layout);
        dataLayout = (ScrollView) findViewById(R.id.data_layout);

        noDataIv = (LinearLayout) findViewById(R.id.no_data_iv);
        searchEdit = (EditText) findViewById(R.id.sreach_edit);
        searchIv = (ImageView) findViewById(R.id.search_iv);
        searchingView = (GifMovieView) findViewById(R.id.empty_gif_view);
        searchingView.setMovieResource(R.drawable.iportal_loading);

        voiceIv = (ImageView) findViewById(R.id.voice_iv);

        deleteAllIv = (ImageView) findViewById(R.id.delete_all_iv);

        searchRootLayout = (RelativeLayout) findViewById(R.id.search_root_layout);

        // Target type 320 only swaps the search bar background, with no other behaviour change.
        if (Urls.TargetType == 320) {
            searchRootLayout.setBackgroundResource(R.drawable.index_search_toolbar_jluzh_shape);
        }

        findViewById(R.id.voice_iv).setOnClickListener(this);
        findViewById(R.id.cancel_tv).setOnClickListener(this);
        findViewById(R.id.app_tv).setOnClickListener(this);
        findViewById(R.id.art_tv).setOnClickListener(this);
        contactTv = (TextView) findViewById(R.id.contact_tv);
        // For target type 901 the contact tab is hidden. searchAllData and isAllloaded also skip
        // contacts for this target, so all three places must agree.
        if (Urls.TargetType == 901) {
            contactTv.setVisibility(View.GONE);
        }
        contactTv.setOnClickListener(this);


        // The adapters receive the activity's lists. The request callbacks later clear and refill
        // those lists before calling notifyDataSetChanged.
        contactAdapter = new SearchContactAdapter(IndexSearchActivity.this, searchUsers);
        artcileAdapter = new SearchArtcileAdapter(IndexSearchActivity.this, dataList);
        appAdapter = new SearchAppAdapter(IndexSearchActivity.this, appRecyData);

        contactrecyclerView = (RecyclerView) findViewById(R.id.search_contact_recy);
        LinearLayoutManager contactlayoutManager = new LinearLayoutManager(IndexSearchActivity.this);
        contactrecyclerView.setLayoutManager(contactlayoutManager);
        contactrecyclerView.setAdapter(contactAdapter);

        articleRecyclerView = (RecyclerView) findViewById(R.id.search_article_recy);
        LinearLayoutManager articleLayoutManager = new LinearLayoutManager(IndexSearchActivity.this);
        articleRecyclerView.setLayoutManager(articleLayoutManager);
        articleRecyclerView.setAdapter(artcileAdapter);

        appRecyclerView = (RecyclerView) findViewById(R.id.search_app_recy);
        LinearLayoutManager appRecyLayoutManager = new LinearLayoutManager(IndexSearchActivity.this);
        appRecyclerView.setLayoutManager(appRecyLayoutManager);
        appRecyclerView.setAdapter(appAdapter);

        deleteAllIv.setOnClickListener(this);

        /**
         * 搜索的回车和软键盘搜索键都会调用这个监听事件
         * 如果为搜索键 key = 3
         */
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
                // Only the keyboard search action starts a search. Plain typing never sends a
                // request, so the user must press search after editing.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    SoftInputUtil.hideSoftInput(searchEdit);
                    defaultLayout.setVisibility(View.GONE);
                    dataLayout.setVisibility(View.GONE);
                    searchingView.setVisibility(View.VISIBLE);
                    searchAllData();
                    return true;
                }
                return false;
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An emptied field returns the screen to its default state and empties all three
                // result lists, so stale results do not reappear with the next search.
                if (editable.toString().length() == 0) {
                    defaultLayout.setVisibility(View.VISIBLE);
                    dataLayout.setVisibility(View.GONE);
                    searchingView.setVisibility(View.GONE);
                    voiceIv.setVisibility(View.VISIBLE);
                    deleteAllIv.setVisibility(View.GONE);

                    //搜索框清空的时候隐藏没有数据的view。
                    noDataIv.setVisibility(View.GONE);

                    searchUsers.clear();
                    dataList.clear();
                    appRecyData.clear();
                } else { //如果输入的是非空字符串
                    //如果用户输入字符串，则语音图标消失，显示全部删除按钮
                    voiceIv.setVisibility(View.GONE);
                    // A non-empty field only swaps the voice icon for the clear button. No search
                    // is triggered here.
                    deleteAllIv.setVisibility(View.VISIBLE);
                }
            }
        });
        //这里是联系人点击跳转
        contactAdapter.setmOnItemClickListener(new SearchContactAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position comes from the contact adapter and is read directly from
                // searchUsers, which the adapter was built with.
                SearchSimpleUser contactUser = searchUsers.get(position);
                /*点击跳转到联系人详情，而不是聊天界面*/
                Intent intent0 = new Intent(IndexSearchActivity.this, ContactUserDetailActivity.class);
                intent0.putExtra("fromType", "user");
                intent0.putExtra("haveSearchIcon", false);
                intent0.putExtra("fromActivity", "ContactActivity");
                intent0.putExtra("userName", contactUser.userName);
                // The user id arrives as a string from the search response and is converted to
                // Long for the detail screen.
                intent0.putExtra("user", Long.valueOf(contactUser.userId));

                startActivity(intent0);
            }
        });
        //这里是应用点击跳转
        appAdapter.setmOnItemClickListener(new SearchAppAdapter.OnItemClickListener() {
            @Override
            public void mOnItemClickListener(int position) {
                // App results are always stored as CacheApp in searchApp, which makes this cast
                // hold for items from that request.
                CacheApp cacheApp = (CacheApp) appRecyData.get(position);
                openApp(cacheApp);
            }
        });
        //这里是文章点击跳转
        artcileAdapter.setmOnItemClickListener(new SearchArtcileAdapter.OnItemClickListener() {
            @Override
            public void mOnItemClickListener(int position) {
                // The extras passed here come from the article fields filled in searchArticle,
                // including the comment flags that default to 0 when the server omits them.
                Article article = (Article) dataList.get(position);
                Intent intent2 = new Intent(activity, ArticleDetailNoExtraActivity.class);
                intent2.putExtra("articleId", article.getId());
                intent2.putExtra("siteId", article.getSiteId());
                intent2.putExtra("articleUrl", article.getArticleUrl());
                intent2.putExtra("articleTitle", article.getTitle());
                intent2.putExtra("commentNeedConfirm", article.getCommentNeedConfirm());
                intent2.putExtra("commentState", article.getCommentState());
                startActivity(intent2);
            }
        });


    }

    /**
     * Chooses how to open a tapped app. Apps with one of the three anonymous-style auth types open
     * without a logged-in user. All other apps need one, and without a user the login screen is
     * shown instead. Within each branch, URL and local HTML apps open in WebAppActivity, and
     * everything else goes through openCollectApp.
     */
    private void openApp(CacheApp app) {
        // 这几种授权类型无需登录即可打开
        if (app.getAuthType() == IportalApp.AUTHTYPE_ANONYMOUS ||
                app.getAuthType() == IportalApp.AUTHTYPE_TRUSTEDANONYMOUS
                || app.getAuthType() == IportalApp.AUTHTYPE_PROXY) {
            if (app.getType() == MicroApp.AppType_URL || app.getType() == MicroApp.AppType_LocalHtml) {
                Intent intent = new Intent(this, WebAppActivity.class);
                intent.putExtra("app", app);
                startActivity(intent);
            } else {
                openCollectApp(app);
            }
        } else {
            // Without a current user the login screen is started, and the app is not opened even
            // after a later login.
            if (SeuMobileUtil.getCurrentUser() == null) {
                SeuMobileUtil.startLoginActivity(this);
                return;
            }
            //如果是网页应用，直接用webview访问
            if (app.getType() == MicroApp.AppType_URL || app.getType() == MicroApp.AppType_LocalHtml) {
                Intent intent = new Intent(this, WebAppActivity.class);
                intent.putExtra("app", app);
                startActivity(intent);
            } else {
                openCollectApp(app);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contact_tv:
                // The contact tab requires login. If logged out, it starts login for a result
                // instead of opening the single-category search.
                if (!MainActivity.isLogin) {
                    SeuMobileUtil.startLoginActivityForResult(IndexSearchActivity.this);
                } else {
                    Intent singleContactIntent = new Intent(this, SingleSearchActivity.class);
                    // The category codes passed to SingleSearchActivity are "1" for contacts, "2"
                    // for articles and "3" for apps.
                    singleContactIntent.putExtra("category", "1");
                    startActivity(singleContactIntent);
                }
                break;
            case R.id.cancel_tv:
                finish();
                break;
            case R.id.voice_iv:

                Intent intent = new Intent(this, BaiduVoiceCustomActivity.class);
                startActivity(intent);

                break;
            case R.id.app_tv:
                Intent intent1 = new Intent(this, SingleSearchActivity.class);
                intent1.putExtra("category", "3");
                startActivity(intent1);
                break;
            case R.id.art_tv:
                Intent intent2 = new Intent(this, SingleSearchActivity.class);
                intent2.putExtra("category", "2");
                startActivity(intent2);
                break;
            case R.id.delete_all_iv:
                // Clearing the text fires afterTextChanged with an empty value, which resets the
                // views and empties the lists before the pending requests below are cancelled.
                searchEdit.getText().clear();
                // Any of the three handles may still be null when that search was never started,
                // for example contacts when logged out.
                if (searchConHandler != null) {
                    searchConHandler.cancel(false);
                }
                if (searchAppHandler != null) {
                    searchAppHandler.cancel(false);
                }
                if (searchArtHandler != null) {
                    searchArtHandler.cancel(false);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result resets running, whatever the request code.
        running = false;
        Log.i(TAG, "requestCode" + requestCode);
        // 语音识别结果
        if (requestCode == 2) {
            // Request code 2 carries speech recognition results. If the result is not OK or the
            // list is empty, str stays null.
            String str = null;
            if (resultCode == RESULT_OK) {
                ArrayList<String> result = data
                        .getStringArrayListExtra("results");
                // Only the first candidate is used. For results like ["library", "liberty"] the
                // field receives "library".
                if (result != null && result.size() > 0) {
                    str = String.valueOf(result.get(0));
                }
            }
            // Setting the text only updates the field and its icons through the text watcher. The
            // user still has to press search to run it.
            searchEdit.setText(str);
        }
    }

    /**
     * 搜索各种信息
     */
    private void searchAllData() {
        // The keyword is trimmed, so surrounding spaces are not sent to any of the three searches.
        String keyWord = searchEdit.getText().toString().trim();
        // Contacts are searched only for a logged-in user whose target type is not 901. Articles
        // and apps are always searched.
        if (MainActivity.isLogin) {
            User user = SeuMobileUtil.getCurrentUser();
            // A login flag without a stored current user closes the screen before any request is
            // sent.
            if (user == null) {
                finish();
                return;
            }
            myId = String.valueOf(user.getId());
            if (Urls.TargetType != 901) {
                searchContact(keyWord);
            }

        }
        // The article and app searches run in parallel with the contact search. Results come back
        // in any order and are combined in isAllloaded.
        searchArticle(keyWord);
        searchApp(keyWord);
    }

    @Override
    protected void onResume() {
        // Image loading resumes while the screen is visible and pauses in onPause while it is
        // hidden.
        ImageLoader.getInstance().resume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        ImageLoader.getInstance().pause();
        super.onPause();
    }


    private void openCollectApp(CacheApp app) {
        if (app == null) {
            return;
        }
        // The test version field is parsed as JSON. When it holds an "id", the app details are
        // fetched from the server before opening. Otherwise, also for a null or empty value, the
        // cached app is opened directly. Other non-JSON text is caught and only logged.
        String target = TextUtils.isEmpty(app.getTestVersion()) ? "{}" : app.getTestVersion();
        try {
            JSONObject jsonObject = new JSONObject(target);
            if (jsonObject.has("id")) {
                // The id is read as a string and parsed to long, so both "12" and 12 in the JSON
                // give appId 12.
                appId = Long.parseLong(jsonObject.getString("id"));
                getDataFromNet();
            } else {
                // Without a server id the cached app opens as it is. The adapter is refreshed so
                // any change made to the app while opening is shown.
                AppCollectUtil.getInstance(IndexSearchActivity.this).open(app);
                appAdapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    private void getDataFromNet() {
        RequestParams params = new RequestParams();
        // The id is copied into a final local so the callback looks up the app this request was
        // made for, even if appId changes before the response arrives.
        final long requestedId = appId;
        params.put("id", appId);
        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // Only result "1" is treated as success. Any other value logs the server's
                        // reason, and nothing is opened.
                        if (response.getString("result").equals("1")) {
                            JSONObject object = response.getJSONObject("data");
                            try {
                                dbHelper = getHelper();
                                cappDao = dbHelper.getCacheAppDao();
                                // Looks up the locally cached app row by the requested id. When no
                                // row exists, testapp becomes null and a new CacheApp is created
                                // below.
                                testapp = cappDao.queryForId(requestedId);
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            if (testapp == null) {
                                testapp = new CacheApp();
                            }
                            // Server fields from data are written onto the cached or new app
                            // before it is opened, so the open uses the fresh details.
                            JSONObjectUtil.setApp(object, testapp);

                            AppCollectUtil.getInstance(IndexSearchActivity.this).open(testapp);
                            appAdapter.notifyDataSetChanged();

                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                // The base handler's success logic still runs after the local handling, including
                // when the response is null.
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    private void searchApp(final String keyWord) {
        String url = "";
        RequestParams params = new RequestParams();

        // Logged-in and anonymous users query different app endpoints. The request's login
        // requirement follows the same flag.
        if (MainActivity.isLogin) {
            url = Urls.Query_Apps_Like_URL;
        } else {
            url = Urls.Query_Apps_Like_Anony_URL;
        }
        // The keyword is sent as the "name" parameter.
        params.put("name", keyWord);
        params.setNeedLogin(MainActivity.isLogin);
        searchAppHandler = SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // On success the list is replaced, not appended, so an empty data array
                        // leaves the app list empty.
                        if (response.getString("result").equals("1")) {
                            JSONArray jsonArray = response.getJSONArray("data");
                            List<CacheApp> cacheApps = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject appJson = jsonArray.getJSONObject(i);
                                CacheApp cacheApp = JSONObjectUtil.analysisCacheApp(appJson);
                                cacheApps.add(cacheApp);
                            }
                            appRecyData.clear();
                            if (cacheApps.size() > 0) {
                                appRecyData.addAll(cacheApps);
                            }

                            //记得设置keyword
                            appAdapter.setKeyWord(keyWord);
                            appAdapter.notifyDataSetChanged();
                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                // The base success handler runs regardless of how the response was handled above.
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFinish() {

                // onFinish runs after both success and failure, so a failed app search still
                // counts as finished and cannot block the results view.
                loaded_app = true;
                isAllloaded();
                super.onFinish();
            }

        });
    }

    //这里是 文章的向后台的查询
    private void searchArticle(final String keyWord) {
        String url = Urls.SEARCH_ARTICLE_URL;
        RequestParams params = new RequestParams();
        // Page size comes from the shared setting rowCount, and pageIndex stays at 1, so only the
        // first page of matches is listed.
        params.put("pageIndex", pageIndex);
        params.put("rowCount", SettingManager.rowCount);
        params.put("keyword", keyWord);
        searchArtHandler = SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                //接收到数据
                if (response != null) {
                    //得到的是响应文本
                    try {
                        //文本包含了 结果，数据， 原因。
                        if (response.getString("result").equals("1")) {
                            JSONObject data = response.getJSONObject("data");
                            //得到data后边的articles数组
                            JSONArray jsonArray = data.getJSONArray("articles");
                            List<Article> articles = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Article article = new Article();
                                JSONObject articleJson = jsonArray.getJSONObject(i);
                                // Ids, timestamps and row ids come back as strings and are parsed
                                // to long.
                                long id = Long.parseLong(articleJson.getString("id"));
                                article.setId(id);
                                article.setArticleUrl(articleJson.getString("articleUrl"));
                                article.setFrom(articleJson.getString("from"));
                                article.setIconUrls(articleJson.getString("iconUrls"));
                                String title = articleJson.getString("title");
                                article.setKeyword(articleJson.getString("keyword"));
                                SeuMobileUtil seuMobileUtil = new SeuMobileUtil();
                                // The title passes through escapeCharacter before it is stored, so
                                // the list and the detail screen receive the converted text.
                                title = seuMobileUtil.escapeCharacter(title);
                                article.setTitle(title);
                                article.setPublishTimestamp(Long.parseLong(articleJson.getString("publishTimestamp")));
                                article.setRowId(Long.parseLong(articleJson.getString("rowId")));
                                // Missing comment fields default to 0, and a missing dateFormat
                                // defaults to the pattern below, so older responses still parse.
                                article.setCommentState(articleJson.has("commentState") ? articleJson.getInt("commentState") : 0);//评论的判断
                                article.setCommentNeedConfirm(articleJson.has("isNeedConfirm") ? articleJson.getInt("isNeedConfirm") : 0);
                                if (articleJson.has("dateFormat")) {
                                    article.setDateFormat(articleJson.getString("dateFormat"));
                                } else {
                                    article.setDateFormat("yyyy-MM-dd HH:mm");
                                }

                                // iconUrls is a JSON array encoded as a string. Each element is
                                // added to the article's icon list. If the string is not a valid
                                // array, the error is logged and the article is still kept.
                                String iconUrlsStr = article.getIconUrls();
                                JSONArray ja;
                                try {
                                    ja = new JSONArray(iconUrlsStr);
                                    for (int j = 0; j < ja.length(); j++) {
                                        String curString = ja.get(j).toString();
                                        article.getIconUrlList().add(curString);
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                    SeuLogUtil.error(e1);
                                }

                                articles.add(article);
                            }
                            // The article list is replaced as a whole once every entry has parsed.
                            // A JSONException in any entry skips the replacement, and the previous
                            // list stays.
                            dataList.clear();
                            dataList.addAll(articles);

                            artcileAdapter.notifyDataSetChanged();
                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

            }

            @Override
            public void onFinish() {
                // Like the app search, completion is recorded in onFinish, so success and failure
                // both advance isAllloaded.
                loaded_art = true;
                isAllloaded();
                super.onFinish();

            }
        });

    }

    private void searchContact(final String keyWord) {
        RequestParams params = new RequestParams();
        // Contact search always requires login. searchAllData only calls it when the login flag is
        // set.
        params.put("keyword", keyWord);
        params.setNeedLogin(true);
        //发起搜索联系人的请求
        searchConHandler = SeuHttpClient.getClient().post(Urls.RemoteContactSearch, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            // The list is cleared before parsing, so a later JSON error leaves the
                            // contact list empty rather than stale.
                            searchUsers.clear();
                            //得到 data 数组
                            JSONArray jsonArray = response.getJSONArray("data");
                            if (jsonArray != null) {
                                List<SearchSimpleUser> users = new ArrayList<SearchSimpleUser>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    String uid = obj.getString("uid");//用户id
                                    String uname = obj.getString("uname");//姓名
                                    String oname = obj.getString("oname");//部门

                                    SearchSimpleUser user = new SearchSimpleUser();
                                    user.userId = uid;
                                    // The current user is left out of the results. With myId "42",
                                    // an entry whose uid is "42" is skipped, and every other uid
                                    // is added with its name and department.
                                    if (!user.userId.equals(myId)) {
                                        user.userName = uname;
                                        user.deptName = oname;
                                        users.add(user);
                                    }
                                }

                                // The keyword is passed to the adapter along with the new rows,
                                // for use when it renders them.
                                searchUsers.addAll(users);
                                contactAdapter.setKeyWord(keyWord);
                                contactAdapter.notifyDataSetChanged();
                            }

                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }

                }
                super.onSuccess(statusCode, headers, response);
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFinish() {
                // Completion is recorded whether the contact request succeeded or failed.
                loaded_con = true;
                isAllloaded();
                super.onFinish();

            }

        });
    }


    //判断所有数据是否加载完毕，如果加载完毕，显示数据UI界面。隐藏重新搜索UI界面
    private void isAllloaded() {
        // 可能已经登录，也可能未登录
        if (((!MainActivity.isLogin) || Urls.TargetType == 901)) {
            // In this mode only the app and article flags matter. The contact list is hidden, and
            // the empty view appears only when both the article and app lists are empty.
            if (loaded_app && loaded_art) {
                if (dataList.size() == 0 && appRecyData.size() == 0) {
                    noDataIv.setVisibility(View.VISIBLE);
                    dataLayout.setVisibility(View.GONE);
                } else {
                    noDataIv.setVisibility(View.GONE);
                    dataLayout.setVisibility(View.VISIBLE);
                }
                searchingView.setVisibility(View.GONE);
                contactrecyclerView.setVisibility(View.GONE);
                // The flags are reset only after the result screen has been decided. An earlier
                // call that found one search still pending does nothing.
                loaded_art = false;
                loaded_app = false;
            }
        } else if (loaded_app && loaded_art && loaded_con) {
            if (searchUsers.size() == 0 && dataList.size() == 0 && appRecyData.size() == 0) {
                noDataIv.setVisibility(View.VISIBLE);
                dataLayout.setVisibility(View.GONE);
            } else {
                noDataIv.setVisibility(View.GONE);
                dataLayout.setVisibility(View.VISIBLE);
            }
            searchingView.setVisibility(View.GONE);
            // Resetting all three flags makes the next search wait for three fresh completions.
            loaded_con = false;
            loaded_art = false;
            loaded_app = false;
        }
    }

}
