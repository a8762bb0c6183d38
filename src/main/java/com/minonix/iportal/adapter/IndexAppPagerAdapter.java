/*
 * Splits one shared app list into fixed-size grid pages and makes each page handle taps on its own
 * grid. The pages share the list, so removeApp and reorder change what every page shows, and
 * notifyOwner asks the owning recycler adapter to redraw all pages. Opening follows several paths:
 * trailing type-5 tiles open the add screen, web apps go to WebAppActivity, MicroApps go through
 * AppCollectUtil with a listener that removes apps that fail to open, and CacheApps carrying a
 * test build fetch their details first.
 */
package com.minonix.iportal.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.ShtvuAddAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.index.IndexDefaultHeaderRecyAdapter;
import com.minonix.iportal.index.IndexRecyclerAdapter;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.AppOpenListener;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * One page of a paged home grid: positions page * pageSize to page * pageSize + pageSize - 1 of
 * the shared list (pageSize 0: the whole list on one page). The page answers taps on its grid
 * itself: an app opens, the trailing tile opens the add screen, and a long press on an installed
 * app enters edit mode and starts dragging it.
 */
public class IndexAppPagerAdapter<T extends IportalApp> extends IndexAppAdapter<T>
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private int page;
	private int pageSize;
	/** All index apps and the home components, trimmed when an app fails to open; may be null. */
	private List<MicroApp> apps;
	private List<Component> components;

	public IndexAppPagerAdapter(SudyActivity context, List<T> list, IndexRecyclerAdapter indexAdapter, int page, int pageSize) {
		super(context, list, indexAdapter);
		this.page = page;
		this.pageSize = pageSize;
	}

	public IndexAppPagerAdapter(SudyActivity context, List<T> list, IndexDefaultHeaderRecyAdapter indexHeaderAdapter, int page, int pageSize) {
		super(context, list, indexHeaderAdapter);
		this.page = page;
		this.pageSize = pageSize;
	}

	public IndexAppPagerAdapter(SudyActivity context, List<T> appsShow, List<MicroApp> apps, List<Component> components,
			IndexDefaultHeaderRecyAdapter indexHeaderAdapter, int page, int pageSize) {
		// Chains to the header-owner constructor, so mIndexHeaderAdapter is the owner here.
		this(context, appsShow, indexHeaderAdapter, page, pageSize);
		this.apps = apps;
		this.components = components;
	}

	@Override
	protected int index(int position) {
		// For example, page 2 with pageSize 8 maps grid position 3 to list index 19; with pageSize
		// 0 every page maps to the start of the list.
		return page * pageSize + position;
	}

	@Override
	public int getCount() {
		if (pageSize == 0) {
			return dataList.size();
		}
		// For example, with 19 apps and pageSize 8, pages 0 and 1 show 8, page 2 shows 3, and page
		// 3 would give -5, which is clamped to 0.
		return Math.max(0, Math.min(pageSize, dataList.size() - page * pageSize));
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The page reaches its grid only through the parent of its cells, so it sets itself as the
		// listener on the first getView; the check avoids resetting the listener for every cell.
		if (parent instanceof AdapterView && ((AdapterView<?>) parent).getOnItemClickListener() != this) {
			((AdapterView<?>) parent).setOnItemClickListener(this);
			((AdapterView<?>) parent).setOnItemLongClickListener(this);
		}
		return super.getView(position, view, parent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Edit mode counts here only when both the per-adapter switch and the global flag are on.
		if (editable && SeuMobileApplication.indexAppEdit) {
			// A tap leaves edit mode; the owner redraws every page without the badges.
			notifyEditable(false);
			notifyOwner();
			return;
		}
		T app = getItem(position);
		if (app instanceof MicroApp) {
			openMicroApp((MicroApp) app);
		} else if (app instanceof CacheApp) {
			openCollectApp((CacheApp) app);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		T app = getItem(position);
		// Returning false leaves the long press unhandled, so the trailing tile, CacheApps and
		// non-editable grids never start a drag.
		if (!editable || app.isLast() || !(app instanceof MicroApp)) {
			return false;
		}
		notifyEditable(true);
		// The grid position is the drag's local state, as DragSortGridView expects.
		view.startDrag(null, new View.DragShadowBuilder(view), position, 0);
		return true;
	}

	private void openMicroApp(final MicroApp app) {
		// Apps of type 5 never open; only the trailing one starts the add screen, with request
		// code 3008, after NEED_REFRESH_INDEX is reset to false.
		if (app.getType() == 5) {
			if (app.isLast()) {
				PreferenceUtil.getInstance(mCtx).savePersistSys("NEED_REFRESH_INDEX", false);
				mCtx.startActivityForResult(new Intent(mCtx, ShtvuAddAppActivity.class), 3008);
			}
			return;
		}
		if (Urls.TargetType == 901 && Urls.AppSetCom == 0) {
			Urls.SetCommponet = 0;
		}
		if (openedInWebApp(mCtx, app)) {
			return;
		}
		AppCollectUtil opener = AppCollectUtil.getInstance(mCtx);
		opener.setOpenListener(new AppOpenListener() {
			@Override
			public void onOpenFailure() {
				// A failed open uninstalls the app and removes it from the grid; onDelete only
				// removes it.
				AppOperationUtil.uninstallApp(app, mCtx);
				removeApp(app);
			}

			@Override
			public void onDelete() {
				removeApp(app);
			}
		});
		opener.openAppMethod(app);
	}

	/**
	 * A web app (an address or a packaged page) is shown by WebAppActivity, which opens it as its
	 * store entry, the way the app centre opens it.
	 */
	public static boolean openedInWebApp(Activity from, IportalApp app) {
		// Only the URL and local-HTML types go to WebAppActivity, by the app's own id; for any
		// other type this returns false, so callers go on with their own opener.
		if (app.getType() != MicroApp.AppType_URL && app.getType() != MicroApp.AppType_LocalHtml) {
			return false;
		}
		AppCollectUtil.openInWebApp(from, app.getAppId());
		return true;
	}

	private void removeApp(MicroApp app) {
		if (components != null) {
			// Walks backwards so that removing an entry does not shift the entries still to be
			// checked; every component whose app id matches the app's origin id is removed.
			for (int i = components.size(); i > 0; i--) {
				if (components.get(i - 1).getAppId() == app.getOrginAppId()) {
					components.remove(i - 1);
				}
			}
		}
		// The list passed to the constructor is used first; otherwise, when the owner is a
		// recycler adapter, the static IndexRecyclerAdapter.apps list is trimmed.
		if (apps != null) {
			apps.remove(app);
		} else if (mIndexAdapter != null) {
			IndexRecyclerAdapter.apps.remove(app);
		}
		// Also removed from the page data, which may be a different list object from apps.
		dataList.remove(app);
		notifyDataSetChanged();
		notifyOwner();
	}

	/**
	 * The pager constructors accept only the two recycler owners, so these are the only owners to
	 * tell.
	 */
	private void notifyOwner() {
		if (mIndexAdapter != null) {
			mIndexAdapter.notifyDataSetChanged();
		} else if (mIndexHeaderAdapter != null) {
			mIndexHeaderAdapter.notifyDataSetChanged();
		}
	}

	private void openCollectApp(CacheApp app) {
		if (app.getType() == 5) {
			if (app.isLast()) {
				// For CacheApps the add screen starts without a result, and genAppEdit is set
				// instead of the refresh preference.
				SeuMobileApplication.genAppEdit = true;
				mCtx.startActivity(new Intent(mCtx, ShtvuAddAppActivity.class));
			}
			return;
		}
		if (Urls.TargetType == 901 && Urls.AppSetCom == 0) {
			Urls.SetCommponet = 0;
		}
		if (openedInWebApp(mCtx, app)) {
			return;
		}
		try {
			// A test build (testVersion carrying an "id") opens from its fetched details.
			JSONObject testVersion = new JSONObject(TextUtils.isEmpty(app.getTestVersion()) ? "{}" : app.getTestVersion());
			if (testVersion.has("id")) {
				// The id is read as a string and parsed; for example, {"id":"42"} opens app 42,
				// while a non-numeric id throws and is logged.
				openTestApp(Long.parseLong(testVersion.getString("id")));
			} else {
				AppCollectUtil.getInstance(mCtx).open(app);
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	private void openTestApp(final long appId) {
		RequestParams params = new RequestParams();
		params.put("id", appId);
		SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							// Reuses the cached row when there is one, so the fetched details are
							// laid over it; otherwise a new CacheApp is filled in and opened
							// without being stored here.
							CacheApp app = DBHelper.getInstance(mCtx).getCacheAppDao().queryForId(appId);
							if (app == null) {
								app = new CacheApp();
							}
							JSONObjectUtil.setApp(response.getJSONObject("data"), app);
							AppCollectUtil.getInstance(mCtx).open(app);
						} else {
							SeuLogUtil.error("IndexAppPagerAdapter", Urls.Query_AppDetails_URL + "接口错误:" + response.getString("reason"));
						}
					} catch (Exception e) {
						SeuLogUtil.error(e);
					}
				}
				// The base handler runs after the app is opened, whatever the result was.
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}
