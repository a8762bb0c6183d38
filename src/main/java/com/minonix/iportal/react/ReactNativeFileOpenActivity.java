/*
 * Shows a loading animation while it makes sure one React Native bundle, named by the "rnAppid"
 * extra, is downloaded and recorded locally. onCreate reads any cached row for that id, then
 * getRenative fetches the server's file list. Each entry whose id matches is handed to
 * ReactFileInstallTask, whose onPostExecute calls installReactList on the UI thread.
 * installReactList compares update times against the ORMLite table and downloads the zip through
 * ReactNativeUtil only when the row is missing or stale. The row is saved only after the install
 * reports success.
 */
package com.minonix.iportal.react;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.reactnative.ReactNative;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.ReactInstallListener;
import com.minonix.iportal.util.ReactNativeUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReactNativeFileOpenActivity extends SudyActivity {

	//get react native file 
	private List<ReactNative> data2 = new ArrayList<ReactNative>();
	private Dao<ReactNative, String> reactNativeDao;
	/**
	 * Counts finished install attempts, whether they succeeded or failed.
	 */
	private int installCountNative = 0;
	private LinearLayout gifLayout;
	private GifMovieView gifMovieView;
	private ReactNative cacheNative;
	private DBHelper dbHelper;
	/**
	 * bunldePath and moudleName take the cached row's values in onCreate; without a row they stay
	 * "" and "userInfo".
	 */
	private String bunldePath = "";
	private String moudleName = "userInfo";
	private String rnAppid = "";
	

	private boolean isInstallingnative = false;

	/**
	 * Creates the helper lazily on first use and reuses it afterwards.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(activity);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// rnAppid is both the primary key looked up below and the fileName matched against server
		// entries in getRenative.
		rnAppid = intent.getStringExtra("rnAppid");
		setContentView(R.layout.react_natvie_open_activity);
		gifMovieView = (GifMovieView) this.findViewById(R.id.gif);
		gifMovieView.setMovieResource(R.drawable.iportal_loading);
		gifMovieView.setVisibility(View.VISIBLE);

		// A SQLException here is only logged, so the download request below still runs with the
		// default bundle values.
		try {
			reactNativeDao = getHelper().getReactNativeDao();
			cacheNative = reactNativeDao.queryForId(rnAppid);
			if (cacheNative != null) {
				bunldePath = cacheNative.getBundlePath();
				moudleName = cacheNative.getModuleName();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		getRenative(rnAppid);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * get react native  file
	 */
	private void getRenative(final String  fileName) {
		// An entry is installed when its id equals fileName, so fileName must be the server's full
		// file name, extension included.
		RequestParams params = new RequestParams();
		params.put("_p", "YXM9MSZwPTEmbT1OJg__");
		// Both timestamps are sent as 0.
		params.put("updateBeginTimeStamp", "0");
		params.put("updateEndTimeStamp", "0");
		params.put("clientType", "android");
		SeuHttpClient.getClient().get(Urls.React_Nativie_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								String result = response.getString("result");
								List<ReactNative> dataList = new ArrayList<ReactNative>();

								// Only a result of "1" is processed, and only then is the fetch
								// time stored under "getReactNativeFile"; any other value saves
								// and installs nothing.
								if (result.equals("1")) {
									PreferenceUtil.getInstance(activity).saveCacheSys("getReactNativeFile", System.currentTimeMillis());
									
									JSONArray data = response
											.getJSONArray("data");

									for (int j = 0; j < data.length(); j++) {
										// dataList is cleared for each data group, so matching
										// below sees only the current group's files; a match in
										// several groups starts several install tasks.
										dataList.clear();
										JSONArray files = data
												.getJSONObject(j)
												.getJSONArray(
														"files");

										for (int i = 0; i < files.length(); i++) {
											JSONObject file = files
													.getJSONObject(i);
											ReactNative reactNative = new ReactNative();
											// The id keeps the full name, while the module name
											// and bundle path drop everything from the last dot:
											// "userInfo.zip" gives module "userInfo" and bundle
											// "userInfo.jsbundle". The name needs a dot, because
											// lastIndexOf returning -1 makes substring throw.
											if (file.has("fileName")) {
												reactNative
														.setId(file.getString("fileName"));
	
												String fileId = file.getString("fileName");
												reactNative.setModuleName(fileId
														.substring(
																0,
																fileId
																		.lastIndexOf(".")));
												fileId = fileId
														.substring(
																0,
																fileId
																		.lastIndexOf("."));
												reactNative.setBundlePath(fileId
														+ ".jsbundle");
											}
											if (file.has("lastUpdateTimeStamp")) {
												reactNative
														.setUpdateTime(file
																.getString("lastUpdateTimeStamp"));
											}

											// The stored zip path is absolute, built by prefixing
											// URL_APP_STORE to the relative url.
											if (file.has("url")) {
												reactNative
														.setZipPath(Urls.URL_APP_STORE
																+ file.getString("url"));
											}

											dataList.add(reactNative);

										}
										for (ReactNative rn : dataList) {
											if (rn.getId().equals(
													fileName)) {
												data2.clear();
												data2.add(rn);
												new ReactFileInstallTask().execute(data2);
											}
										}
									}
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});

	}

	private void installReactList(List<ReactNative> data) {
		try {
			reactNativeDao = getHelper().getReactNativeDao();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		// Only the first record is installed. The caller passes data2, which is cleared before
		// each match and then holds exactly one record.
		final ReactNative renative = data.get(0);
		try {
			ReactNative mrenative = reactNativeDao.queryForId(renative.getId());
			// Downloads when no row exists or the stored update time differs. Once a successful
			// install saves the row with the same time, later fetches skip this branch.
			if (mrenative == null || !renative.getUpdateTime().equals(mrenative.getUpdateTime())) {
				final String zipPath = renative.getZipPath();
				// The target is the team directory plus the url's last segment, slash included: a
				// url ending "/rn/userInfo.zip" gives FILE_RENATIVE_TEAM_PATH + "/userInfo.zip".
				String filePath = SettingManager.FILE_RENATIVE_TEAM_PATH
						+ zipPath.substring(zipPath.lastIndexOf("/"));
				// Only zip urls are downloaded; any other url leaves the table unchanged.
				if (zipPath.endsWith(".zip")) {
					File zipFile = new File(filePath);
					File dataFile =zipFile.getParentFile();
					// The parent folder must exist before the download writes the zip into it.
					if (!dataFile.exists()) {
						dataFile.mkdirs();
					}
					ReactNativeUtil.getInstance(activity)
							.setReactInstallListener(
									new ReactInstallListener() {
										@Override
										public void onInstallSuccess() {
											installCountNative++;
											try {
												// This local shadows the field, which keeps its
												// earlier value. For id "userInfo.zip" the saved
												// path is FILE_RENATIVE_PATH +
												// "/userInfo.zip/userInfo.jsbundle".
												String bunldePath = SettingManager.FILE_RENATIVE_PATH
														+ "/"
														+ renative.getId() + "/"
														+ renative.getBundlePath();
												renative.setBundlePath(bunldePath);
												reactNativeDao = getHelper()
														.getReactNativeDao();
												// createOrUpdate stores the new update time, and
												// that is what lets the staleness check skip this
												// record next time.
												reactNativeDao
														.createOrUpdate(renative);
											} catch (SQLException e) {
												e.printStackTrace();
												SeuLogUtil.error(e);
											}
										}
										@Override
										public void onInstallFailure() {
											// A failed install saves no row, so the next fetch
											// tries the download again.
											super.onInstallFailure();
											installCountNative++;
										}
									}).downloadReactZip(
							renative, zipPath, zipFile);
				}
			}


		} catch (SQLException e2) {
			e2.printStackTrace();
			SeuLogUtil.error(e2);
		}

	}

	/**
	 * react native install 
	 */
	private class ReactFileInstallTask extends
			AsyncTask<Object, String, List<ReactNative>> {

		/**
		 * No work happens in the background. The list passes straight through, so installReactList
		 * runs on the UI thread in onPostExecute.
		 */
		@Override
		protected List<ReactNative> doInBackground(Object... params) {
			return (List<ReactNative>) params[0];
		}

		@SuppressWarnings({ "deprecation", "unused" })
		@Override
		protected void onPostExecute(List<ReactNative> result) {
			installReactList(result);
			super.onPostExecute(result);
		}
	}

}
