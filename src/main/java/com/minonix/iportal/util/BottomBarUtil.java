/*
 * Stores bottom-bar and action-bar settings. Bottom-bar rows and the current user's right-hand
 * menu entries go to database tables, while the title, left button and type strings go to
 * persistent preferences. setActionBar parses one server JSON object and writes each part it
 * contains. listBottomBar and save read and update bottom-bar rows. getInstance keeps a single
 * lazily created instance.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.index.BottomBar;
import com.minonix.iportal.db.index.RightFunction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomBarUtil {
	private static BottomBarUtil botUtil;
	private static Activity activity;
	private static Dao<RightFunction, Long> rightFunctionDao;
	private static Dao<BottomBar, Long> bottomBarDao;

	public static com.minonix.iportal.util.BottomBarUtil getInstance(
			Activity activity) {
		if (botUtil == null) {
			botUtil = new BottomBarUtil();
		}
		// Each call replaces the stored activity, although the static methods shown use
		// SeuMobileUtil.getContext() instead.
		BottomBarUtil.activity = activity;
		return botUtil;
	}

	/**
	 * 读数据库
	 * 
	 * @return
	 */
	public static List<BottomBar> listBottomBar() {
		List<BottomBar> states = new ArrayList<BottomBar>();
		// Rows are returned ordered by the sort column.
		states.addAll(DBQueryUtil.list("select * from t_m_bottom_bar c order by c.sort;"
				, BottomBar.class));
		return states;
	}

	/**
	 * 更新底部功能区
	 */
	public static void save(BottomBar bottomBar) {
		try {
			bottomBarDao = DBHelper.getInstance(SeuMobileUtil.getContext())
					.getBottomBarDao();
			// Updates the row with the same id, or inserts it.
			bottomBarDao.createOrUpdate(bottomBar);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 设置自定义action bar上边的文字
	 * 
	 * @param activity
	 * @param responseObject
	 */
	public static void setActionBar(Context activity, JSONObject responseObject) {
		// Any JSONException ends the whole method, so a malformed right entry also skips the
		// title, left button and type that follow it.
		try {
			// 右边更多按钮 功能项 保存
			if (responseObject.has("rightFunctionData")) {
				JSONArray rightFunctionData = responseObject
						.getJSONArray("rightFunctionData");
				if (rightFunctionData != null) {
					// 清空更多缓存
					try {
						rightFunctionDao = DBHelper.getInstance(
								SeuMobileUtil.getContext())
								.getRightFunctionDao();
						// Only the current user's rows are deleted. A SQLException stops the
						// deletes, but the new entries below are still written.
						String sqlOld = "select a.* from t_m_right_function a  where a.userId =? "
								+ " order by a.sort ;";
						List<RightFunction> rightFunctions = DBQueryUtil
								.list(sqlOld, RightFunction.class,
										Long.toString(SeuMobileUtil
												.getCurrentUserId()));
						for (RightFunction function : rightFunctions) {
							rightFunctionDao.delete(function);
						}
					} catch (SQLException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}

					for (int i = 0; i < rightFunctionData.length(); i++) {
						JSONObject mode = rightFunctionData.getJSONObject(i);
						RightFunction rightFunction = new RightFunction();
						// Id and sort both come from the array index, so entries keep server
						// order; for example, the third becomes id "2", sort 2. Icon paths are
						// prefixed with Urls.URL_APP_STORE.
						rightFunction.setId("" + i);
						rightFunction.setSort(i);
						rightFunction.setRightIcon(Urls.URL_APP_STORE
								+ mode.getString("rightIcon"));
						rightFunction.setRight(mode.getString("right"));
						rightFunction.setUserId(SeuMobileUtil
								.getCurrentUserId());
						try {
							rightFunctionDao = DBHelper.getInstance(
									SeuMobileUtil.getContext())
									.getRightFunctionDao();
							// A failed write is logged and the loop continues with the next entry.
							rightFunctionDao.createOrUpdate(rightFunction);
						} catch (SQLException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}

					}
				}
			}
			// title文本
			if (responseObject.has("title")) {
				String title = responseObject.getString("title");
				PreferenceUtil.getInstance(activity).savePersistSysHasDef(
						InitUtil.BAR_TITLE, title);
			}

			// 左边返回按钮 功能项 保存
			if (responseObject.has("leftFunctionData")) {
				JSONArray leftFunctionData = responseObject
						.getJSONArray("leftFunctionData");
				// Every element writes the same two keys, so only the last element's text and icon
				// remain.
				for (int i = 0; i < leftFunctionData.length(); i++) {
					JSONObject mode = leftFunctionData.getJSONObject(i);
					String title = mode.getString("left");// 左边按钮文本
					String leftIcon = Urls.URL_APP_STORE
							+ mode.getString("leftIcon");// left功能图标

					// 保存文本
					PreferenceUtil.getInstance(activity).savePersistSysHasDef(
							InitUtil.BAR_LEFT, title);
					// 保存图标路径
					PreferenceUtil.getInstance(activity).savePersistSysHasDef(
							InitUtil.BAR_LEFT_ICON, leftIcon);
				}
			}

			// Saved as a string under BAR_TYPE.
			if (responseObject.has("type")) {
				String type = responseObject.getString("type");
				// 保存标示
				PreferenceUtil.getInstance(activity).savePersistSysHasDef(
						InitUtil.BAR_TYPE, type);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
}
