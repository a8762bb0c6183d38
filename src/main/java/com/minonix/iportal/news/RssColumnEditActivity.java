/*
 * Builds the "all columns" screen from two local tables and returns the selected column ID to the
 * caller when closed. The adapter gets two marker rows, and its static lists are filled by
 * background tasks. MyReadTask loads the navigation entries marked shown. The network fetch
 * replaces the RssOption table through MyInsertDBTask, then MyReadColumnToRssTask rebuilds the
 * option list. That list keeps the server options not already in navigation and adds hidden
 * navigation entries. A type-1 NewsFreshEvent, received only while the screen is resumed, reruns
 * both reads.
 */
package com.minonix.iportal.news;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.NavigationRss;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.NewsFreshEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.WrapContentLinearLayoutManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全部栏目
 */
public class RssColumnEditActivity extends SudyActivity {

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView allColumnRecyclerView;
    private AllColumnAdapter allColumnAdapter;
    /**
     * Holds only the two fixed markers added in onCreate, not column data; the column lists live
     * in AllColumnAdapter's static fields.
     */
    private List<String> listData = new ArrayList<String>();
    private DBHelper dbHelper;//数据库连接
    /**
     * Both DAO fields are reassigned inside the tasks right before each use, so they never need to
     * be set up front.
     */
    private Dao<NavigationRss, Long> navRssDao;
    private Dao<RssOption, Long> rssOptionDao;
    /**
     * Read from the launching intent and handed back unchanged in the result; it stays null when
     * the extra is absent.
     */
    private String selectId;//选中栏目ID

    /**
     * Created lazily on first call; the background tasks also call this, so the first access may
     * happen off the UI thread.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(activity);
        }
        return dbHelper;
    }

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_edit_column);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName(getResources().getString(R.string.all_column));
        showTitleRes(R.id.news_close);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The close button returns selectId with RESULT_OK, the same result onBackPressed
        // produces, and the item is still passed to super.
        int id = item.getItemId();//头部关闭按钮
        if (id == R.id.news_close) {
            Intent intent = new Intent();
            intent.putExtra("selectId", selectId);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onMenuItemClick(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectId = getIntent().getStringExtra("selectId");
        allColumnRecyclerView = (RecyclerView) findViewById(R.id.all_column);
        layoutManager = new WrapContentLinearLayoutManager(activity);
        allColumnRecyclerView.setLayoutManager(layoutManager);
        // listData is created at declaration, so it is never null here; clearing guarantees the
        // adapter sees exactly the two markers.
        if (listData != null) listData.clear();
        listData.add("canDrag");
        listData.add("2");
        allColumnAdapter = new AllColumnAdapter(activity, listData, selectId);
        allColumnRecyclerView.setAdapter(allColumnAdapter);
        // The local read fills the navigation row at once; the network request later refreshes the
        // options row through the insert task.
        initData();
        getDataFromNet();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with unregistration in onPause, so NewsFreshEvent is only
        // delivered while this screen is in the foreground.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * 查询本地数据库,并初始化数据
     */
    private void initData() {

        // On API 16 and above the task runs on a newly created cached thread pool, so it does not
        // wait behind other AsyncTasks on the default serial executor; each call makes a new pool.
        if(Build.VERSION.SDK_INT >= 16){
            MyReadTask task = new MyReadTask();
            task.executeOnExecutor(Executors.newCachedThreadPool());
        }else {
            new MyReadTask().execute();
        }
    }

    /**
     * 栏目变化后重新读取本地数据
     */
    @Subscribe
    public void onReciveChat(NewsFreshEvent event) {
        // Only type 1 is handled: it sets NewsFragment's static flag, then rereads both the
        // navigation row and the options row.
        if (event.type == 1) {
            NewsFragment.RssColumnEdited = true;
            initData();
            new MyReadColumnToRssTask().execute();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the application-wide edit flag is on, back leaves edit mode and redraws the
        // adapter, consuming the key instead of closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (SeuMobileApplication.newsColumnEdit) {
                SeuMobileApplication.newsColumnEdit = false;
                allColumnAdapter.notifyDataSetChanged();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("selectId", selectId);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 插入异步
     */
    class MyInsertDBTask extends AsyncTask<Object, Integer, List<RssOption>> {
        @Override
        protected List<RssOption> doInBackground(Object... params) {
            // The single parameter must be the List<RssOption> built from the server response; the
            // cast is unchecked.
            List<RssOption> list = (List<RssOption>) params[0];
            try {
                // 清除表中数据操作
                TableUtils.clearTable(getHelper().getConnectionSource(), RssOption.class);
                rssOptionDao = getHelper().getRssOptionDao();
                insertColumnToRssDB(list);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            // The list is returned even when clearing or inserting fails, so the follow-up read
            // still runs on whatever the table holds.
            return list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<RssOption> newsColumns) {
            // Starting the read only after the insert finishes makes it see the freshly stored
            // options.
            new MyReadColumnToRssTask().execute();
            super.onPostExecute(newsColumns);
        }
    }

    /**
     * 插入固定栏目到本地数据库
     */
    private void insertColumnToRssDB(final List<RssOption> rssList) throws Exception {
        //批量任务在同一事务中执行
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (RssOption o : rssList) {
                    rssOptionDao.create(o);
                }
                return null;
            }
        };

        // callBatchTasks runs all the creates as one batch; any exception propagates to the catch
        // in MyInsertDBTask.
        rssOptionDao.callBatchTasks(callable);
    }

    class MyReadTask extends AsyncTask<Object, Integer, List<NavigationRss>> {

        @Override
        protected List<NavigationRss> doInBackground(Object... params) {
            List<NavigationRss> newsColumns = new ArrayList<>();
            try {
                navRssDao = getHelper().getNavRssDao();
                QueryBuilder<NavigationRss,Long> qb = navRssDao.queryBuilder();
                qb.orderBy("sort", true);
                // Keeps the current user's entries with isShowNav 1, excluding id 0, sorted by
                // sort ascending; the user ID is compared as a string. On an exception the empty
                // list is returned, which clears the navigation row.
                newsColumns =qb.where().ne("id", 0).and().eq("isShowNav", 1).and().eq("userId", SeuMobileUtil.getCurrentUserId() + "").query();
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return newsColumns;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<NavigationRss> newsColumns) {
            // The adapter's shared static list is filled here on the UI thread, where the adapter
            // reads it. Only the adapter position holding the selected columns is refreshed, not
            // the whole list.
            if (AllColumnAdapter.navigationRssData != null) AllColumnAdapter.navigationRssData.clear();
            AllColumnAdapter.navigationRssData.addAll(newsColumns);
            allColumnAdapter.notifyItemChanged(AllColumnAdapter.canPosition);
        }
    }

    class MyReadColumnToRssTask extends AsyncTask<Object, Integer, List<RssOption>> {

        @Override
        protected List<RssOption> doInBackground(Object... params) {
            List<RssOption> rssOptions = new ArrayList<>();
            try {
                rssOptionDao = getHelper().getRssOptionDao();
                // Only the current user's options are read; a failure yields an empty list, and
                // every server option then drops out of the row.
                rssOptions = rssOptionDao.queryBuilder().where().eq("userId", SeuMobileUtil.getCurrentUserId() + "").query();
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return rssOptions;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        /**
         * These queries run on the UI thread. navDta is built from queryType "1" entries first and
         * then all others, and it is used only for the membership check below.
         */
        protected void onPostExecute(List<RssOption> newsColumns) {
            List<NavigationRss> navDta = new ArrayList<>();
            try {
                navRssDao = getHelper().getNavRssDao();
                QueryBuilder<NavigationRss,Long> qb = navRssDao.queryBuilder();
                qb.orderBy("sort", true);
                navDta =qb.where().eq("queryType",1+"").and().ne("id", 0).and().eq("userId", SeuMobileUtil.getCurrentUserId() + "").query();
                QueryBuilder<NavigationRss,Long> qb2 = navRssDao.queryBuilder();
                qb2.orderBy("sort", true);
                navDta.addAll(qb2.where().ne("queryType",1+"").and().ne("id", 0).and().eq("userId", SeuMobileUtil.getCurrentUserId() + "").query());

            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }

            if (AllColumnAdapter.rssOptionsDta != null) AllColumnAdapter.rssOptionsDta.clear();
            // An option is kept only if no navigation entry, shown or hidden, has the same siteId
            // and columnId. For example, option site 3 / column 7 is dropped when a navigation
            // entry with site 3 / column 7 exists.
            for(RssOption optionsData:newsColumns){
                boolean added=false;
                for(NavigationRss newsColumn:navDta){
                    // The inner loop does not stop at the first match; one match is enough to mark
                    // the option as present.
                    if(optionsData.getSiteId()==newsColumn.getSiteId()&&optionsData.getColumnId()==newsColumn.getColumnId()){
                        added=true;
                    }
                }
                if(!added){
                    AllColumnAdapter.rssOptionsDta.add(optionsData);
                }

            }
            List<NavigationRss> navRssDta = new ArrayList<>();
            try {
                navRssDao = getHelper().getNavRssDao();
                QueryBuilder<NavigationRss,Long> qb = navRssDao.queryBuilder();
                qb.orderBy("sort", true);
                // Hidden navigation entries (isShowNav 0) are turned into RssOption objects and
                // appended, so columns removed from the navigation reappear in the options row.
                navRssDta =qb.where().ne("id", 0).and().eq("isShowNav",0).and().eq("userId", SeuMobileUtil.getCurrentUserId() + "").query();
                for(NavigationRss rssdata:navRssDta){
                    RssOption rssOption = new RssOption();
                    String str=rssdata.getId();
                    // The numeric ID is the part of the string ID before the first underscore,
                    // e.g. "12_5" gives 12. Without an underscore, substring throws, the catch
                    // stops the loop, and the remaining entries are not added.
                    rssOption.setId(Integer.parseInt(str.substring(0,str.indexOf("_"))));
                    rssOption.setColumnName(rssdata.getName());
                    rssOption.setColumnType(rssdata.getQueryType());
                    rssOption.setColumnId(rssdata.getColumnId());
                    rssOption.setSiteId(rssdata.getSiteId());
                    rssOption.setUserId(SeuMobileUtil.getCurrentUserId());
                    // queryMaxSort runs once per entry, and nothing is inserted in between, so
                    // every converted entry gets the same value. If the largest stored sort is 4,
                    // each one gets 5.
                    rssOption.setSort(queryMaxSort()+1);
                    AllColumnAdapter.rssOptionsDta.add(rssOption);
                }
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            // Only the options row is redrawn; the navigation row is refreshed by MyReadTask.
            allColumnAdapter.notifyItemChanged(AllColumnAdapter.draPosition);//更新所有栏目的UI


            super.onPostExecute(newsColumns);
        }


        /**
         * 查询sort最大值
         */
        public int queryMaxSort() {
            long count = 0;
            try {
                // Uses the helper from the application context rather than getHelper(), so it
                // depends only on the shared DBHelper instance.
                navRssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getNavRssDao();
                // Takes the highest sort among the current user's navigation rows; the long result
                // is cast to int, and 0 is returned on an SQLException.
                count = navRssDao.queryRawValue("select max(sort) from t_m_navigationrss where userId=?", SeuMobileUtil.getCurrentUserId() + "");
                return (int) count;
            } catch (SQLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
                return 0;
            }
        }

    }
    //网络请求
    private void getDataFromNet() {
        String url;
        // Logged-in users get the user-specific URL, others the anonymous one; setNeedLogin
        // mirrors the same check.
        if (SeuMobileUtil.getCurrentUser() != null)
            url = Urls.Query_Column_Rss_URL;
        else
            url = Urls.Query_Column_Rss_Anony_URL;
        RequestParams params = new RequestParams();
        params.setNeedLogin(SeuMobileUtil.getCurrentUser() != null);
        SeuHttpClient.getClient().get(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                // The fetch time is saved before the result is checked, so even a response with
                // result other than "1" updates it; the key combines the constant with
                // MainActivity.isLogin.
                PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SeuMobileUtil.Rss_Main_Column_Time + MainActivity.isLogin, System.currentTimeMillis());
                if (response != null) {
                    try {
                        // Any result other than "1" logs the server's reason, and the stored
                        // options are left unchanged.
                        if (response.getString("result").equals("1")) {
                            JSONObject data = response.getJSONObject("data");
                            List<RssOption> rssList = new ArrayList<>();
                            JSONArray subs = data.getJSONArray("subs");
                            for (int index = 0; index < subs.length(); index++) {
                                RssOption rss = new RssOption();
                                JSONObject sub = subs.getJSONObject(index);
                                // Null or empty entries are skipped; a missing key in any other
                                // entry throws JSONException, which abandons the whole list before
                                // the insert.
                                if (sub == null || sub.length() == 0) continue;
                                rss.setId(sub.getLong("id"));
                                // The type arrives as a string and is parsed into the integer
                                // column type.
                                rss.setColumnType(Integer.parseInt(sub.getString("type").toString()));
                                rss.setColumnName(sub.getString("columnName"));
                                rss.setColumnId(sub.getLong("columnId"));
                                rss.setSiteId(sub.getLong("siteId"));
                                rss.setUserId(SeuMobileUtil.getCurrentUserId());
                                rssList.add(rss);
                            }
                            // The table is replaced only after the whole array has been parsed,
                            // and the insert task then triggers the options reread.
                            new MyInsertDBTask().execute(rssList);
                        } else {
                            String reason = response.getString("reason");
                            SeuLogUtil.error(TAG, reason);
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

        });
    }
}
