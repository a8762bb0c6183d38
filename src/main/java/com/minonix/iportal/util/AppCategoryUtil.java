/*
 * Loads app categories of one type from the local ORMLite table, refreshes them from the server,
 * and reports the list to a QueryNetListener. queryCategorys starts MyReadCategoryTask. Its
 * onPostExecute either hands the cached rows to the listener or calls getAppCategoryFromNet. A
 * successful response is parsed, optionally filtered, and passed to MyInsertDBTask, which replaces
 * the table and then starts another read. The shared categoryFromNet flag makes that second read
 * deliver to the listener instead of fetching again. Network, server and JSON failures reach the
 * listener as null, when one is set.
 */
package com.minonix.iportal.util;

import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.AppShtvuFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCategoryUtil {
	private String TAG = "AppCategoryUtil";
	private Dao<AppCategory, Long> appCategoryDao = null;
	private SudyActivity activity;
	/**
	 * Set true when a request starts and never cleared here, so from then on the read task passes
	 * rows to the listener instead of requesting again.
	 */
	private boolean categoryFromNet = false;
	/**
	 * The read task keeps only rows whose categoryType column equals this value.
	 */
	private int type;
	private QueryNetListener<AppCategory> listener;

	/**
	 * If getting the DAO fails, appCategoryDao stays null. The read task then returns an empty
	 * list, and insert errors are caught and logged.
	 */
	public AppCategoryUtil(SudyActivity activity, int type) {
		super();
		this.activity = activity;
		this.type = type;
		try {
			appCategoryDao = DBHelper.getInstance(activity)
					.getAppCategoryDao();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Reads cached rows in the background; whether a network refresh follows is decided in
	 * MyReadCategoryTask.onPostExecute.
	 */
	public void queryCategorys() {
		new MyReadCategoryTask().execute();
	}

	/**
	 * Requests from the server only when a network is available; with no network, nothing happens
	 * and the listener is not called.
	 */
	public void saveCategorys() {
		PreferenceUtil.getInstance(activity)
				.queryCacheSysLong("App_Category_Time");
		if (NetWorkHelper.isNetworkAvailable(activity)) {
			getAppCategoryFromNet();
		}
	}

	/**
	 * 从网络获取应用类别
	 */
	private void getAppCategoryFromNet() {
		// Set before posting, so a read task that finishes while this request is in flight
		// delivers its rows instead of starting a second request.
		categoryFromNet = true;
		RequestParams params = new RequestParams();

		SeuHttpClient.getClient().post(Urls.Query_App_Category_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// 网络获取失败，通知监听者
						if (listener != null) {
							listener.queryDone(null);
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								String result = response.getString("result");
								// 数据获取成功
								if (result.equals("1")) {
									// 保存成功时间
									PreferenceUtil
											.getInstance(activity)
											.saveCacheSys(
													"App_Category_Time",
													System.currentTimeMillis());

									JSONArray arry = response
											.getJSONArray("data");
									final List<AppCategory> categorys = new ArrayList<AppCategory>();
									for (int i = 0; i < arry.length(); i++) {
										AppCategory category = new AppCategory();
										JSONObject item = arry.getJSONObject(i);
										category.setCategoryId(Long
												.parseLong(item.getString("id")));
										category.setName(item
												.getString("name"));
										category.setIconUrl(item
												.getString("icon"));
										if (item.has("type")) {
											category.setCategoryType(item
													.getInt("type"));
										}
										//过滤掉应用为0的分类
										if (Urls.DeleteAppCategory == 1) {
											String sql = "select a.* from t_m_cacheapp a "
													+ " where a.categoryIds like '%,"
													+ Integer.parseInt(item
															.getString("id"))
													+ ",%' and a.canEnter = 1;";
											List<CacheApp> caches = DBQueryUtil.list(sql,
													CacheApp.class);
											if(caches!=null&&caches.size()>0){
												categorys.add(category);
											}
										} else {
											categorys.add(category);
										}
									}
									// The clear and insert run in a background task; the listener
									// hears about them only through the re-read that task may
									// start.
									new MyInsertDBTask().execute(categorys);
								} else {
									SeuLogUtil.error(TAG,
											response.getString("reason"));
									if (listener != null) {
										listener.queryDone(null);
									}
								}
							} catch (JSONException e1) {
								SeuLogUtil.error(e1);
								if (listener != null) {
									listener.queryDone(null);
								}
							}
						}
						// Runs after parsing, also when response is null; in that case the
						// listener is not called.
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * 入库
	 * 
	 * @param categories
	 * @throws Exception
	 */
	private void insertDB(final List<AppCategory> categories) throws Exception {
		// All createOrUpdate calls run as one ORMLite batch; createOrUpdate updates a row whose id
		// exists and inserts it otherwise.
		appCategoryDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (AppCategory category : categories) {
					appCategoryDao.createOrUpdate(category);
				}
				return null;
			}
		});
	}

	class MyInsertDBTask extends AsyncTask<Object, Integer, List<AppCategory>> {

		@Override
		protected List<AppCategory> doInBackground(Object... params) {
			@SuppressWarnings("unchecked")
			List<AppCategory> categorys = (List<AppCategory>) params[0];
			// Clearing first drops categories the server no longer returns. If either step throws,
			// the error is only logged and the list is still returned.
			try {
				// 清空原有所有数据
				TableUtils.clearTable(DBHelper.getInstance(activity)
						.getConnectionSource(), AppCategory.class);
				insertDB(categorys);
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			return categorys;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<AppCategory> categorys) {
			// The re-read delivers the fresh rows, because categoryFromNet is now true. For these
			// target types it runs only when isNeedGetNet is false; otherwise it runs only when a
			// listener is set.
			if (Urls.TargetType == 901 || Urls.TargetType == 322||Urls.TargetType == 327) {
				if(!AppShtvuFragment.isNeedGetNet){
					new MyReadCategoryTask().execute();
				}
			} else {
				if (listener != null) {
					new MyReadCategoryTask().execute();
				}
			}

			super.onPostExecute(categorys);
		}
	}

	class MyReadCategoryTask extends
			AsyncTask<Object, Integer, List<AppCategory>> {

		@Override
		protected List<AppCategory> doInBackground(Object... params) {
			List<AppCategory> categorys = new ArrayList<AppCategory>();
			try {
				// On error the empty list created above is returned.
				categorys = appCategoryDao.queryForEq("categoryType", type);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return categorys;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<AppCategory> categorys) {
			PreferenceUtil.getInstance(activity)
					.queryCacheSysLong("App_Category_Time");
			// For these target types with isNeedGetNet true, cached rows go to the listener first
			// and a fetch follows. That fetch's insert task does not re-read. Nothing happens if
			// no listener is set.
			if (Urls.TargetType == 901 || Urls.TargetType == 322||Urls.TargetType == 327) {
				if(!AppShtvuFragment.isNeedGetNet){
					if (categoryFromNet == false
							&& NetWorkHelper.isNetworkAvailable(activity)) {
						getAppCategoryFromNet();
					} else {
						if (listener != null) {
							listener.queryDone(categorys);
						}
					}
				}else{
					if (listener != null) {
						listener.queryDone(categorys);
						getAppCategoryFromNet();
					}
				}
			}else{
				// On the first read with a network, this fetches and waits for the insert task's
				// re-read. Otherwise the cached rows, possibly empty, are delivered.
				if (categoryFromNet == false
						&& NetWorkHelper.isNetworkAvailable(activity)) {
					getAppCategoryFromNet();
				} else {
					if (listener != null) {
						listener.queryDone(categorys);
					}
				}
			}
			super.onPostExecute(categorys);
		}
	}

	/**
	 * Checked only at delivery time, so it must be set before the read or fetch finishes.
	 */
	public void setQueryNetListener(QueryNetListener<AppCategory> mListener) {
		listener = mListener;
	}
}
