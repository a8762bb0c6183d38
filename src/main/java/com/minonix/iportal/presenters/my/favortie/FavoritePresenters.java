/*
 * Loads the current user's favorites page by page, keeping a local database copy and refilling it
 * from the server when it runs short. A read task takes up to PageSize rows older than
 * lastPubTime. A short page, while hasMoreOnNet holds, triggers a server request from the oldest
 * shown time. The reply is stored by an insert task, which then starts a new read, so the view is
 * always filled from the database. Pull-to-refresh clears the list, resets the cursor to now and
 * goes straight to the server, and the insert then wipes the user's rows first. Deletion removes
 * the item on the server, then from the list and the database.
 */
package com.minonix.iportal.presenters.my.favortie;

import android.content.Context;
import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.presenters.NetBasePresenter;
import com.minonix.iportal.ui.interfaces.my.favorite.FavoriteViewInterface;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritePresenters extends NetBasePresenter<FavoriteViewInterface> {

    /**
     * Created lazily by getHelper and closed and nulled in detachView, so the next task after a
     * detach reopens it.
     */
    private DBHelper dbHelper = null;
    private Dao<MyFavorite, Long> myFavDao = null;

    /**
     * Read cursor: database reads take only rows with favTime strictly below it. It starts at
     * construction time, is reset to now on pull-to-refresh, and is advanced only when a full
     * local page is read.
     */
    private Long lastPubTime;

    /**
     * Refreshed and persisted by the read task after a pull-to-refresh cycle.
     */
    private String lastRefershTime;
    /**
     * Cleared once the server returns a page shorter than PageSize and set again only by
     * pull-to-refresh. While false, short local pages are shown as the end of the list.
     */
    private boolean hasMoreOnNet = true;
    /**
     * Guards against overlapping pull-to-refreshes: set before the request and cleared in both
     * onSuccess and onFailure.
     */
    private boolean isRefreshing = false;
    /**
     * Marks the running cycle as a pull-to-refresh, so the insert task deletes the user's rows
     * first and the read task saves the refresh time. Only a load-more call sets it back to false.
     */
    private boolean isRefresh = false;

    /**
     * Accumulated list handed to the view: fetchDataFinished appends to it and deleteFavor removes
     * from it by position.
     */
    List<MyFavorite> mFavorites;

    /**
     * Read once at construction and used to scope every query, insert and bulk delete to one user.
     */
    private long userId;

    public FavoritePresenters() {
        super();
        mFavorites = new ArrayList<>();
        lastPubTime = System.currentTimeMillis();
        lastRefershTime = DateUtil.convertDateToString(Calendar.getInstance().getTime());
        userId = SeuMobileUtil.getCurrentUserId();
    }

    @Override
    public void detachView() {
        super.detachView();
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }


    /**
     * Returns the shared helper, fetching it from DBHelper only when none is held.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(mContext.get());
        }
        return dbHelper;
    }

    /**
     * 获取我的收藏
     *
     * @param isPulltoRefresh 是否下拉获取
     * @param autoTask        是否手动重新加载
     */
    public void fetchFavorites(final boolean isPulltoRefresh, boolean autoTask) throws Exception {
        // Automatic load: clears the list and reads the first page from the database without
        // calling showLoading.
        if (autoTask) {
            initData();
            return;
        }
        getView().showLoading();
        // Load-more path. Once the server has reported its last page, nothing more is read, even
        // locally, and the spinner is just hidden.
        if (!isPulltoRefresh) {
            isRefresh = false;
            try {
                if (hasMoreOnNet) {
                    new MyReadMyFavorTask().execute();
                } else {
                    getView().hideLoading();
                }
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        } else {
            // Pull-to-refresh is ignored while one is in flight. It bypasses the database and asks
            // the server for the newest page.
            if (!isRefreshing) {
                isRefresh = true;
                isRefreshing = true;
                mFavorites.clear();
                hasMoreOnNet = true;
                try {
                    lastPubTime = System.currentTimeMillis();
                    getFavorDataFromNet(lastPubTime);
                } catch (Exception e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
            }
        }
    }


    /**
     * Empties the list so the read task's first page replaces the previous contents.
     */
    private void initData() throws Exception {
        mFavorites.clear();
        myFavDao = getHelper().getMyFavoriteDao();
        new MyReadMyFavorTask().execute();
    }

    /**
     * 加载完成的回调
     */
    private void fetchDataFinished(List<MyFavorite> favorites, boolean hasMore) {
        // removeAll matches by equals, so items equal to incoming ones are dropped before
        // appending and are not listed twice.
        mFavorites.removeAll(favorites);
        mFavorites.addAll(favorites);
        ((FavoriteViewInterface) getView()).fetchedData(mFavorites, hasMore);
        getView().hideLoading();
    }

    /**
     * 从服务端主动获取
     */
    private void getFavorDataFromNet(long time) {

        // The given time is sent as lastFavTime, together with the page size.
        RequestParams params = new RequestParams();
        params.put("lastFavTime", "" + time);
        params.put("pageSize", "" + SettingManager.PageSize);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.Get_MyFavorite_URL, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response != null) {
                            try {
                                if (response.getString("result").equals("1")) {

                                    JSONArray jsonArray = response.getJSONArray("data");

                                    final List<MyFavorite> favorites = new ArrayList<>();
                                    // A page shorter than PageSize means the server has no more,
                                    // so later short local pages end the list.
                                    if (jsonArray.length() < SettingManager.PageSize) {
                                        hasMoreOnNet = false;
                                    }
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        MyFavorite favorite = new MyFavorite();
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        favorite.setId((Long.parseLong(jsonObject.getString("id"))));
                                        favorite.setFavTime((Long.parseLong(jsonObject.getString("favTime"))));
                                        favorite.setArticleTitle(jsonObject.getString("articleTitle").toString().trim());
                                        favorite.setArticleId(Long.parseLong(jsonObject.getString("articleId")));
                                        favorite.setArticleUrl(jsonObject.getString("articleUrl").toString());
                                        favorite.setSiteId(Long.parseLong(jsonObject.getString("siteId")));
                                        // The user id is set locally, because the read query and
                                        // the refresh delete both filter on userId.
                                        favorite.setUserId(userId);
                                        if (jsonObject.has("from")){
                                            favorite.setFrom(jsonObject.getString("from"));
                                        }
                                        favorites.add(favorite);
                                    }
                                    // 取出之后放到库中
                                    new MyInsertMyFavorDBTask().execute(favorites);

                                } else {
                                    // A result other than "1" still ends loading: the view gets
                                    // the current list with hasMore true, and the server's reason
                                    // is logged.
                                    fetchDataFinished(new ArrayList<MyFavorite>(), true);
                                    SeuLogUtil.error(((Context) mContext.get()).getPackageName(),
                                            response.getString("reason"));
                                }

                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                                fetchDataFinished(new ArrayList<MyFavorite>(), true);
                            }
                        } else {
                            fetchDataFinished(new ArrayList<MyFavorite>(), true);
                        }
                        // Reached on every success path. When data arrived, the insert task has
                        // only been started at this point.
                        isRefreshing = false;
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        isRefreshing = false;
                        fetchDataFinished(new ArrayList<MyFavorite>(), true);
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                });
    }


    /**
     * 将收藏信息插入到数据库
     */
    private void insertMyFavorDB(final List<MyFavorite> favorites) throws Exception {
        // All upserts run as one batch. createOrUpdate matches on id, so a favorite fetched again
        // overwrites its stored row.
        myFavDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (MyFavorite favorite : favorites) {
                    myFavDao.createOrUpdate(favorite);
                }
                return null;
            }
        });
    }

    class MyInsertMyFavorDBTask extends AsyncTask<Object, Integer, List<MyFavorite>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<MyFavorite> doInBackground(Object... params) {
            // params[0] is the list parsed in getFavorDataFromNet.
            List<MyFavorite> favorites = (List<MyFavorite>) params[0];
            try {
                myFavDao = getHelper().getMyFavoriteDao();
                // On pull-to-refresh, all of this user's rows are deleted before inserting, so
                // favorites removed elsewhere disappear locally.
                if (isRefresh) {
                    myFavDao.executeRaw("delete from t_m_favorite where userId=?", "" + userId);
                }
                insertMyFavorDB(favorites);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }

            return favorites;
        }

        @Override
        protected void onPostExecute(List<MyFavorite> favorites) {
            // Re-reads with the unchanged cursor so the screen shows database contents. Example
            // with PageSize 10: 3 local rows lead to a fetch of 10 from the server; this read then
            // returns a full page and the cursor advances. If the read is still short and
            // hasMoreOnNet holds, another request follows.
            new MyReadMyFavorTask().execute();
            super.onPostExecute(favorites);
        }

    }

    /**
     * 数据库异步读取数据
     */
    class MyReadMyFavorTask extends AsyncTask<Object, Integer, List<MyFavorite>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<MyFavorite> doInBackground(Object... params) {

            List<MyFavorite> displayFavors = new ArrayList<>();
            try {
                myFavDao = getHelper().getMyFavoriteDao();
                QueryBuilder<MyFavorite, Long> queryBuilder = myFavDao.queryBuilder();
                queryBuilder.limit((long) SettingManager.PageSize);
                queryBuilder.orderBy("favTime", false);
                // Newest first, at most PageSize rows, favTime below the cursor, this user only.
                queryBuilder.where().lt("favTime", lastPubTime).and().eq("userId", userId);
                displayFavors = queryBuilder.query();
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return displayFavors;
        }

        @Override
        protected void onPostExecute(List<MyFavorite> list) {
            long timestamp = System.currentTimeMillis();

            // The list is sorted by descending favTime, so its last item is the oldest. With
            // favTimes 900, 800, 700 the timestamp is 700. It falls back to the oldest shown item,
            // then to now.
            if (list.size() > 0) {
                timestamp = list.get(list.size() - 1).getFavTime();
            } else {
                if (mFavorites.size() > 0) {
                    timestamp = mFavorites.get(mFavorites.size() - 1).getFavTime();
                } else {
                    timestamp = System.currentTimeMillis();
                }
            }

            // 比分页数量小
            if (list.size() < SettingManager.PageSize) {
                if (hasMoreOnNet) {
                    // 继续访问网络
                    getFavorDataFromNet(timestamp);
                } else {

                    // 直接显示到界面
                    fetchDataFinished(list, false);

                }
            } else {
                // Only a full page moves the cursor, so the next load-more reads below the oldest
                // item just shown.
                lastPubTime = timestamp;
                fetchDataFinished(list, true);
            }

            if (isRefresh) {
                lastRefershTime = DateUtil.convertDateToString(Calendar.getInstance().getTime());
                PreferenceUtil.getInstance(getContext().getApplicationContext()).saveCacheUser(
                        SettingManager.FavoriteArticleKey, lastRefershTime);
            }

            super.onPostExecute(list);
        }

    }

    // 根据favId删除收藏
    public void deleteFavor(final long favId, final int pos) {
        // Only the favorite's id is sent. The list and the database change only after the server
        // answers "1".
        RequestParams params = new RequestParams();
        params.put("id", "" + favId);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.Delete_MyFavorite_URL,
                params, new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response != null) {
                            try {
                                if (response.getString("result").equals("1")) {
                                    // pos must index mFavorites as the view shows it. The view
                                    // then gets the shortened list.
                                    mFavorites.remove(pos);

                                    ((FavoriteViewInterface) getView()).deletedData(mFavorites);

                                    // Only the id is set, because the delete task uses nothing
                                    // else.
                                    MyFavorite favorite = new MyFavorite();
                                    favorite.setId(favId);

                                    new MyDeleteMyFavorDBTask().execute(favorite);
                                } else {
                                    SeuLogUtil.error(
                                            ((Context) mContext.get()).getApplicationContext()
                                                    .getPackageName(),
                                            response.getString("reason"));
                                }

                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                            }
                        }

                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {

                        // On failure nothing changes locally, so the item stays listed.
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                });
    }


    // 从数据库删除的异步任务
    class MyDeleteMyFavorDBTask extends AsyncTask<Object, Integer, MyFavorite> {
        @Override
        protected MyFavorite doInBackground(Object... params) {
            MyFavorite favorite = (MyFavorite) params[0];
            try {
                myFavDao = getHelper().getMyFavoriteDao();
                // Removes the row by id, whatever user it belongs to.
                myFavDao.executeRaw("delete from t_m_favorite where id=?", "" + favorite.getId());
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return favorite;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(MyFavorite favorite) {
            super.onPostExecute(favorite);
        }
    }
}
