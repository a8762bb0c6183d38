/*
 * Runs the card-configuration screen. An upper drag-sortable list shows the components already
 * placed on the home page, read from the local database. A lower list shows card apps fetched from
 * the server, which are cached into t_m_componet_app and then filtered against the upper list.
 * Tapping a lower entry either switches its component on in the database or opens the app that
 * owns it. Deleting an upper entry switches the component off and reloads the lower list. Cancel
 * and Save both stop the pending request, post a refresh event and finish; only Save writes the
 * new order, and only after a drag. The loading view is replaced only after both lists report
 * loaded.
 */
package com.minonix.iportal.componment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.mobeta.android.dslv.DragSortListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.index.ComponetApp;
import com.minonix.iportal.db.index.UserComponent;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.RefreshAddCardEvent;
import com.minonix.iportal.event.RefreshIndexComponentEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.ComponetAppOpenUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.WrapContentLinearLayoutManager;
import com.minonix.iportal.view.DragSortListViewWithScrollView;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.RecyclerViewDivider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buttons register this activity as their click listener, so clicks arrive in onClick below; toast
 * and TAG are inherited from the base activity.
 */
public class ComponentConfigActivity extends SudyActivity {

    private TextView cancelTv;
    private TextView saveTv;
    private LinearLayout addedHeaderLayout;


    /**
     * Drag-sortable list of added components backed by mData; the drop listener keeps its checked
     * row aligned with moved items.
     */
    private DragSortListViewWithScrollView mAddedRecyclerview;
    /**
     * Lower list backed by cData. Rows disappear only when cData is changed and the adapter is
     * notified.
     */
    private RecyclerView mUnAddedRecyclerview;

    /**
     * Both adapters hold the same list objects as mData and cData, so every change is made in
     * place on those lists and followed by a notify call.
     */
    private ComponentConfigAddedAdapter addedAdapter;
    private ComponentConfigUnAddAdapter unAddAdapter;

    /**
     * 标识编辑页的状态0：添加卡片页面；1：调整卡片页面
     */
    public static int mCompState = 1;

    /**
     * 获取应用库列表的状态
     */

    private boolean isAddedLoaded;
    /**
     * Set when the lower list has finished, whether by success or failure. Together with the
     * added-list flag it gates isShowNullDataLayout. Neither flag is reset in this class.
     */
    private boolean isUnAddLoaded;

    /**
     * Serves as both the loading view and the empty view: it shows the loading gif at start and
     * the cardtip gif when both lists end up empty.
     */
    private LinearLayout emptyLayout;
    private GifMovieView emptyView;

    /**
     * Filled lazily by getHelper. Some callbacks read this field directly, which works because
     * initView has already called getHelper.
     */
    private DBHelper dbHelper = null;
    /**
     * Components shown in the added list; its order is what sortComponent turns into stored sort
     * values.
     */
    private List<Component> mData = new ArrayList<>();
    /**
     * Card-app entries shown in the unadded list, rebuilt by getComApp.
     */
    private List<ComponetApp> cData = new ArrayList<>();
    private Dao<CacheApp, Long> cappDao;
    private CacheApp app;
    private Dao<ComponetApp, String> componetAppDao;
    private Dao<Component, Long> comDao;

    /**
     * Static flags shared beyond this instance. The first is set just before an app is opened and
     * cleared in onDestroy; the other two are set when a lower entry is tapped.
     */
    public static boolean isComConfigActivity;
    public static String ComponetName = "";
    public static boolean isStartCompont;
    /**
     * App opened from a test version: looked up by id in the cache table, or a new CacheApp when
     * none is found, then filled from the server response.
     */
    private CacheApp testapp;
    /**
     * Test-version app id read from the cached app's testVersion JSON; getDataFromNet sends it.
     */
    private long appId;

    private Dao<Component, Long> componmentDao;

    /**
     * Returns the shared DBHelper instance, looked up once and then kept in the field.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    /**
     * Becomes true after any drop that moves a row, even if a later drag puts it back. Save
     * rewrites sort values only when this is true.
     */
    private boolean sortHasChange = false;

    /**
     * Moves an item by removing it and reinserting it at the target. For example, with from=0 and
     * to=2, [A,B,C,D] becomes [B,C,D] and then [B,C,A,D]. The checked state is moved the same way.
     */
    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    if (from != to) {
                        sortHasChange = true;
                        Component item = addedAdapter.getItem(from);
                        addedAdapter.remove(item);
                        addedAdapter.insert(item, to);
                        mAddedRecyclerview.moveCheckState(from, to);
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set when the base class's
        // onCreate runs.
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_component_config);
        initView();
    }

    /**
     * Binds views, attaches both adapters to the shared lists, shows the loading gif, and starts
     * the local and network loads. It then installs the delete and add listeners.
     */
    private void initView() {
        cancelTv = findViewById(R.id.cancel_edit);
        saveTv = findViewById(R.id.confirm_edit);

        saveTv.setOnClickListener(this);
        cancelTv.setOnClickListener(this);

        addedHeaderLayout = (LinearLayout) findViewById(R.id.added_header_layout);
        mAddedRecyclerview = (DragSortListViewWithScrollView) findViewById(R.id.added_componment_recy);
        // Single-choice mode lets the list track one checked row, which moveCheckState shifts on
        // every drop.
        mAddedRecyclerview.setChoiceMode(DragSortListView.CHOICE_MODE_SINGLE);
        addedAdapter = new ComponentConfigAddedAdapter(this, getHelper(), mData);
        mAddedRecyclerview.setAdapter(addedAdapter);
        mAddedRecyclerview.setDropListener(onDrop);

        mUnAddedRecyclerview = (RecyclerView) findViewById(R.id.unadd_componment_recy);
        RecyclerView.LayoutManager mLayoutManager =
                new WrapContentLinearLayoutManager(ComponentConfigActivity.this);
        mUnAddedRecyclerview.setLayoutManager(mLayoutManager);

        mUnAddedRecyclerview.addItemDecoration(new RecyclerViewDivider()
                .setDividerColor(Color.parseColor("#e3e3e3"))
                .setDividerWith(UICommonUtil.px2dp(this, 1)));

        unAddAdapter = new ComponentConfigUnAddAdapter(cData,
                ComponentConfigActivity.this, getHelper());
        mUnAddedRecyclerview.setAdapter(unAddAdapter);

        emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        emptyView = (GifMovieView) findViewById(R.id.empty_view);
        // The loading gif stays up until isShowNullDataLayout sees both lists loaded.
        emptyView.setMovieResource(R.drawable.iportal_loading);
        emptyLayout.setVisibility(View.VISIBLE);

        // The local load is synchronous and fills mData before the network request starts.
        // getComApp filters cData against mData when the response arrives, so mData must already
        // be filled.
        getAddedDataFromLocal();
        getComponetAppFromNet();

        // Delete asks for confirmation first. Fixed components are ignored silently, so no dialog
        // appears for them.
        addedAdapter.setOnDeleteListener(new ComponentConfigAddedAdapter
                .OnDeleteComListener() {
            @Override
            public void onDeleListener(int position) {
                final Component component = mData.get(position);
                if (AppOperationUtil.isComFixed(component.getComId())) {
                    //不处理
                } else {
                    AlertDialogUtil.confirm(ComponentConfigActivity.this,
                            new AlertDialogConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    try {
                                        // State 0 takes the component off the home page. The
                                        // matching user-component row is marked not indexed, or
                                        // created from the component when none exists.
                                        component.setState(0);
                                        dbHelper.getComponentDao().update(component);
                                        UserComponent cu = AppOperationUtil.queryUserCom(component.getComId());
                                        if (cu == null) {
                                            cu = new UserComponent(component);
                                        } else {
                                            cu.setIndex(false);
                                        }
                                        AppOperationUtil.createUserCom(cu);

                                        // The removed card leaves mData, and the header hides when
                                        // nothing is left. Fetching the lower list again lets the
                                        // card show there, because getComApp no longer finds it in
                                        // mData.
                                        mData.remove(component);
                                        addedAdapter.notifyDataSetChanged();
                                        if (mData.size() == 0) {
                                            addedHeaderLayout.setVisibility(View.GONE);
                                        }
                                        getComponetAppFromNet();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                }
                            }, "正在删除卡片");
                }
            }
        });

        unAddAdapter.setOnAddComListener(new ComponentConfigUnAddAdapter
                .OnAddComListener() {
            // Handles a tap on a lower entry. Card-only entries are registered as user components;
            // entries with a user-component row are switched on; the rest open their owning app.
            // Any exception is logged by the outer catch.
            @Override
            public void onAddComListener(int position) {//在未添加卡片列表，点击列表添加卡片
                try {
                    ComponetApp component = cData.get(position);

                    // Static values recording which card was tapped.
                    ComponetName = component.getComponetName();
                    isStartCompont = true;

                    // New cards go after the current largest sort value; for example, with a max
                    // of 105 the card gets 106.
                    int max = AppOperationUtil.queryMaxSort();
                    //判断是不是卡片appId为0的话就是卡片
                    if (component.getAppId() == 0) {
                        Component com = new Component();
                        com.setComId(component.getComponentId());
                        com.setName(component.getComponetName());
                        com.setType(1);
                        com.setState(component.getIndex());
                        com.setMainUrl("");
                        if (component.getComponentId() != 1) {
                            com.setSort(max + 1);
                        } else {
                            com.setSort(-2);
                        }
                        com.setSort(component.getSort());
                        com.setFixed(component.getFixed());
                        AppOperationUtil.createUserCom(new UserComponent(com));
                    }

                    // Whether a user-component row exists decides the path: if it does, the card
                    // is switched on in place; if not, the entry is treated as an app to open.
                    UserComponent cu = AppOperationUtil.queryUserCom(component.getComponentId());
                    if (cu != null) {
                        Component com = getHelper().getComponentDao()
                                .queryForId(cu.getComponentId());
                        // Component 1 is pinned with sort -2, ahead of the positive sorts handed
                        // out elsewhere. Other components go to the end and take the entry's fixed
                        // flag and icon.
                        if (component.getComponentId() != 1) {
                            com.setState(1);
                            com.setSort(max + 1);
                            com.setFixed(component.getFixed());
                            com.setIconUrl(component.getIconUrl());
                        } else {
                            com.setState(1);
                            com.setSort(-2);
                        }
                        dbHelper.getComponentDao().update(com);
                        if (cu == null) {
                            cu = new UserComponent(com);
                        } else {
                            // The user-component row is marked indexed and takes the same sort as
                            // the component row, so the home page and this screen agree on order.
                            cu.setIndex(true);
                            cu.setSort(com.getSort());
                        }
                        AppOperationUtil.createUserCom(cu);
                        // The entry leaves the lower list. Event type 1 reaches this activity's
                        // own subscriber while it is registered, and that subscriber reloads mData
                        // from the database.
                        cData.remove(component);

                        RefreshAddCardEvent eve = new RefreshAddCardEvent(1);
                        BusProvider.getInstance().post(eve);
                    } else {
                        // Only the first cached app for this origin id is used, ordered by sort.
                        // When the query is empty, app is cleared, so nothing is opened and the
                        // entry stays in the list.
                        List<CacheApp> list = DBQueryUtil.list("select c.* from " + "t_m_cacheapp" + " c where " + " c.orginAppId=? order by c.sort", CacheApp.class, new String[]{component.getAppId() + ""});
                        app = list.size() > 0 ? list.get(0) : null;
                        if (app != null) {
                            try {
                                // An empty testVersion is parsed as "{}", which has no "id", so
                                // the entry falls through to opening the cached app directly.
                                JSONObject testVersion = new JSONObject(TextUtils.isEmpty(app.getTestVersion()) ? "{}" : app.getTestVersion());
                                // The branch is chosen by the "id" key, but the value is read from
                                // "appId". If "appId" is missing or not numeric, the exception
                                // goes to the catch below, and the entry stays in cData because
                                // the remove call is skipped.
                                if (testVersion.has("id")) {//测试版本
                                    String idd = testVersion.getString("appId");
                                    appId = Long.parseLong(idd);
                                    getDataFromNet();
                                } else {
                                    ComponetAppOpenUtil openUtil = ComponetAppOpenUtil.getInstance(ComponentConfigActivity.this);
                                    // Both globals are set before open, so they are already in
                                    // place while the app is being opened from this screen.
                                    Urls.SetCommponet = 1;
                                    isComConfigActivity = true;
                                    openUtil.open(app);
                                    unAddAdapter.notifyDataSetChanged();
                                }
                                // The entry is removed right away, even in the test-version case,
                                // without waiting for the detail request.
                                cData.remove(component);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                SeuLogUtil.error(ex);
                            }
                        }
                    }
                    // Notifies on every path, including when app was null and nothing changed.
                    unAddAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_edit:
                if (getAppComHandler != null)
                    getAppComHandler.cancel(true);
                sendRefreshIndexComponent();
                this.finish();
                break;
            case R.id.confirm_edit:
                if (sortHasChange) {
                    sortComponent();
                }
                if (getAppComHandler != null)
                    getAppComHandler.cancel(true);
                sendRefreshIndexComponent();
                this.finish();
                break;
        }
    }

    /**
     * Posts the event asking the home page to reload its components.
     */
    private void sendRefreshIndexComponent() {
        RefreshIndexComponentEvent eve = new RefreshIndexComponentEvent();
        BusProvider.getInstance().post(eve);
    }

    /**
     * 获取测试版本数据
     */
    private void getDataFromNet() {
        // Sends the test-version app id. requestedId captures it, so the cache lookup uses the id
        // of this request even if another tap changes appId before the reply arrives.
        RequestParams params = new RequestParams();
        params.put("id", appId);
        final long requestedId = appId;
        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response != null) {
                            try {
                                // Result "1" marks success; any other result only logs the
                                // server's reason.
                                if (response.getString("result").equals("1")) {
                                    JSONObject data = response.getJSONObject("data");
                                    try {
                                        dbHelper = getHelper();
                                        cappDao = dbHelper.getCacheAppDao();
                                        testapp = cappDao.queryForId(requestedId);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                    // When the app is not cached, a new CacheApp is filled from
                                    // the reply. It is opened without being saved here.
                                    if (testapp == null) {
                                        testapp = new CacheApp();
                                    }
                                    JSONObjectUtil.setApp(data, testapp);
                                    ComponetAppOpenUtil openUtil = ComponetAppOpenUtil.getInstance(ComponentConfigActivity.this);
                                    Urls.SetCommponet = 1;
                                    isComConfigActivity = true;
                                    openUtil.open(testapp);
                                    unAddAdapter.notifyDataSetChanged();
                                } else {
                                    SeuLogUtil.error(TAG, Urls.Query_AppDetails_URL + response.getString("reason"));
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                            }
                        }
                        // The base handler's onSuccess runs after this handling, including when
                        // the response is null.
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


    /**
     * Static handle of the latest card-app request, so cancel and back can stop it. Each new call
     * overwrites it.
     */
    private static RequestHandle getAppComHandler;

    /**
     * Picks the logged-in or anonymous URL using MainActivity.isLogin. On success it clears the
     * card-app table, rebuilds it from the reply, caches non-card apps in the background, and then
     * rebuilds cData.
     */
    private void getComponetAppFromNet() {
        final RequestParams params = new RequestParams();
        String url = MainActivity.isLogin ? Urls.Component_App_URL : Urls.Component_App_AnonymousApp_URL;
        getAppComHandler = SeuHttpClient.getClient().post(url, params,
                new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if (response != null) {
                            try {
                                if (response.getString("result").equals("1")) {
                                    try {
                                        componetAppDao = getHelper().getComAppDao();
                                        // Every row is deleted before the rebuild. If the delete
                                        // fails, it is logged and createOrUpdate still overwrites
                                        // rows with matching ids.
                                        componetAppDao.executeRaw("delete from t_m_componet_app");
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                    JSONArray data = response.getJSONArray("data");
                                    List<CacheApp> apps = new ArrayList<CacheApp>();
                                    // Entries with id "0" hold cards; every other entry is also
                                    // collected as a CacheApp for the background cache write.
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject json = data.getJSONObject(i);
                                        if (!json.getString("id").equals("0")) {//除去卡片
                                            CacheApp a = JSONObjectUtil.analysisCacheApp(json);
                                            apps.add(a);
                                        }
                                        JSONObject jsonObject = data.getJSONObject(i);
                                        // Card widgets are kept only if a Component row with that
                                        // id exists locally, and the name comes from that row
                                        // rather than from the JSON.
                                        if (jsonObject.getString("id").equals("0")) {//卡片
                                            String iconUrl = "";
                                            JSONArray components = null;
                                            if (jsonObject.has("component")) {
                                                JSONObject jo = jsonObject.getJSONObject("component");
                                                components = jo.getJSONArray("widget");
                                            }
                                            if (jsonObject.has("iconUrl")) {
                                                iconUrl = jsonObject.getString("iconUrl");
                                            }
                                            if (components != null) {
                                                try {
                                                    comDao = getHelper().getComponentDao();
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                    SeuLogUtil.error(e);
                                                }
                                                for (int j = 0; j < components.length(); j++) {
                                                    JSONObject com = components.getJSONObject(j);
                                                    try {
                                                        // Errors are caught per widget here, so a widget
                                                        // with a non-numeric id or a failed query skips only
                                                        // itself.
                                                        Component component = comDao.queryForId(Long.parseLong(com.getString("id")));
                                                        if (component != null) {
                                                            ComponetApp componetApp = new ComponetApp();
                                                            if (jsonObject.has("orginAppId")) {
                                                                componetApp.setAppId(Integer.parseInt(jsonObject.getString("orginAppId")));
                                                            }
                                                            // Missing fields default to index 0, sort 0 and
                                                            // fixed 1.
                                                            componetApp.setIndex(com.has("index") ? Integer.parseInt(com.getString("index")) : 0);
                                                            componetApp.setSort(com.has("sort") ? Integer.parseInt(com.getString("sort")) : 0);
                                                            componetApp.setFixed(com.has("fixed") ? Integer.parseInt(com.getString("fixed")) : 1);
                                                            componetApp.setComponentId(Integer.parseInt(com.getString("id")));
                                                            // The row id joins user id and component id; for
                                                            // example, user 42 and component 7 give "42_7".
                                                            // createOrUpdate uses that id, so the same component
                                                            // listed twice ends up as one row, the last one
                                                            // written.
                                                            componetApp.setId(SeuMobileUtil.getCurrentUserId() + "_" + Integer.parseInt(com.getString("id")));
                                                            componetApp.setComponetName(component.getName());
                                                            // The widget icon is used when present; otherwise
                                                            // the entry-level icon, which may be empty.
                                                            componetApp.setIconUrl(com.has("iconUrl") ? com.getString("iconUrl") : iconUrl);
                                                            componetApp.setUserId(SeuMobileUtil.getCurrentUserId());
                                                            try {
                                                                componetAppDao.createOrUpdate(componetApp);
                                                            } catch (SQLException e) {
                                                                e.printStackTrace();
                                                                SeuLogUtil.error(e);
                                                            }
                                                        }
                                                    } catch (NumberFormatException nm) {
                                                        nm.printStackTrace();
                                                        SeuLogUtil.error(nm);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        SeuLogUtil.error(e);
                                                    }
                                                }
                                            }
                                        } else {
                                            // App entries keep every widget without checking for a
                                            // local Component and take the name from the JSON.
                                            // Here an empty widget icon also falls back to the
                                            // entry icon.
                                            String iconUrl = "";
                                            JSONArray components = null;
                                            if (jsonObject.has("iconUrl")) {
                                                iconUrl = jsonObject.getString("iconUrl");
                                            }
                                            if (jsonObject.has("component")) {
                                                JSONObject jo = jsonObject.getJSONObject("component");
                                                components = jo.getJSONArray("widget");
                                            }
                                            if (components != null) {
                                                for (int j = 0; j < components.length(); j++) {
                                                    JSONObject com = components.getJSONObject(j);
                                                    ComponetApp componetApp = new ComponetApp();
                                                    if (jsonObject.has("orginAppId"))
                                                        componetApp.setAppId(Integer.parseInt(jsonObject.getString("orginAppId")));
                                                    componetApp.setIndex(com.has("index") ? Integer.parseInt(com.getString("index")) : 0);
                                                    componetApp.setSort(com.has("sort") ? Integer.parseInt(com.getString("sort")) : 0);
                                                    componetApp.setFixed(com.has("fixed") ? Integer.parseInt(com.getString("fixed")) : 1);
                                                    // A non-numeric value here is not caught per widget.
                                                    // It reaches the outer catch, which skips the cache
                                                    // write and getComApp for the whole reply.
                                                    componetApp.setComponentId(Integer.parseInt(com.getString("id")));
                                                    componetApp.setId(SeuMobileUtil.getCurrentUserId() + "_" + Integer.parseInt(com.getString("id")));
                                                    componetApp.setComponetName(com.getString("name"));
                                                    componetApp.setIconUrl(com.has("iconUrl") && com.getString("iconUrl").length() != 0 ? com.getString("iconUrl") : iconUrl);
                                                    componetApp.setUserId(SeuMobileUtil.getCurrentUserId());
                                                    try {
                                                        componetAppDao.createOrUpdate(componetApp);
                                                    } catch (SQLException e) {
                                                        e.printStackTrace();
                                                        SeuLogUtil.error(e);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Cache rows are written on a background task; the table
                                    // rebuild above has already run on the callback thread.
                                    new MyInsertDBTask().execute(apps);
                                } else {
                                    // On a non-success result the table is not cleared. getComApp
                                    // below still rebuilds cData from whatever rows remain.
                                    toast(response.getString("reason"));
                                    SeuLogUtil.error(TAG, Urls.Component_App_URL + response.getString("reason"));
                                }
                                getComApp();
                                super.onSuccess(statusCode, headers, response);
                            } catch (Exception e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        isUnAddLoaded = true;
                        isShowNullDataLayout();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    /**
     * Always true in this class, so getComApp only looks at user components marked indexed.
     */
    boolean isIndex = true;

    /**
     * Rebuilds cData from the table for the current user, in sort order, keeping only entries with
     * a nonzero appId. Entries whose component is already indexed for this user are dropped, and
     * then any entry matching a card in mData is dropped.
     */
    private void getComApp() {//本地从数据库中查询数据
        cData.clear();
        List<ComponetApp> list = new ArrayList<ComponetApp>();
        list.addAll(DBQueryUtil.list("select a.* from "
                        + "t_m_componet_app"
                        + " a where"
                        + " a.userId=? order by a.sort;", ComponetApp.class,
                new String[]{SeuMobileUtil.getCurrentUserId() + ""}));
        for (ComponetApp app : list) {
            if (app.getAppId() != 0) {//先处理应用 卡片暂时不处理
                // A non-empty result means the user already has this component on the home page.
                List<Component> components = DBQueryUtil.list("select c.* from " +
                                "tbl_Component"
                                + " c, "
                                + "tbl_ComponentUser"
                                + " uc where "
                                + "uc.componentId=c.comId and uc.isIndex=? and uc.componentId=? and uc.userId=?"
                                + " order by uc.sort",
                        Component.class,
                        new String[]{(isIndex ? 1 : 0) + "", app.getComponentId() + "", SeuMobileUtil
                                .getCurrentUserId()
                                + ""});//选择有表的卡片
                if (components.size() > 0) {
                    continue;
                }
                cData.add(app);
            }
        }

        /***************过滤调重复的卡片(只显示一个，意思就是有表的卡片只显示无表中重复的一个，将重复卡片隐藏)*************************/
        List<ComponetApp> tempApp = new ArrayList<ComponetApp>();
        tempApp.clear();
        // An entry counts as a duplicate if it matches any mData card by component id or by name.
        // For example, entry 7 named "News" is hidden when mData holds card 9 also named "News".
        for (ComponetApp componetApp : cData) {
            boolean duplicate = false;
            for (Component com : mData) {
                if (componetApp.getComponentId() == com.getComId() || componetApp.getComponetName().equals(com.getName())) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                tempApp.add(componetApp);
            }
        }
        // Copies back into the same list instead of assigning a new one, because the adapter holds
        // the cData reference.
        cData.clear();
        for (ComponetApp componetApp : tempApp) {
            cData.add(componetApp);
        }

        unAddAdapter.notifyDataSetChanged();
        // Marks the lower list loaded only after cData is final, so the empty check sees the
        // filtered size.
        isUnAddLoaded = true;
        isShowNullDataLayout();
        unAddAdapter.notifyDataSetChanged();
    }

    /***
     * 若请求的数据都为空则显示数据为空的界面
     */
    private void isShowNullDataLayout() {
        Log.e("zjj", "isShowNullDataLayout: " + isUnAddLoaded);
        Log.e("zjj", "isShowNullDataLayout: " + isAddedLoaded);

        if (isUnAddLoaded && isAddedLoaded) {
            emptyLayout.setVisibility(View.GONE);
            if (cData.size() == 0 && mData.size() == 0) {
                addedHeaderLayout.setVisibility(View.GONE);

                emptyLayout.setVisibility(View.VISIBLE);
                emptyView.setMovieResource(R.drawable.cardtip);
            }
        }
    }


    /**
     * Saves each app with createOrUpdate. The first SQLException stops the loop, so later apps are
     * not written.
     */
    private void insertAppToDb(List<CacheApp> apps) {
        try {
            cappDao = getHelper().getCacheAppDao();
            for (CacheApp app : apps) {
                cappDao.createOrUpdate(app);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * 获取添加卡片，调整卡片
     */
    private void getAddedDataFromLocal() {
        mCompState = 1;
        try {
            List<Component> cs = AppOperationUtil.queryComponent(mCompState == 1);

            if (mCompState == 1) {
                mData.clear();
                for (Component component : cs) {
                    // Keeps only entries with a nonzero appId. When Urls.NeedMsg is 0, component 2
                    // is also dropped; for example, NeedMsg 0 and comId 2 means the entry is
                    // skipped.
                    if (component.getAppId() != 0 && (Urls.NeedMsg != 0 || component.getComId() != 2)) {
                        // Logged-in users see every remaining card. Anonymous users see only apps
                        // whose auth type is anonymous, proxy or trusted anonymous.
                        if (MainActivity.isLogin) {
                            mData.add(component);
                        } else {
                            if (component.getAppId() == 0) {
                                mData.add(component);
                            } else {
                                MicroApp load = AppOperationUtil.load(component.getAppId());
                                if (load.getAuthType() == IportalApp.AUTHTYPE_ANONYMOUS || load.getAuthType() == IportalApp.AUTHTYPE_PROXY || load.getAuthType() == IportalApp.AUTHTYPE_TRUSTEDANONYMOUS) {
                                    mData.add(component);
                                }
                            }
                        }
                    }
                }
                // The header shows only when there is at least one added card.
                isAddedLoaded = true;
                if (mData.size() == 0) {
                    addedHeaderLayout.setVisibility(View.GONE);
                } else {
                    addedHeaderLayout.setVisibility(View.VISIBLE);
                }
                isShowNullDataLayout();
                addedAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * Bus subscriber, active only between onResume and onPause. Type 1 reloads mData from the
     * database; it does not rebuild cData.
     */
    @Subscribe
    public void onReciveChat(RefreshAddCardEvent eve) {
        if (eve.type == 1) {//(当添加卡片时 该回调方法被执行)
            getAddedDataFromLocal();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Image loading is paused and resumed with the screen's visibility.
        ImageLoader.getInstance().resume();
        // Registration here is paired with unregister in onPause, so events reach this screen only
        // while it is in the foreground.
        BusProvider.getInstance().register(this);
    }

    public void onPause() {
        super.onPause();
        ImageLoader.getInstance().pause();
        BusProvider.getInstance().unregister(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static flag set before an app was opened from here.
        isComConfigActivity = false;
    }

    /**
     * Also stops the pending card-app request, but unlike Cancel it posts no refresh event.
     */
    public void onBackPressed() {
        super.onBackPressed();
        if (getAppComHandler != null)
            getAppComHandler.cancel(true);
    }


    /**
     * Runs insertAppToDb on a background thread. The pre- and post-execute hooks only call the
     * base class, so nothing updates the UI afterwards.
     */
    class MyInsertDBTask extends AsyncTask<Object, Integer, List<CacheApp>> {


        @Override
        protected List<CacheApp> doInBackground(Object... params) {
            // The first argument must be a List<CacheApp>; the unchecked cast would fail at first
            // use otherwise.
            List<CacheApp> apps = (List<CacheApp>) params[0];
            try {
                // Errors are logged and the same list is still returned, so a failed write never
                // reaches the caller.
                insertAppToDb(apps);
            } catch (Exception e) {
                SeuLogUtil.error(e);
            }
            return apps;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<CacheApp> result) {
            super.onPostExecute(result);
        }
    }


    /**
     * Rewrites sort values from the current list order, starting at 101; for example, three cards
     * get 101, 102 and 103. Both the component row and the user-component row are updated. An
     * exception stops the loop, and rows already written keep their new values.
     */
    private void sortComponent() {
        try {
            componmentDao = getHelper().getComponentDao();
            for (int i = 0; i < mData.size(); i++) {
                Component component = mData.get(i);
                int sort = i + 100 + 1;
                component.setSort(sort);
                componmentDao.update(component);
                UserComponent cu = AppOperationUtil.queryUserCom(component.getComId());
                if (cu == null) {
                    cu = new UserComponent(component);
                } else {
                    cu.setSort(sort);
                }
                AppOperationUtil.createUserCom(cu);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }


    }
}
