/*
 * Binds a list of home-page apps to grid cells, resolving each icon from a fixed order of sources
 * and showing the test and delete badges. Edit mode is a global flag,
 * SeuMobileApplication.indexAppEdit, shared by every grid, so notifyEditable on one adapter
 * changes what all of them draw at their next refresh. Deletion is not done here: delApp forwards
 * to whichever of the three owning adapters was given, and that owner updates the data. Subclasses
 * map grid positions to list positions through index, which getItem and reorder both use.
 */
package com.minonix.iportal.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.index.IndexDefaultHeaderRecyAdapter;
import com.minonix.iportal.index.IndexRecyclerAdapter;
import com.minonix.iportal.util.SettingManager;

import java.io.File;
import java.util.List;

/**
 * Grid adapter for the home-page apps (MicroApp or CacheApp). In edit mode
 * (SeuMobileApplication.indexAppEdit) each app but the trailing "add" tile shows a delete badge
 * (del_signal_app) that asks the owning home adapter to remove it.
 */
public class IndexAppAdapter<T extends IportalApp> extends BaseAdapter {
	protected SudyActivity mCtx;
	protected List<T> dataList;
	private LayoutInflater inflater;
	private DisplayImageOptions options;
	/**
	 * A per-adapter switch; delete badges need both this and the global flag to be true.
	 */
	protected boolean editable = true;

	/** Only one of the owners is set, by the constructor used. */
	protected IndexRecyclerAdapter mIndexAdapter;
	protected IndexDefaultHeaderRecyAdapter mIndexHeaderAdapter;
	private IndexNoCardAdapter mNoCardAdapter;

	public IndexAppAdapter(SudyActivity context, List<T> list, IndexRecyclerAdapter indexAdapter) {
		this(context, list);
		this.mIndexAdapter = indexAdapter;
	}

	public IndexAppAdapter(SudyActivity context, List<T> list, IndexDefaultHeaderRecyAdapter indexHeaderAdapter) {
		this(context, list);
		this.mIndexHeaderAdapter = indexHeaderAdapter;
	}

	public IndexAppAdapter(SudyActivity context, List<T> list, IndexNoCardAdapter noCardAdapter) {
		this(context, list);
		this.mNoCardAdapter = noCardAdapter;
	}

	private IndexAppAdapter(SudyActivity context, List<T> list) {
		mCtx = context;
		inflater = LayoutInflater.from(context);
		this.dataList = list;
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_icon_bg).showImageOnFail(R.drawable.app_icon_bg).cacheOnDisk(true)
				.cacheInMemory(true)
				.displayer(new SimpleBitmapDisplayer())
				.build();
	}

	/** Position in dataList of the grid position; a paged grid shifts it by its page. */
	protected int index(int position) {
		// The base grid shows the whole list, so the position and the list index are the same.
		return position;
	}

	@Override
	public int getCount() {
		// Counts the whole list, so a subclass that pages the list must override this as well.
		return dataList.size();
	}

	@Override
	public T getItem(int position) {
		return dataList.get(index(position));
	}

	@Override
	public long getItemId(int position) {
		// The grid position is used as the id, so ids do not stay the same across reorder.
		return position;
	}

	/** false keeps the grid out of edit mode: no delete badges. */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/** Enters or leaves edit mode and redraws the badges. */
	public void notifyEditable(boolean edit) {
		SeuMobileApplication.indexAppEdit = edit;
		notifyDataSetChanged();
	}

	/** Moves the app dragged from one grid position to another. */
	public void reorder(int from, int to) {
		if (from != to) {
			// Removes the app, then inserts it at the target: moving 0 to 2 in [A,B,C,D] gives
			// [B,C,A,D]. Both positions pass through index, so a page offset applies to each.
			T app = dataList.remove(index(from));
			dataList.add(index(to), app);
			notifyDataSetChanged();
		}
	}

	protected void delApp(MicroApp app) {
		// The first owner found is used; with no owner set, the tap does nothing.
		if (mIndexAdapter != null) {
			mIndexAdapter.delAppClickListener(app);
		} else if (mIndexHeaderAdapter != null) {
			mIndexHeaderAdapter.delAppClickListener(app);
		} else if (mNoCardAdapter != null) {
			mNoCardAdapter.delAppClickListener(app);
		}
	}

	class IndexAppHolder {
		ImageView iconView;
		TextView titleView;
		ImageView testView;
		ImageView delView;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Takes the item through getItem so that a paged subclass's offset applies.
		final T app = getItem(position);
		IndexAppHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.item_index_app, parent, false);
			holder = new IndexAppHolder();
			holder.iconView = (ImageView) view.findViewById(R.id.item_icon_app_index);
			holder.titleView = (TextView) view.findViewById(R.id.item_title_app_index);
			holder.testView = (ImageView) view.findViewById(R.id.test_signal_index);
			holder.delView = (ImageView) view.findViewById(R.id.del_signal_app);
			view.setTag(holder);
		} else {
			holder = (IndexAppHolder) view.getTag();
		}
		holder.titleView.setText(app.getAppName());
		ImageLoader.getInstance().displayImage(iconUri(app), holder.iconView, options);
		// The test badge shows for apps flagged as test, or whose testVersion is longer than three
		// characters ("{}" does not count); the trailing tile never shows it.
		if (!app.isLast() && (app.isTest() || (app.getTestVersion() != null && app.getTestVersion().length() > 3))) {
			holder.testView.setVisibility(View.VISIBLE);
		} else {
			holder.testView.setVisibility(View.GONE);
		}
		// Only MicroApps get the badge, because delApp takes a MicroApp; CacheApp cells never show
		// it.
		if (editable && SeuMobileApplication.indexAppEdit && !app.isLast() && app instanceof MicroApp) {
			holder.delView.setVisibility(View.VISIBLE);
			holder.delView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delApp((MicroApp) app);
				}
			});
		} else {
			holder.delView.setVisibility(View.GONE);
			// The listener is cleared as well as hidden, because a recycled cell keeps the
			// listener of the app it showed before.
			holder.delView.setOnClickListener(null);
		}
		return view;
	}

	/**
	 * The icon kept in the app's directory first, then its http(s) icon URL. The "add" tile and
	 * built-in apps hold a drawable id as a decimal string.
	 */
	private String iconUri(T app) {
		String iconUrl = app.getIconUrl();
		if (iconUrl != null && iconUrl.matches("\\d+")) {
			return "drawable://" + iconUrl;
		}
		// An icon stored in the app's directory takes precedence over the network address.
		String icon = SettingManager.getSettingsManager(mCtx).getAppDirectory(app.getOrginAppId()) + "/res/icon/icon.png";
		if (new File(icon).exists()) {
			return "file://" + icon;
		}
		if (iconUrl != null && (iconUrl.startsWith("http://") || iconUrl.startsWith("https://"))) {
			return iconUrl;
		}
		// When neither source is available, the default background icon is shown.
		return "drawable://" + R.drawable.app_icon_bg;
	}
}
