/*
 * Shows the app directory as a category list beside a scrolling list of each category's apps, plus
 * a grid of collected apps that ends in an add tile. The app list is fetched from the server,
 * written to the local cache table on a background task, and then read back per category from that
 * table. The stored isNeedGetNet flag decides the order: either the server fetch runs first, or
 * cached categories are shown first and refreshed afterwards. The category and app adapters share
 * appCategoryData, so it is filled before either adapter is notified. Scroll and click handlers
 * keep the selected category and the app list position in step.
 */
package com.minonix.iportal.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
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
import com.yanzhenjie.recyclerview.swipe.widget.DefaultItemDecoration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own listener for category clicks and for the search button click.
 */
public class SudaAppFragment extends SudyFragment implements SudaAppCategoryAdapter.OnCategoryItemClickListener, View.OnClickListener {

    private Context mCtx;
    private RecyclerView mAppCategoryRv, mChildrenAppRv, mCollectRv;
    private SudaAppCategoryAdapter mCategoryAdapter;
    private SudaAppAdapter mChildrenAppAdapter;
    private SudaAppCollectAdapter mCollectAdapter;
    private TextView mTitleTv, mCollectTv, mCollectBackgroundTv;
    private FrameLayout mLoadingFl, mEmptyFl;
    private RequestHandle requestHandle;
    private Dao<CacheApp, Long> mCappDao;
    private String mPageName;
    /**
     * Holds the collected apps followed by one trailing add tile. The same list instance is given
     * to both the collect grid adapter and the children app adapter, so it is cleared and refilled
     * in place rather than replaced.
     */
    private List<CacheApp> mCollectApps = new ArrayList<>();
    /**
     * Holds the categories, with their children apps attached by queryChildrenApps. Both the
     * category and children adapters hold this list, so it is also changed in place.
     */
    private List<AppCategory> appCategoryData = new ArrayList<>();
    private LinearLayout mCollectLabelLl;
    /**
     * Mirrors the stored preference and is false on the first load, which makes the server fetch
     * run before categories are read. It is re-read in onViewCreated and when the fragment is
     * shown again, but not after queryChildrenApps saves true.
     */
    public boolean isNeedGetNet;

    public static SudaAppFragment newInstance() {
        return new SudaAppFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for use as the adapters' Context; several calls cast it to SudyActivity, so the
        // host must be one.
        mCtx = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_suda_app, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isNeedGetNet = PreferenceUtil.getInstance(mCtx).queryCacheSysBoolean(SeuMobileUtil.isNeedGetNet);
        view.findViewById(R.id.suda_app_search).setOnClickListener(this);
        mCollectLabelLl = (LinearLayout) view.findViewById(R.id.collect_ll_label);
        mLoadingFl = (FrameLayout) view.findViewById(R.id.loading_fl);
        mEmptyFl = (FrameLayout) view.findViewById(R.id.empty_fl);
        mTitleTv = (TextView) view.findViewById(R.id.title_tv);
        mCollectTv = (TextView) view.findViewById(R.id.collect_tv);
        mCollectBackgroundTv = (TextView) view.findViewById(R.id.collect_background_tv);

        mAppCategoryRv = (RecyclerView) view.findViewById(R.id.category_rv);
        mAppCategoryRv.setLayoutManager(new LinearLayoutManager(mCtx));
        mAppCategoryRv.addItemDecoration(new DefaultItemDecoration(ContextCompat.getColor(mCtx, R.color.transparent), 1, UICommonUtil.dp2px(mCtx, 0)));
        mCategoryAdapter = new SudaAppCategoryAdapter(mCtx, appCategoryData);
        mAppCategoryRv.setAdapter(mCategoryAdapter);
        mCategoryAdapter.setOnCategoryItemClickListener(this);
        dynamicLeftViewsWidth();
        mCollectRv = (RecyclerView) view.findViewById(R.id.suda_collect_rv);
        mCollectRv.setLayoutManager(new GridLayoutManager(getContext(), 4));
        mCollectAdapter = new SudaAppCollectAdapter((SudyActivity) mCtx, mCollectApps);
        mCollectRv.setAdapter(mCollectAdapter);
        mChildrenAppRv = (RecyclerView) view.findViewById(R.id.suda_app_rv);
        mChildrenAppRv.setLayoutManager(new GridLayoutManager(mCtx, 3));
        mChildrenAppAdapter = new SudaAppAdapter(mCtx, appCategoryData,mCollectApps);
        // This LinearLayoutManager is the one that stays on the app list, and both the scroll
        // listener and the category click cast the manager to LinearLayoutManager.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mCtx);
        mChildrenAppRv.setLayoutManager(linearLayoutManager);
        mChildrenAppRv.setAdapter(mChildrenAppAdapter);
        mChildrenAppRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // The first visible row position is used directly as the category index, so the
                // matching category is highlighted and scrolled into view as the user scrolls.
                int id = layoutManager.findFirstVisibleItemPosition();
                mCategoryAdapter.setCurPosition(id);
                mAppCategoryRv.smoothScrollToPosition(id);
            }
        });
        // The loading view stays until queryChildrenApps or an empty category result replaces it.
        // Collected apps come from local storage and need no network.
        showLoadingOrEmpty(true, false);
        queryCollectApps();
        initApp();
    }

    /**
     * Without a network connection neither branch runs, so nothing is fetched and the views stay
     * as they are. On the first load (flag false) the order is server fetch, cache write, then
     * categories. On later loads (flag true) cached categories show at once, then
     * queryChildrenApps starts a server refresh.
     */
    private void initApp() {
        if (!isNeedGetNet && NetWorkHelper.isNetworkAvailable(mCtx)) {
            fetchAppFromNet();
        } else if (isNeedGetNet && NetWorkHelper.isNetworkAvailable(mCtx)) {
            fetchAppCategoryData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("jyang","onActivityResult:"+requestCode);
        // Only request code 5025 with RESULT_OK reloads the collected apps and redraws both lists
        // so their collect state matches.
        if (requestCode==5025){
            Log.e("jyang","onActivityResult");
            if(resultCode==Activity.RESULT_OK){
                queryCollectApps();
                mCategoryAdapter.notifyDataSetChanged();
                mChildrenAppAdapter.notifyDataSetChanged();
            }
        }

    }

    private void fetchAppCategoryData() {
        AppCategoryUtil appUtil = new AppCategoryUtil((SudyActivity) mCtx, 0);
        appUtil.setQueryNetListener(new QueryNetListener<AppCategory>() {
            @Override
            public void queryDone(List<AppCategory> appCategorys) {
                // A null or empty category list shows the empty view and ends the chain, so
                // queryChildrenApps is not reached.
                if (appCategorys == null || appCategorys.size() == 0) {
                    showLoadingOrEmpty(false, true);
                } else {
                    // Refilled in place because both adapters hold this exact list instance.
                    appCategoryData.clear();
                    appCategoryData.addAll(appCategorys);
                    queryChildrenApps();
                }
            }
        });
        appUtil.queryCategorys();
    }

    private void showLoadingOrEmpty(boolean isLoading, boolean isEmpty) {
        if (isLoading)
            mLoadingFl.setVisibility(View.VISIBLE);
        else
            mLoadingFl.setVisibility(View.GONE);

        // Only the non-empty branch notifies the adapters; the empty branch just hides both lists.
        if (isEmpty) {
            mAppCategoryRv.setVisibility(View.GONE);
            mChildrenAppRv.setVisibility(View.GONE);
            mEmptyFl.setVisibility(View.VISIBLE);
        } else {
            mAppCategoryRv.setVisibility(View.VISIBLE);
            mChildrenAppRv.setVisibility(View.VISIBLE);
            mEmptyFl.setVisibility(View.GONE);
            mCategoryAdapter.notifyDataSetChanged();
            mChildrenAppAdapter.notifyDataSetChanged();
        }
    }

    private void dynamicLeftViewsWidth() {
    }

    private void queryChildrenApps() {
        for (int i = 0; i < appCategoryData.size(); i++) {
            List<CacheApp> list;
            // A category id of -1 is filled from the collected apps instead of the cache table.
            // Any other id matches apps whose categoryIds contain it between commas; for example,
            // id 7 matches ",3,7," but not ",17,". Results are limited to canEnter = 1 and ordered
            // by sort.
            int categoryId = (int) appCategoryData.get(i).getCategoryId();
            if (categoryId != -1) {
                String sql = "select a.* from t_m_cacheapp a  where a.categoryIds like '%," + categoryId
                        + ",%' and a.canEnter = 1  order by a.sort ;";
                list = DBQueryUtil.list(sql, CacheApp.class);

                appCategoryData.get(i).setChildrenApps(list);
            } else {
                // 加载常用应用的数据
                list = AppCollectUtil.listCollect();
                appCategoryData.get(i).setChildrenApps(list);
            }
        }

        // Runs only after every category has its children set, so the adapters see complete data.
        showLoadingOrEmpty(false, false);
        // On later loads this refreshes the cache from the server after cached data is shown. The
        // task's onPostExecute then skips reloading categories because the flag is true.
        if (isNeedGetNet && NetWorkHelper.isNetworkAvailable(mCtx)) {
            fetchAppFromNet();
        }
        // Saved after each non-empty category load, so the next time the fragment is shown the
        // cached-first path is taken.
        PreferenceUtil.getInstance(mCtx).saveCacheSys(SeuMobileUtil.isNeedGetNet,true);
    }


    private void fetchAppFromNet() {
        // An unfinished earlier request is cancelled so that only the latest response writes the
        // cache.
        if (requestHandle != null && !requestHandle.isFinished()) {
            requestHandle.cancel(true);
        }
        RequestParams params = new RequestParams();
        String url = null;
        // Logged-in users query the authenticated endpoint; everyone else queries the anonymous
        // one.
        if (SeuMobileUtil.getCurrentUser() != null) {
            url = Urls.Query_Index_App_URL;
            params.setNeedLogin(true);
        } else {
            url = Urls.Query_Index_App_Anony_URL;
            params.setNeedLogin(false);
        }
        params.put("beginIndex",0);
        params.put("pageSize",0);
        requestHandle = SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] header, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, header, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response == null) {
                    return;
                }
                try {
                    JSONArray array = null;
                    // Only result "1" is treated as success; any other result logs the server's
                    // reason and writes nothing.
                    if (response.getString("result").equals("1")) {
                        JSONObject jsonDataObj = response.getJSONObject("data");
                        array = jsonDataObj.getJSONArray("ranks");
                        List<CacheApp> cacheApps = new ArrayList<CacheApp>();
                        for (int i = 0; i < array.length(); i++) {
                            CacheApp cacheApp = JSONObjectUtil.analysisCacheApp(array.getJSONObject(i));
                            cacheApps.add(cacheApp);
                        }
                        // The cache write runs off the main thread, and category loading continues
                        // from the task's onPostExecute.
                        MyInsertDBTask task = new MyInsertDBTask();
                        task.execute(cacheApps);
                    } else {
                        SeuLogUtil.error("TAG", response.getString("reason"));
                    }
                    super.onSuccess(statusCode, headers, response);
                } catch (Exception e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.suda_app_search) {
            searchApp();
        }
    }

    private void searchApp() {
        Intent intent = new Intent(getActivity(), SingleSearchActivity.class);
        intent.putExtra("category", "3");
        startActivity(intent);
    }

    private void insertAppToDb(List<CacheApp> cacheApps) {
        try {
            mCappDao = DBHelper.getInstance(mCtx).getCacheAppDao();
            // The table is emptied before inserting, so the cache holds exactly the latest server
            // list. A SQLException partway through leaves only the rows written before it.
            mCappDao.executeRaw("delete from t_m_cacheapp");
            for (CacheApp cacheApp : cacheApps) {
                mCappDao.createOrUpdate(cacheApp);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment becomes visible again, the flag is re-read and both the app data
        // and the collected apps are reloaded.
        if (!hidden) {
            isNeedGetNet = PreferenceUtil.getInstance(mCtx).queryCacheSysBoolean(SeuMobileUtil.isNeedGetNet);
            initApp();
            queryCollectApps();
        }
    }

    private void queryCollectApps() {
        mCollectApps.clear();
        List<CacheApp> temp = AppCollectUtil.listCollect();
        mCollectApps.addAll(temp);
        // The add tile is appended last every time, so the grid always shows at least one cell
        // even with no collected apps.
        CacheApp app = buildDefaultApp();
        mCollectApps.add(app);

        mCollectAdapter.notifyDataSetChanged();
    }

    private CacheApp buildDefaultApp() {
        CacheApp app = new CacheApp();
        app.setType(5);
        app.setLast(true);
        app.setDownload(true);
        app.setAppName("添加应用");
        // The icon field holds the drawable resource id as text rather than a URL.
        app.setIconUrl(String.valueOf(R.drawable.suda_app_collect_add_btn));
        return app;
    }

    /**
     * 点击应用分类列表的按钮
     *
     * @param position 该分类的对应位置
     */
    @Override
    public void onCategoryItemClickListener(int position) {
        // The same index selects the category and scrolls the app list so that row sits at the top
        // with zero offset.
        mCategoryAdapter.setCurPosition(position);
        LinearLayoutManager mLayoutManager = (LinearLayoutManager) mChildrenAppRv.getLayoutManager();
        if (mLayoutManager != null) {
            mLayoutManager.scrollToPositionWithOffset(position,0);
            mLayoutManager.setStackFromEnd(true);
        }
    }

    /**
     * As an inner class it holds the fragment, which lets it call insertAppToDb and
     * fetchAppCategoryData.
     */
    @SuppressLint("StaticFieldLeak")
    class MyInsertDBTask extends AsyncTask<Object, Integer, List<CacheApp>> {
        @Override
        protected List<CacheApp> doInBackground(Object... params) {
            // params[0] must be the List<CacheApp> passed to execute; the cast is unchecked.
            List<CacheApp> app = (List<CacheApp>) params[0];

            try {
                insertAppToDb(app);
            } catch (Exception e) {
                SeuLogUtil.error(e);
            }
            return app;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<CacheApp> result) {
            // Runs on the main thread. On the first-load path (flag false) it starts the category
            // load that reads the freshly written cache.
            if (!isNeedGetNet) {
                fetchAppCategoryData();
            }
            super.onPostExecute(result);
        }
    }

}
