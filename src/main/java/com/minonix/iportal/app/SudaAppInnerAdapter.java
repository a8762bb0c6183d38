/*
 * Turns a list of cached apps into tiles that show an icon, a shortened name and a test-app
 * marker, and opens an app when its tile is tapped. Opening checks the app's auth type and the
 * login state. Web and local-HTML apps go to WebAppActivity; other apps go to AppCollectUtil,
 * after fresh details are fetched from the server when the app's test version names an id.
 */
package com.minonix.iportal.app;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SudaAppInnerAdapter extends BaseAdapter {

	private Context mCtx;
	private List<CacheApp> mChildrenApps;
	private Dao<CacheApp, Long> cappDao;

	public SudaAppInnerAdapter(Context ctx, List<CacheApp> apps) {
		mCtx = ctx;
		mChildrenApps = apps;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, but getItem and getView still assume a non-null list.
		return mChildrenApps == null ? 0 : mChildrenApps.size();
	}

	@Override
	public Object getItem(int position) {
		return mChildrenApps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ChildrenAppHolder holder;
		View view;
		final CacheApp cacheApp = mChildrenApps.get(position);
		// New rows inflate the layout and keep their views in a holder; recycled rows reuse the
		// holder stored in the tag.
		if (convertView == null) {
			holder = new ChildrenAppHolder();
			view = LayoutInflater.from(mCtx).inflate(R.layout.item_suda_app_inner_layout, parent,
					false);
			holder.mAppIconIv = (ImageView) view.findViewById(R.id.app_iv);
			holder.mIsTestIv = (ImageView) view.findViewById(R.id.test_app_iv);
			holder.mAppNameTv = (TextView) view.findViewById(R.id.seu_app_name_tv);
			holder.mAppItemView = (LinearLayout) view.findViewById(R.id.item_view);
			view.setTag(holder);
		} else {
			holder = (ChildrenAppHolder) convertView.getTag();
			view = convertView;
		}
		// A missing or empty icon shows the default drawable, and http or https URLs load remotely
		// with that drawable as placeholder. Any other value loads nothing, so a recycled row
		// keeps its previous image.
		if (cacheApp.getIconUrl() == null || cacheApp.getIconUrl().length() == 0) {
			Glide.with(mCtx).load(R.drawable.app_icon_bg).into(holder.mAppIconIv);
		} else if (cacheApp.getIconUrl().startsWith("http://") || cacheApp.getIconUrl().startsWith("https://")) {
			Glide.with(mCtx).load(cacheApp.getIconUrl()).placeholder(R.drawable.app_icon_bg).into(holder.mAppIconIv);
		}

		// A test version string longer than 3 characters also counts as a test app; a null one
		// does not.
		if (cacheApp.isTest() || (cacheApp.getTestVersion() != null && cacheApp.getTestVersion().length() > 3)) {
			holder.mIsTestIv.setVisibility(View.VISIBLE);
		} else {
			holder.mIsTestIv.setVisibility(View.GONE);
		}

		holder.mAppNameTv.setText(handleAppName(cacheApp.getAppName()));

		// The listener is attached again on every bind, so a recycled row opens the app now at
		// this position.
		holder.mAppItemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				preOpenApp(cacheApp);
			}
		});
		return view;
	}

	static class ChildrenAppHolder {
		private ImageView mAppIconIv, mIsTestIv;
		private TextView mAppNameTv;
		private LinearLayout mAppItemView;
	}

	private void preOpenApp(CacheApp cacheApp) {
		// Anonymous, trusted anonymous and proxy apps open without a login. Every other auth type
		// needs a current user; otherwise the login screen opens and the app does not.
		if (cacheApp.getAuthType() == IportalApp.AUTHTYPE_ANONYMOUS
				|| cacheApp.getAuthType() == IportalApp.AUTHTYPE_TRUSTEDANONYMOUS
				|| cacheApp.getAuthType() == IportalApp.AUTHTYPE_PROXY) {
			// URL and local HTML apps open in WebAppActivity with the app as the extra; other
			// types go through openApp.
			if (cacheApp.getType() == MicroApp.AppType_URL
					|| cacheApp.getType() == MicroApp.AppType_LocalHtml) {
				Intent intent = new Intent(mCtx, WebAppActivity.class);
				intent.putExtra("app", cacheApp);
				mCtx.startActivity(intent);
			} else {
				openApp(cacheApp);
			}
		} else {
			if (SeuMobileUtil.getCurrentUser() == null) {
				SeuMobileUtil.startLoginActivity(mCtx);
			} else {
				if (cacheApp.getType() == MicroApp.AppType_URL
						|| cacheApp.getType() == MicroApp.AppType_LocalHtml) {
					Intent intent = new Intent(mCtx, WebAppActivity.class);
					intent.putExtra("app", cacheApp);
					mCtx.startActivity(intent);
				} else {
					openApp(cacheApp);
				}
			}
		}
	}

	/**
	 * A test version holding JSON with an "id" has its details fetched from the server before
	 * opening. Otherwise the cached app opens directly. Empty or non-JSON text also opens the
	 * cached app directly.
	 */
	private void openApp(CacheApp ca) {
		if (ca == null) {
			return;
		}
		try {
			JSONObject testJson = null;
			try {
				testJson = new JSONObject(ca.getTestVersion());
			} catch (JSONException e) {
				testJson = null;
			}
			if (testJson != null && testJson.has("id")) {
				// A non-numeric id makes parseLong throw; the outer catch logs it and nothing
				// opens.
				getDataFromNet(Long.parseLong(testJson.getString("id")));
			} else {
				AppCollectUtil.getInstance((SudyActivity) mCtx).open(ca);
				notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	private void getDataFromNet(final long id) {
		RequestParams params = new RequestParams();
		params.put("id", id);
		SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] header, Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(statusCode, header, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						if (response != null) {
							try {
								JSONObject json = null;
								if (response.getString("result").equals("1")) {
									json = response.getJSONObject("data");
									try {
										cappDao = DBHelper.getInstance(mCtx).getCacheAppDao();
										// If a cached row with that id exists, it is updated from
										// the response; otherwise a fresh CacheApp is filled, so
										// opening works even when the app is not cached.
										CacheApp ca = cappDao.queryForId(id);
										if (ca == null) {
											ca = new CacheApp();
										}
										JSONObjectUtil.setApp(json, ca);
										AppCollectUtil.getInstance((SudyActivity) mCtx).open(ca);
										notifyDataSetChanged();
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
								} else {
									SeuLogUtil.error("获取测试应用", response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						// Called whether or not the response was null or successful.
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	private String handleAppName(String name) {
		// Names over 6 characters keep the first 5 plus an ellipsis; for example, "Timetable"
		// becomes "Timet...". A 6-character name stays whole, and the name must be non-null.
		return name.length() > 6 ? name.substring(0, 5) + "..." : name;
	}
}
