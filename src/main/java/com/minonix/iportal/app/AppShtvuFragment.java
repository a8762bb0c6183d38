/*
 * Shows the app-portal service page: a grid of recommended apps on top, a tab strip with a
 * ViewPager of category titles, and a vertical list of categories, each carrying its apps.
 * Creating the view wires everything and calls initApp, which either fetches the full app list
 * from the server (getAppFromNet stores it in the local cache table through MyInsertDBTask, whose
 * onPostExecute may call initData) or goes straight to initData. initData loads categories, and
 * queryCacheApp fills each category from the local table and rebuilds tabs and pager fragments.
 * The static isNeedGetNet flag, loaded from cache preferences, decides for some Urls.TargetType
 * values whether cached data is shown first and refreshed afterwards. Recommended apps come from
 * one of three request methods, chosen by Urls.TargetType and login state.
 */
package com.minonix.iportal.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.adapter.AppRecommendAdapter;
import com.minonix.iportal.adapter.AppShtvuAdapter;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.search.SingleSearchActivity;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AppCategoryUtil;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.QueryNetListener;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.WrapContentLinearLayoutManager;
import com.minonix.iportal.util.comTabView.OnTabSelectListener;
import com.minonix.iportal.util.comTabView.SkinSlidingTabLayout;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.RecyclerViewDivider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppShtvuFragment extends Fragment {

    private SkinSlidingTabLayout tabIndictor;//tab
    private ViewPager tabViewpager;
    private MainActivity activity;

    /**
     * Fetched in initAction and again in insertAppToDb, which runs on the AsyncTask's background
     * thread.
     */
    private Dao<CacheApp, Long> cappDao;
    private DBHelper dbHelper;

    private RecyclerView appRecyclerview; //分类应用列表
    private AppShtvuAdapter appShtvuRecyAdapter; //分类应用适配器
    /**
     * Sent as beginIndex with every app-list request; nothing in this class changes it, so
     * requests always start at 0.
     */
    private long beginIndex = 0;
    /**
     * Shared by reference with AppShtvuAdapter, so it is cleared and refilled in place rather than
     * replaced; queryCacheApp attaches each category's child apps to these same objects.
     */
    private List<AppCategory> appCategoryData = new ArrayList<>(); //分类应用数据
    /**
     * Tab titles, shared by reference with MyPagerAdapter; entry i names category i of
     * appCategoryData and page i of mFragments, which the tab and scroll listeners rely on.
     */
    private List<String> indicData = new ArrayList<>(); //指示器data
    /**
     * Shared by reference with AppRecommendAdapter and also handed to AppShtvuAdapter through
     * setCollectApps after each recommendation update.
     */
    private List<CacheApp> recommentAppList = new ArrayList<>();//推荐应用
    private RecyclerView recommendRecycler;//推荐应用列表
    private AppRecommendAdapter appRecommendAdapter; //推荐应用适配器
    private MyPagerAdapter pagerAdapter;
    /**
     * One SimpleCardFragment per tab title, rebuilt in queryCacheApp in the same order as
     * indicData.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    /**
     * Static, so it outlives this fragment instance; initAction reloads it from cache preferences,
     * initData's listener may clear it, and initApp, queryCacheApp and MyInsertDBTask read it to
     * choose between showing cached data and fetching from the server.
     */
    public static boolean isNeedGetNet;

    private LinearLayout emptyLayout;
    private GifMovieView emptyView;
    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;
    private ImageView searchIv;
    private LinearLayout noDataTv;
    private ImageView noData;
    private AppBarLayout appBarLayout;
    private TextView title;

    /**
     * 获取实例
     */
    public static AppShtvuFragment newInstance() {
        return new AppShtvuFragment();
    }

    /**
     * Lazily creates the helper from activity, so it works only after onAttach has set activity.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(activity);
        }
        return dbHelper;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a MainActivity; any other host throws
        // ClassCastException here.
        activity = (MainActivity) context;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initAction both wires the views and starts loading, so every new view of this fragment
        // triggers a fresh load.
        View view = inflater.inflate(R.layout.fragment_app, container, false);
        initAction(view);
        return view;
    }

    private void initAction(View view) {

        try {
            // A SQLException is only printed and cappDao keeps its previous value; insertAppToDb
            // fetches the DAO again before writing.
            cappDao = getHelper().getCacheAppDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        toolbar = (Toolbar) view.findViewById(R.id.toolbar_img);
        // Only the plain-color case is handled here; onHiddenChanged also sets the alternative
        // background when the flag is true.
        boolean isImage = PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar);
        if (!isImage) {
            toolbar.setBackgroundResource(R.color.primaryColor);

        }
        searchIv = (ImageView) view.findViewById(R.id.search_iv);
        noDataTv = (LinearLayout) view.findViewById(R.id.no_data);
        noData = (ImageView) view.findViewById(R.id.no_data_iv);
        appBarLayout = (AppBarLayout) view.findViewById(R.id.appbarlayout);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coor);
        emptyLayout = (LinearLayout) view
                .findViewById(R.id.empty_layout);
        emptyView = (GifMovieView) view.findViewById(R.id.empty_view);
        title = (TextView) view.findViewById(R.id.title_name);
        // For TargetType 329 the recommended section is hidden entirely; for 327 the
        // no-recommendation placeholder gets its own image.
        if (Urls.TargetType == 329){
            title.setText("文理服务");
            View viewById = view.findViewById(R.id.recommend_ll);
            viewById.setVisibility(View.GONE);
        }else if (Urls.TargetType==327){
            title.setText("服务");
            noData.setImageResource(R.drawable.apptip_njucm);
        }

        recommendRecycler = (RecyclerView) view.findViewById(R.id.recommend_recycler);

        tabIndictor = (SkinSlidingTabLayout) view
                .findViewById(R.id.tl_2);
        tabViewpager = (ViewPager) view.findViewById(R.id.tab_viewpager);
        // The adapter keeps the same mFragments and indicData lists, so queryCacheApp only needs
        // to refill them and call notifyDataSetChanged.
        pagerAdapter = new MyPagerAdapter(activity.getSupportFragmentManager(), mFragments, indicData);

        tabViewpager.setAdapter(pagerAdapter);
        // The pager must have its adapter before the tab layout is bound to it, so the tabs can
        // read the page count and titles.
        tabIndictor.setViewPager(tabViewpager);
        appRecyclerview = (RecyclerView) view.findViewById(R.id.app_recycler);


        // Four-column grid with a 10 dp white divider between recommended apps.
        recommendRecycler.setLayoutManager(new GridLayoutManager(activity, 4));
        recommendRecycler.addItemDecoration(new RecyclerViewDivider().setDividerColor(Color.WHITE).setDividerWith(UICommonUtil.dp2px(activity,10)));
        appRecommendAdapter = new AppRecommendAdapter(activity, recommentAppList);
        recommendRecycler.setAdapter(appRecommendAdapter);

        appShtvuRecyAdapter = new AppShtvuAdapter(activity, appCategoryData);
        // onScrolled and MoveToPosition cast this manager to LinearLayoutManager, so it must
        // remain one.
        appRecyclerview.setLayoutManager(new WrapContentLinearLayoutManager(activity));
        appRecyclerview.setAdapter(appShtvuRecyAdapter);
        // Read before initApp runs, because initApp branches on this value.
        isNeedGetNet = PreferenceUtil.getInstance(activity).queryCacheSysBoolean(SeuMobileUtil.isNeedGetNet);

        tabIndictor.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Selecting tab i also collapses the app bar and scrolls the category list to
                // category i, relying on tab order matching appCategoryData order.
                tabViewpager.setCurrentItem(position);
                tabIndictor.setCurrentTab(position);
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)
                        appBarLayout.getLayoutParams();

                CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
                // Feeds the app bar behavior a synthetic nested pre-scroll whose dy is the tab
                // strip's Y offset, pushing the bar up by that distance; the consumed array is a
                // throwaway.
                behavior.onNestedPreScroll(coordinatorLayout, appBarLayout, tabIndictor, 0, (int) tabIndictor.getY(), new int[]{0, 0}, 0);
                MoveToPosition(appRecyclerview, position);

            }

            @Override
            public void onTabReselect(int position) {
            }
        });

        appRecyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Keeps the pager in step with the list: if category 3 becomes the first visible
                // item, page 3 is selected.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int i = linearLayoutManager.findFirstVisibleItemPosition();
                tabViewpager.setCurrentItem(i);
            }
        });
        searchIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), SingleSearchActivity.class);
                // The search screen receives category "3" as an extra string.
                intent.putExtra("category", "3");
                startActivity(intent);
            }
        });
        initApp();
    }

    private void initApp() {
        // Hides the content and shows the loading animation until a request or initData makes the
        // content visible again.
        coordinatorLayout.setVisibility(View.GONE);
        emptyView.setMovieResource(R.drawable.iportal_loading);
        emptyLayout.setVisibility(View.VISIBLE);
        // Without network in the chosen branch nothing else starts, so the loading view stays on
        // screen until initApp runs again.
        if(Urls.TargetType == 901 || Urls.TargetType == 322 || Urls.TargetType == 327){
            // 已有缓存时先读本地分类，否则从网络获取
            if (!isNeedGetNet) {
                if (NetWorkHelper.isNetworkAvailable(activity)) {
                    getAppFromNet();
                }
            } else {
                if (NetWorkHelper.isNetworkAvailable(activity)) {
                    initData();
                }
            }
        }else{
            if (NetWorkHelper.isNetworkAvailable(activity)) {
                getAppFromNet();
            }
        }
    }
    /**
     * Loads the categories, then, independently of their result, requests the recommended apps.
     */
    private void initData() {
        AppCategoryUtil appCategoryUtil = new AppCategoryUtil(activity,0);
        appCategoryUtil.setQueryNetListener(new QueryNetListener<AppCategory>() {
            @Override
            public void queryDone(List<AppCategory> dataCollection) {
                // An empty or null category result, while isNeedGetNet is still true, clears
                // isNeedGetNet before calling getAppFromNet. For the three targets checked in MyInsertDBTask, this cleared
                // flag lets onPostExecute call initData again once the server data is stored.
                if(dataCollection != null && dataCollection.size()>0){
                    // A non-empty result replaces the category data in place, clears the tab
                    // titles, and leaves queryCacheApp to rebuild titles, child apps and pages.
                    coordinatorLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    appCategoryData.clear();
                    appCategoryData.addAll(dataCollection);
                    appShtvuRecyAdapter.notifyDataSetChanged();
                    indicData.clear();

                    queryCacheApp();
                }else if (isNeedGetNet){
                    isNeedGetNet = false;
                    getAppFromNet();
                }
            }
        });
        appCategoryUtil.queryCategorys();
        // Recommendations for TargetType 318, 901, 320, 335 and 319 come from the install-list
        // endpoints, chosen by login state; every other value uses getNewRecommendFromNet.
        if(Urls.TargetType == 318 || Urls.TargetType == 901 || Urls.TargetType == 320 ||
                Urls.TargetType == 335 || Urls.TargetType == 319){
            //已登录获取用户的推荐应用 没有登录获取匿名用户的推荐应用
            if (SeuMobileUtil.getCurrentUser()!=null) {
                installAppFromNet();
            } else {
                installAppAnonyFromNet();
            }

        }else{
            getNewRecommendFromNet();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // ImageLoader is resumed and the bus registered on every resume; both are undone in
        // onDestroyView.
        ImageLoader.getInstance().resume();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ImageLoader.getInstance().pause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            boolean isImage = PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar);
            if (!isImage) {
                toolbar.setBackgroundResource(R.color.primaryColor);
            } else {
                toolbar.setBackgroundResource(R.color.toum_color);
            }
            initApp();
        }
    }

    /**
     * Rebuilds tab titles and pager fragments from appCategoryData and attaches each category's
     * apps from the local cache. Trace: a first run with isNeedGetNet false reaches here through
     * the server fetch, skips the refresh below and stores true; on the next view creation
     * initAction reads true, initData shows cached categories here, and the refresh below
     * downloads the list again without redrawing, because onPostExecute skips initData while the
     * flag is true.
     */
    private void queryCacheApp() {
        indicData.clear();
        mFragments.clear();
        for (int i = 0; i < appCategoryData.size(); i++) {
            String name = appCategoryData.get(i).getName();
            indicData.add(name);
            // The category id is narrowed from long to int before being put into the query text.
            int id = (int) appCategoryData.get(i).getCategoryId();
            String query;
            List<CacheApp> apps = new ArrayList<>();
            if (id != -1) {
                // categoryIds is matched as a comma-wrapped list: id 12 matches ",3,12,7," but not
                // ",112,"; only apps with canEnter = 1 are kept, ordered by sort.
                query = "select a.* from t_m_cacheapp a " +
                        " where a.categoryIds like '%," + id + ",%' and a.canEnter = 1 " +
                        " order by a.sort ;";
                List<CacheApp> list = DBQueryUtil.list(query, CacheApp.class);
                apps = list;
                appCategoryData.get(i).setChildrenApps(apps);
            } else {
                // 分类id为-1时显示收藏应用
                List<CacheApp> collectApps = AppCollectUtil.listCollect();
                apps = collectApps;
                appCategoryData.get(i).setChildrenApps(apps);
            }
        }

        // Runs after the loop, so titles and fragments stay the same length and in the same order.
        for (String name :
                indicData) {
            mFragments.add(SimpleCardFragment.getInstance(name));
        }
        tabIndictor.notifyDataSetChanged();
        pagerAdapter.notifyDataSetChanged();
        // For TargetType 901, 322 and 327 with the flag set, the cached view just built is
        // followed by a server refresh when the network is available.
        if(Urls.TargetType == 901 || Urls.TargetType == 322|| Urls.TargetType == 327){
            if (isNeedGetNet) {
                if (NetWorkHelper.isNetworkAvailable(activity)) {
                    getAppFromNet();
                }
            }
        }

        // Writes the preference only; the static field changes only when initAction reads the
        // preference on the next view creation.
        PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isNeedGetNet, true);


    }

    /**
     * Pages and titles are read from the outer lists at call time, so getPageTitle depends on
     * indicData being at least as long as mFragments.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> mFragments;
        private List<String> titles;

        public MyPagerAdapter(FragmentManager fm,
                              List<Fragment> mFragments, List<String> jobtitles) {
            super(fm);
            this.mFragments = mFragments;
            this.titles = jobtitles;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
    }

    /**
     * Puts the item at pos flush with the top of the list, then sets stack-from-end on the same
     * manager; the manager must be a LinearLayoutManager.
     */
    public static void MoveToPosition(RecyclerView recyclerView, int pos) {
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        manager.scrollToPositionWithOffset(pos, 0);
        manager.setStackFromEnd(true);
    }


    /**
     * Requests the full app list, using the logged-in or anonymous URL depending on the current
     * user, with pageSize 0 and the login requirement taken from MainActivity.isLogin.
     */
    private void getAppFromNet() {
        RequestParams params = new RequestParams();
        // Both branches below overwrite this initial value.
        String Requst_APP_URL = Urls.Query_Index_App_URL;
        //是否登录
        if (SeuMobileUtil.getCurrentUser() != null) {
            Requst_APP_URL = Urls.Query_Index_App_URL;
        } else {
            Requst_APP_URL = Urls.Query_Index_App_Anony_URL;
        }

        params.put("beginIndex", beginIndex);
        params.put("pageSize", 0);
        params.setNeedLogin(MainActivity.isLogin);
        SeuHttpClient.getClient().post(Requst_APP_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // Only result "1" is treated as success; each entry of data.ranks is
                        // converted to a CacheApp.
                        if (response.getString("result").equals("1")) {
                            JSONObject object = response.getJSONObject("data");
                            JSONArray array = object.getJSONArray("ranks");
                            List<CacheApp> apps = new ArrayList<CacheApp>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject appObject = array.getJSONObject(i);
                                CacheApp ca = JSONObjectUtil.analysisCacheApp(appObject);
                                apps.add(ca);
                            }

                            // Started before the size check, so an empty list still clears the
                            // cache table and still reaches onPostExecute.
                            new MyInsertDBTask().execute(apps);
                            // An empty list switches the loading animation to the no-data image;
                            // otherwise the content is shown before initData repopulates it.
                            if (apps.size() == 0) {
                                coordinatorLayout.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                                emptyView.setMovieResource(R.drawable.no_data);
                            } else {

                                emptyLayout.setVisibility(View.GONE);
                                coordinatorLayout.setVisibility(View.VISIBLE);
                            }

                        } else {
                            // On a result other than "1" the loading layout stays visible with the
                            // no-data image, and the server's reason is logged.
                            emptyView.setMovieResource(R.drawable.no_data);
                            SeuLogUtil.error("TAG", response.getString("reason"));
                        }

                        // Called only after parsing succeeds; an exception above skips it and is
                        // only logged.
                        super.onSuccess(statusCode, headers, response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();

            }
        });


    }

    /**
     * Writes the downloaded apps to the database off the main thread, then decides on the main
     * thread whether to reload the screen from the cache.
     */
    class MyInsertDBTask extends AsyncTask<Object, Integer, List<CacheApp>> {

        @Override
        protected List<CacheApp> doInBackground(Object... paramses) {
            // execute is always given a single List<CacheApp>, so the first argument is cast back
            // to it.
            List<CacheApp> apps = (List<CacheApp>) paramses[0];
            try {
                insertAppToDb(apps);
            } catch (Exception e) {
                // Errors are logged and the list is still returned, so onPostExecute runs even if
                // the write failed.
                SeuLogUtil.error(e);
            }
            return apps;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<CacheApp> apps) {
            // For TargetType 901, 322 and 327 the screen reloads only when isNeedGetNet is false;
            // when true, cached data is already shown and this fetch only refreshes the table for
            // the next visit.
            if(Urls.TargetType == 901 || Urls.TargetType == 322|| Urls.TargetType == 327){
                if (!isNeedGetNet) {
                    initData();
                }
            }else{
                initData();
            }
            super.onPostExecute(apps);
        }

    }

    /**
     * Replaces the whole cache table: all rows are deleted, then each app is created or updated; a
     * SQLException partway leaves the rows written so far and skips the rest.
     */
    private void insertAppToDb(List<CacheApp> cacheApps) {
        try {
            cappDao = getHelper().getCacheAppDao();
            cappDao.executeRaw("delete from t_m_cacheapp");
            for (CacheApp cacheApp : cacheApps) {
                cappDao.createOrUpdate(cacheApp);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

    }

    /**
     * 匿名安装列表
     */
    private void installAppAnonyFromNet() {
        // Sends device model, OS release and a hashed device serial with fixed clientType and
        // version values to the anonymous default-app endpoint.
        RequestParams params = new RequestParams();
        params.put("mobileId", SeuMobileUtil.getUserSerialNoMd5(activity));
        params.put("mobileType", SeuMobileUtil.getPhoneModel());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        params.put("version", "1.3.1");

        SeuHttpClient.getClient().post(Urls.Get_Default_App_Anony_URL,
                params, new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode,
                                          Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        //显示没有数据到界面
                        recommendRecycler.setVisibility(View.GONE);
                        noDataTv.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(int statusCode,
                                          Header[] headers, JSONObject response) {
                        if (response != null) {
                            try {
                                if (response.getString("result")
                                        .equals("1")) {

                                    JSONArray array = response.getJSONArray("data");
                                    List<CacheApp> apps = new ArrayList<CacheApp>();
                                    if (array.length() > 0) {
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject object = array.getJSONObject(i);
                                            // Entries whose id is "0" are skipped.
                                            if(object.getString("id").equals("0")){
                                                continue;
                                            }
                                            CacheApp ca = JSONObjectUtil.analysisCacheApp(object);
                                            apps.add(ca);
                                            // The shared list is cleared and refilled after each
                                            // kept app, so adapters are notified once per entry;
                                            // for ids 5, 0, 9 the list becomes [5], then [5, 9].
                                            recommentAppList.clear();
                                            recommentAppList.addAll(apps);
                                            if (recommentAppList.size() == 0) {
                                                recommendRecycler.setVisibility(View.GONE);
                                                noDataTv.setVisibility(View.VISIBLE);
                                            } else {
                                                recommendRecycler.setVisibility(View.VISIBLE);
                                                noDataTv.setVisibility(View.GONE);
                                            }
                                            appRecommendAdapter.notifyDataSizeChanged(recommentAppList);
                                            appShtvuRecyAdapter.setCollectApps(recommentAppList);
                                            appShtvuRecyAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        recommendRecycler.setVisibility(View.GONE);
                                        noDataTv.setVisibility(View.VISIBLE);
                                    }


                                }
                                // Runs for every non-null response, so a result other than "1"
                                // keeps the previous recommendations and decides visibility from
                                // them.
                                if (recommentAppList.size() == 0) {
                                    recommendRecycler.setVisibility(View.GONE);
                                    noDataTv.setVisibility(View.VISIBLE);
                                } else {
                                    recommendRecycler.setVisibility(View.VISIBLE);
                                    noDataTv.setVisibility(View.GONE);
                                }



                            } catch (JSONException e1) {
                                SeuLogUtil.error(e1);
                            }
                        }else{
                            recommendRecycler.setVisibility(View.GONE);
                            noDataTv.setVisibility(View.VISIBLE);
                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });

    }


    /**
     * 登陆列表
     */
    private void installAppFromNet() {
        // Same request as the anonymous version but sent to the logged-in endpoint with login
        // required, and the phone model is trimmed.
        RequestParams params = new RequestParams();
        params.put("mobileId", SeuMobileUtil.getUserSerialNoMd5(activity));
        params.put("mobileType", SeuMobileUtil.getPhoneModel().trim());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        params.put("version", "1.3.1");
        params.setNeedLogin(true);

        SeuHttpClient.getClient().post(Urls.Get_Default_App_URL,
                params, new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode,
                                          Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        recommendRecycler.setVisibility(View.GONE);
                        noDataTv.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(int statusCode,
                                          Header[] headers, JSONObject response) {
                        if (response != null) {
                            try {
                                if (response.getString("result").equals("1")) {
                                    JSONArray array = response
                                            .getJSONArray("data");
                                    List<CacheApp> appsList = new ArrayList<CacheApp>();
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.getJSONObject(i);
                                        // Entries whose id is "0" are skipped, and, as in the
                                        // anonymous version, the shared list is refilled after
                                        // each kept entry.
                                        if(object.getString("id").equals("0")){
                                            continue;
                                        }
                                        CacheApp ca = JSONObjectUtil.analysisCacheApp(object);
                                        appsList.add(ca);
                                        recommentAppList.clear();

                                        recommentAppList.addAll(appsList);
                                        if (recommentAppList.size() == 0) {
                                            recommendRecycler.setVisibility(View.GONE);
                                            noDataTv.setVisibility(View.VISIBLE);
                                        } else {
                                            recommendRecycler.setVisibility(View.VISIBLE);
                                            noDataTv.setVisibility(View.GONE);
                                        }
                                        appRecommendAdapter.notifyDataSizeChanged(recommentAppList);
                                        appShtvuRecyAdapter.setCollectApps(recommentAppList);
                                        appShtvuRecyAdapter.notifyDataSetChanged();
                                    }
                                }

                            } catch (JSONException e1) {
                                SeuLogUtil.error(e1);
                            }
                        }else{
                            recommendRecycler.setVisibility(View.GONE);
                            noDataTv.setVisibility(View.VISIBLE);
                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // onFinish follows success or failure, so the final visibility always
                        // reflects whatever recommentAppList holds at that point.
                        if (recommentAppList.size() == 0) {
                            recommendRecycler.setVisibility(View.GONE);
                            noDataTv.setVisibility(View.VISIBLE);
                        } else {
                            recommendRecycler.setVisibility(View.VISIBLE);
                            noDataTv.setVisibility(View.GONE);
                        }
                    }

                });

    }


    /**
     * 获取推荐应用
     */
    private void getNewRecommendFromNet() {
        // Only the URL depends on login; both branches send clientType "android" and count 8.
        RequestParams params = new RequestParams();
        String Requst_APP_URL;
        if (SeuMobileUtil.getCurrentUser() != null) {
            Requst_APP_URL = Urls.Recommond_User_App;
            params.put("clientType", "android");
            params.put("count", 8);

        } else {
            Requst_APP_URL = Urls.Recommond_Anony_App;
            params.put("clientType", "android");
            params.put("count", 8);
        }
        SeuHttpClient.getClient().post(Requst_APP_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                recommendRecycler.setVisibility(View.GONE);
                noDataTv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONObject object = response.getJSONObject("data");

                            // Recommended apps are read from data.appVOslist rather than a
                            // top-level array.
                            JSONArray array = object.getJSONArray("appVOslist");
                            List<CacheApp> apps = new ArrayList<CacheApp>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject appObject = array.getJSONObject(i);
                                CacheApp ca = JSONObjectUtil.analysisCacheApp(appObject);
                                // Every entry is parsed but only the first eight are kept: 12
                                // entries yield 8 apps.
                                if(apps.size()<8){
                                    apps.add(ca);
                                }
                            }
                            recommentAppList.clear();
                            recommentAppList.addAll(apps);

                            if (recommentAppList.size() == 0) {
                                recommendRecycler.setVisibility(View.GONE);
                                noDataTv.setVisibility(View.VISIBLE);
                            } else {
                                recommendRecycler.setVisibility(View.VISIBLE);
                                noDataTv.setVisibility(View.GONE);
                            }
                            appRecommendAdapter.notifyDataSizeChanged(recommentAppList);
                            appShtvuRecyAdapter.setCollectApps(recommentAppList);
                            appShtvuRecyAdapter.notifyDataSetChanged();

                        } else {
                            // A result other than "1" hides the grid but leaves recommentAppList
                            // unchanged.
                            recommendRecycler.setVisibility(View.GONE);
                            noDataTv.setVisibility(View.VISIBLE);
                        }

                        // Skipped when parsing throws; the exception is only logged and the
                        // visibility set before it stays.
                        super.onSuccess(statusCode, headers, response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }else{
                    recommendRecycler.setVisibility(View.GONE);
                    noDataTv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();

            }
        });

    }
}
