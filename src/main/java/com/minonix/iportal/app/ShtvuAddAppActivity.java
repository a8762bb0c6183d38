/*
 * Shows an app-editing screen: a draggable grid of the user's collected apps above a category tab
 * strip and a vertical list of categories with their apps. A loading animation shows first. Then,
 * depending on the target type and a cached flag, the screen either fetches the app list from the
 * server and replaces the local cache table on a background task, or loads categories straight
 * from local data. getCollectApp rebuilds the tab titles, the fragments, each category's apps and
 * the collected-app list that both adapters share, then reveals the content. The same rebuild runs
 * again for each type-1 collect event received while the bus registration is active.
 */
package com.minonix.iportal.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.adapter.ShtvuAddAppAdapter;
import com.minonix.iportal.adapter.ShtvuGridViewAdapter;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.CollectAppEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AppCategoryUtil;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.QueryNetListener;
import com.minonix.iportal.util.ReorderUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.comTabView.OnTabSelectListener;
import com.minonix.iportal.util.comTabView.SkinSlidingTabLayout;
import com.minonix.iportal.view.DragSortShtvuGridView;
import com.minonix.iportal.view.GifMovieView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShtvuAddAppActivity extends SudyActivity {
    /**
     * Read from cached preferences at start; getCollectApp saves it as true, so later visits for
     * the two checked target types skip the server and read the database.
     */
    private boolean isNeedGetNet;
    /**
     * Sent as the paging start of the app request; nothing in this class changes it from 0.
     */
    private long beginIndex = 0;
    private ShtvuAddAppAdapter appShtvuRecyAdapter;
    private List<AppCategory> appCategoryData = new ArrayList<>();
    private RequestHandle getAppHandler;
    private TextView cancelBtn, confirmBtn;
    private DragSortShtvuGridView dragSortShtvuGridView;
    private ShtvuGridViewAdapter gridViewAdapter;
    private LinearLayout rootLayout, emptyLayout;
    private RecyclerView recyclerView;
    private Dao<CacheApp, Long> cappDao;
    private DBHelper dbHelper;
    private Intent intent;
    private SkinSlidingTabLayout tabIndictor;
    private ViewPager tabViewpager;
    private MyPagerAdapter pagerAdapter;
    private List<String> indicData = new ArrayList<>();
    private GifMovieView emptyView;
    /**
     * Static, so other classes can read it. getCollectApp sets it to true when exactly 15 apps are
     * collected and to false when fewer are collected; above 15 it keeps its previous value.
     */
    public static boolean istwl=false;

    /**
     * Creates the helper lazily on first use, so insertAppToDb can run before anything else has
     * touched the database.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    /**
     * One list instance is shared by the grid adapter, the reorder listener and the category
     * adapter, so it is cleared and refilled in place and never reassigned.
     */
    private List<CacheApp> shtvuCollectApps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the base class already sees false during its own
        // onCreate.
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shtvu_add_app);
        initView();
    }

    /**
     * Holds one fragment per category title; MyPagerAdapter takes its count and pages from here,
     * so it must stay the same length as indicData.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();

    private void initView() {
        // Raised for as long as this screen exists; onDestroy lowers it again.
        SeuMobileApplication.AppEdit = true;
        intent = getIntent();
        isNeedGetNet = PreferenceUtil.getInstance(ShtvuAddAppActivity.this).queryCacheSysBoolean(SeuMobileUtil.isNeedGetNet);
        cancelBtn = (TextView) findViewById(R.id.cancel_edit);
        confirmBtn = (TextView) findViewById(R.id.confirm_edit);
        cancelBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        rootLayout = (LinearLayout) findViewById(R.id.add_layout);
        emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        emptyView = (GifMovieView) findViewById(R.id.empty_view);
        emptyView.setMovieResource(R.drawable.iportal_loading);
        // The content stays hidden behind the loading animation until getCollectApp succeeds, so a
        // failed or skipped load leaves the loading view on screen.
        rootLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        dragSortShtvuGridView = (DragSortShtvuGridView) findViewById(R.id.addapp_gridview);
        tabIndictor = ((SkinSlidingTabLayout) findViewById(R.id.tl_2)); //滑动指示
        tabViewpager = (ViewPager) findViewById(R.id.tab_viewpager); //内容部分
        pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        tabViewpager.setAdapter(pagerAdapter);   /*设置adapter*/

        // Binding the tab strip to the pager makes it take its titles from
        // MyPagerAdapter.getPageTitle.
        tabIndictor.setViewPager(tabViewpager);
        recyclerView = (RecyclerView) findViewById(R.id.app_Recy);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Dragging in the grid reorders shtvuCollectApps itself, which is the same list the
        // category adapter later receives.
        gridViewAdapter = new ShtvuGridViewAdapter(this, shtvuCollectApps,0,shtvuCollectApps);
        dragSortShtvuGridView.setAdapter(gridViewAdapter);
        dragSortShtvuGridView.setOnReorderingListener(new ShtvuSpecialOnReorderListener(gridViewAdapter, shtvuCollectApps));

        appShtvuRecyAdapter = new ShtvuAddAppAdapter(this, appCategoryData, shtvuCollectApps);
        recyclerView.setAdapter(appShtvuRecyAdapter);

        // Tab, pager page and category row share one index, because getCollectApp builds the
        // titles in category order.
        tabIndictor.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                tabViewpager.setCurrentItem(position); //定位被选中的
                tabIndictor.setCurrentTab(position); //定位
                // Scrolls the category list so the chosen category sits at the top.
                moveToPosition(recyclerView, position); //定位recyclerview
            }

            @Override
            public void onTabReselect(int position) {
            }
        });


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The first visible category row drives the pager, which keeps the tab strip in
                // step with manual scrolling.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int position = layoutManager.findFirstVisibleItemPosition();
                tabViewpager.setCurrentItem(position);
            }
        });

        initApp();
    }

    /**
     * For target types 901 and 322, a false flag with a network fetches from the server, and a
     * true flag with a network reads the database. Any other type fetches whenever a network is
     * available. With no network nothing loads.
     */
    private void initApp() {
        if (Urls.TargetType == 901
                || Urls.TargetType == 322) {
            if (!isNeedGetNet) {
                if (NetWorkHelper.isNetworkAvailable(this)) {
                    getAppFromNet();
                }
            } else if (isNeedGetNet && NetWorkHelper.isNetworkAvailable(this)) {
                initData();
            }
        } else {
            if (NetWorkHelper.isNetworkAvailable(this)) {
                getAppFromNet();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Both buttons leave the same way, through back().
        switch (view.getId()) {
            case R.id.cancel_edit:
                back();
                break;
            case R.id.confirm_edit:
                back();
                break;
        }
    }

    private void back() {
        // Before closing, it reports RESULT_OK and stores isRefreshCollect as true so the caller
        // can reload its collected apps.
        setResult(RESULT_OK);
        PreferenceUtil.getInstance(ShtvuAddAppActivity.this).savePersistSys("isRefreshCollect", true);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stores the same refresh flag as back(), so leaving with the system back key has the same
        // effect.
        PreferenceUtil.getInstance(ShtvuAddAppActivity.this).savePersistSys("isRefreshCollect", true);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        ImageLoader.getInstance().resume();
        // Bus events reach onReciveChat only while this registration holds; it lasts until
        // onDestroy.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SeuMobileApplication.AppEdit = false;
        ImageLoader.getInstance().pause();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Picks the logged-in or the anonymous URL depending on whether a current user exists, and
     * sends beginIndex with a page size of 0. Only result "1" is treated as success: each entry of
     * data.ranks is parsed into a CacheApp.
     */
    private void getAppFromNet() {
        RequestParams params = new RequestParams();
        String url = SeuMobileUtil.getCurrentUser() != null ?
                Urls.Query_Index_App_URL : Urls.Query_Index_App_Anony_URL;
        params.put("beginIndex", beginIndex);
        params.put("pageSize", 0);
        params.setNeedLogin(MainActivity.isLogin);
        getAppHandler = SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                try {
                    if (jsonObject != null) {
                        if (jsonObject.getString("result").equals("1")) {
                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            JSONArray infosArr = dataObj.getJSONArray("ranks");
                            List<CacheApp> apps = new ArrayList<CacheApp>();
                            for (int i = 0; i < infosArr.length(); i++) {
                                JSONObject thisObj = infosArr.getJSONObject(i);
                                CacheApp capp = JSONObjectUtil.analysisCacheApp(thisObj);
                                apps.add(capp);
                            }
                            // The database write runs off the main thread; the task's
                            // onPostExecute then loads categories from the refreshed table.
                            new MyInsertDBTask().execute(apps);

                            // Even with zero apps the insert task still runs and empties the cache
                            // table; the no-data image replaces the loading animation.
                            if (apps.size() == 0) {
                                emptyLayout.setVisibility(View.VISIBLE);
                                emptyView.setMovieResource(R.drawable.no_data);
                            }
                        } else {
                            // For any other result code, the no-data image shows and the server's
                            // reason is logged.
                            emptyView.setMovieResource(R.drawable.no_data);
                            SeuLogUtil.error("TAG", jsonObject.getString("reason"));
                        }
                        super.onSuccess(statusCode, headers, jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }

            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Rebuilds everything shown from appCategoryData, which must already be filled by initData.
     */
    private void getCollectApp() {
        indicData.clear();
        mFragments.clear();
        for (int j = 0; j < appCategoryData.size(); j++) {
            String text = appCategoryData.get(j).getName();
            indicData.add(text);
            int categoryId = (int) appCategoryData.get(j).getCategoryId();
            // A category id of -1 stands for the collection category and gets the collected apps.
            // Other categories query the cache table for enterable apps, sorted. For id 7 the
            // pattern matches a categoryIds value of ",3,7,12," but not ",17,", so stored ids need
            // commas on both sides.
            if (categoryId != -1) {
                String sql = "select a.* from t_m_cacheapp a  where a.categoryIds like '%,"+categoryId+",%' and a.canEnter = 1 order by a.sort ;";
                List<CacheApp> apps = DBQueryUtil.list(sql, CacheApp.class);
                appCategoryData.get(j).setChildrenApps(apps);
            }else {
                List<CacheApp> collectApps = AppCollectUtil.listCollect();
                appCategoryData.get(j).setChildrenApps(collectApps);
            }

        }

        // The fragments are created after all the titles, one per title, so the pager and the tabs
        // agree on count.
        for (String text : indicData) {
            mFragments.add(SimpleCardFragment.getInstance(text));
        }
        tabIndictor.notifyDataSetChanged();
        pagerAdapter.notifyDataSetChanged();

        // The shared list is refilled in place so the grid adapter and the reorder listener keep
        // seeing it.
        List<CacheApp> collectApps = AppCollectUtil.listCollect();
        shtvuCollectApps.clear();
        shtvuCollectApps.addAll(collectApps);
        //手动添加最后一个
        if(AppCollectUtil.listCollect().size()<15){
            CacheApp capp = new CacheApp();
            capp.setType(5);
            capp.setLast(true);
            capp.setDownload(true);
            capp.setIconUrl(String.valueOf(R.drawable.ztj));
            shtvuCollectApps.add(capp);
            istwl = false;
        }else if (AppCollectUtil.listCollect().size()==15){
            CacheApp capp = new CacheApp();
            capp.setType(5);
            capp.setLast(true);
            capp.setDownload(true);
            capp.setIconUrl(String.valueOf(R.drawable.ztj));
            shtvuCollectApps.add(capp);
            istwl = true;
        }
        // Hands the refilled list to the category adapter before both adapters are refreshed.
        appShtvuRecyAdapter.setCollectApps(shtvuCollectApps);

        gridViewAdapter.notifyDataSetChanged();
        appShtvuRecyAdapter.notifyDataSetChanged();

        emptyLayout.setVisibility(View.GONE);
        rootLayout.setVisibility(View.VISIBLE);
        //获取数据成功，首页不再调接口，直接读库
        PreferenceUtil.getInstance(ShtvuAddAppActivity.this).saveCacheSys(SeuMobileUtil.isNeedGetNet, true);
    }

    //点击收藏添加appevent
    @Subscribe
    public void onReciveChat(CollectAppEvent event) {
        if (event.type == 1) {
            getCollectApp();
        }
    }

    /**
     * Writes the fetched apps to the cache table in the background and returns the same list
     * unchanged.
     */
    class MyInsertDBTask extends AsyncTask<Object, Integer, List<CacheApp>> {

        @Override
        protected List<CacheApp> doInBackground(Object... objects) {
            // Expects exactly one argument, the parsed app list, as passed by getAppFromNet.
            List<CacheApp> apps = (List<CacheApp>) objects[0];
            try {
                //1.把获取的数据保存至app 数据库中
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
            //2.从数据库中加载app
            if (Urls.TargetType == 901
                    || Urls.TargetType == 322) {
                if (!isNeedGetNet) {
                    initData();
                }
            } else {
                initData();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * The table is emptied first, so apps missing from the latest response do not stay behind.
     * Each app is then written with createOrUpdate, and database errors are logged rather than
     * thrown.
     */
    private void insertAppToDb(List<CacheApp> apps) {
        try {
            cappDao = getHelper().getCacheAppDao();
            cappDao.executeRaw("delete from t_m_cacheapp");
            for (CacheApp app : apps) {
                cappDao.createOrUpdate(app);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

    }

    /**
     * AppCategoryUtil delivers the categories through the listener. Only a non-empty result
     * replaces appCategoryData and triggers getCollectApp; a null or empty result leaves the
     * loading view shown.
     */
    private void initData() {
        AppCategoryUtil appCategoryUtil = new AppCategoryUtil(this, 0);
        appCategoryUtil.setQueryNetListener(new QueryNetListener<AppCategory>() {
            @Override
            public void queryDone(List<AppCategory> data) {
                if (data != null && data.size() > 0) {
                    appCategoryData.clear();
                    appCategoryData.addAll(data);
                    appShtvuRecyAdapter.notifyDataSetChanged();
                    //根据分类创建指示器和fragment
                    indicData.clear();
                    getCollectApp();
                }
            }
        });
        appCategoryUtil.queryCategorys();
    }

    /**
     * Uses the grid's adapter and the shared collected list, so a drag changes the order every
     * view of that list sees.
     */
    class ShtvuSpecialOnReorderListener implements DragSortShtvuGridView.OnReorderingListener {

        private ShtvuGridViewAdapter adapter;
        private List<CacheApp> collectData;

        public ShtvuSpecialOnReorderListener(ShtvuGridViewAdapter adapter, List<CacheApp> collectData) {
            this.adapter = adapter;
            this.collectData = collectData;
        }

        @Override
        public void onReordering(int fromPosition, int toPosition) {
            // The adapter moves the item first; ReorderUtil then works on the already reordered
            // list before the grid is redrawn.
            adapter.reorder(fromPosition, toPosition);
            //收藏列表重排序
            ReorderUtil.getInstance().reorder(collectData);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Count, titles and pages all come from mFragments and indicData, which getCollectApp fills to
     * the same length before notifying.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return indicData.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
    }
    /**
     * Puts the item at mIndex at the very top with no offset, then turns on stacking from the end.
     */
    public static void moveToPosition(RecyclerView recyclerView, int mIndex) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        //设置RecyclerView 滚动位置,移动改变的位置一直在第一个
        layoutManager.scrollToPositionWithOffset(mIndex, 0);
        layoutManager.setStackFromEnd(true);
    }

}
