/*
 * Feeds a grid of apps through a BaseAdapter in one of two modes chosen by type. In mode 0 each
 * badge deletes its app from the stored collection, and in mode 1 collected apps get a chosen mark
 * while the rest get an add badge that saves them. Every change goes through AppCollectUtil and is
 * announced with CollectAppEvent(1) on the bus; the adapter's own lists are not changed by clicks.
 * Items flagged as last render as blank placeholder cells. reorder moves one item within the list
 * for drag sorting and redraws the grid.
 */
package com.minonix.iportal.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.ShtvuAddAppActivity;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.CollectAppEvent;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShtvuGridViewAdapter extends BaseAdapter {

	private SudyActivity mCtx;
	private LayoutInflater inflater;
	private List<CacheApp> list;
	private DisplayImageOptions options;

	private int type;
	private List<CacheApp> collectApps;
	/**
	 * Scratch list used only inside reorder; it is empty between calls.
	 */
	private List<CacheApp> listCache = new ArrayList<CacheApp>();

	public ShtvuGridViewAdapter(SudyActivity ctx, List<CacheApp> list,
			int type, List<CacheApp> collectAps) {
		this.mCtx = ctx;
		this.list = list;
		this.type = type;
		this.collectApps = collectAps;
		this.inflater = LayoutInflater.from(ctx);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg).cacheOnDisk(true)
				.cacheInMemory(true).displayer(new SimpleBitmapDisplayer())
				.build();
	}

	@Override
	public int getCount() {
		// list must be non-null; there is no null check here.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes after reorder.
		return position;
	}

	@SuppressLint({ "InflateParams", "NewApi" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final CacheApp capp = (CacheApp) getItem(position);

		String title = list.get(position).getAppName();
		ViewHolder viewHolder = new ViewHolder();
		// A new view is inflated on every call and convertView is ignored, so no listener,
		// visibility or image carries over from another position, at the cost of one inflate per
		// cell.
		convertView = inflater.inflate(R.layout.grid_drag_layout, null);
		viewHolder.textView = (TextView) convertView
				.findViewById(R.id.item_title_app_index);
		viewHolder.des_text = (TextView) convertView
				.findViewById(R.id.des_text);
		viewHolder.imageView = (ImageView) convertView
				.findViewById(R.id.item_icon_app_index);
		viewHolder.deleView = (ImageView) convertView
				.findViewById(R.id.add_signal_app);
		viewHolder.signView = (ImageView) convertView
				.findViewById(R.id.test_signal_index);
		viewHolder.appLayout = (FrameLayout) convertView
				.findViewById(R.id.fragme_bk);
		viewHolder.itemApp = (LinearLayout) convertView
				.findViewById(R.id.item_app);
		//设置图标为竖状
		if (Urls.TargetType == 327) {
			ViewGroup.LayoutParams lps = viewHolder.itemApp.getLayoutParams();
			lps.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			viewHolder.itemApp.setLayoutParams(lps);
			viewHolder.textView.setLines(2);
		}
		// In mode 0 only the badge takes the click, not the whole cell.
		if (type == 0) {// 删除
			viewHolder.deleView.setImageDrawable((mCtx.getResources()
					.getDrawable(R.drawable.delete_red)));
			viewHolder.deleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppCollectUtil.delete(capp);
					CollectAppEvent trigevent = new CollectAppEvent(1);
					BusProvider.getInstance().post(trigevent);
				}
			});
		} else if (type == 1) {
			// A collected app in mode 1 gets the chosen mark and no listener, so tapping it does
			// nothing; any type other than 0 or 1 leaves the badge as inflated with no listener.
			if (collectApps.contains(capp)) {
				viewHolder.deleView.setImageDrawable((mCtx.getResources()
						.getDrawable(R.drawable.gench_app_choose)));
			} else {
				viewHolder.deleView.setImageDrawable((mCtx.getResources()
						.getDrawable(R.drawable.app_add)));
				viewHolder.deleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppCollectUtil.save(capp);
						CollectAppEvent trigevent = new CollectAppEvent(1);
						BusProvider.getInstance().post(trigevent);
					}
				});
			}
		}

		viewHolder.appLayout.setBackgroundResource(R.drawable.item_shtvu_app_bg);

		// The hint appears on every cell when the collected list has exactly one entry, e.g. size
		// 1 shows it while 0 or 2 hide it.
		if (collectApps.size() == 1) {
			viewHolder.des_text.setText("选择下方应用添加");
			viewHolder.des_text.setVisibility(View.VISIBLE);
		} else {
			viewHolder.des_text.setVisibility(View.GONE);
		}
		// The last item is a placeholder: the icon is INVISIBLE so it keeps its space, the badge
		// is removed, and when ShtvuAddAppActivity.istwl is set the whole frame disappears;
		// otherwise the frame takes the grid background, replacing the one set just above.
		if (capp.isLast()) {
			viewHolder.imageView.setVisibility(View.INVISIBLE);
			viewHolder.textView.setText("");
			viewHolder.deleView.setVisibility(View.GONE);
			//设置最后一个应用无框
			if (ShtvuAddAppActivity.istwl) {
				viewHolder.appLayout.setVisibility(View.GONE);
			} else {
				viewHolder.appLayout
						.setBackgroundResource(R.drawable.item_shtvu_grid);
			}
		} else {
			viewHolder.deleView.setVisibility(View.VISIBLE);
			viewHolder.imageView.setVisibility(View.VISIBLE);

			String icpath;
			// Same local icon path rule as the other adapter: app directory for the original id
			// plus /res/icon/icon.png, with Glide as the fallback.
			icpath = SettingManager.getSettingsManager(mCtx)
					.getAppDirectory(capp.getOrginAppId())
					+ "/res/icon/"
					+ "icon.png";
			File file = new File(icpath);

			if (file.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bitmap = BitmapFactory.decodeFile(
						icpath, options);

				viewHolder.imageView.setImageBitmap(bitmap);
			} else {
				String iconurl = capp.getIconUrl();
				if (iconurl == null || iconurl.length() == 0) {
					Glide.with(mCtx).load(R.drawable.app_icon_bg)
							.into(viewHolder.imageView);
				} else if (iconurl.startsWith("http://")
						|| iconurl.startsWith("https://")) {
					Glide.with(mCtx).load(iconurl)
							.placeholder(R.drawable.app_icon_bg).into(viewHolder.imageView);
				}
			}

			viewHolder.textView.setText(title);
		}
		/** 如果是公共版本测试版 */
		if (capp.isTest()) {
			viewHolder.signView.setVisibility(View.VISIBLE);
		} else if (capp.getTestVersion() != null
				&& capp.getTestVersion().length() > 3) {
			viewHolder.signView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.signView.setVisibility(View.GONE);
		}

		return convertView;
	}

	class ViewHolder {
		TextView textView;
		TextView des_text;
		ImageView imageView;
		ImageView deleView;

		// 测试开发版本标志
		ImageView signView;

		FrameLayout appLayout;
		LinearLayout itemApp;
	}

	/** 用于拖动grid时，重新排序 */
	public void reorder(int oldPosition, int newPosition) {
		// Equal positions do nothing and skip the redraw. Example: [A,B,C,D] with reorder(0,2)
		// removes A to give [B,C,D], then inserts it at 2 for [B,C,A,D]; oldPosition must be a
		// valid index and newPosition at most size minus one, else the list throws
		// IndexOutOfBoundsException.
		if (oldPosition != newPosition) {
			CacheApp temps = list.remove(oldPosition);
			list.add(newPosition, temps);
			// Copying out and back keeps the same order and the same list object, so a caller
			// holding this list sees the new order.
			listCache.addAll(list);
			list.clear();
			list.addAll(listCache);
			listCache.clear();
			// Redraws every cell, rebinding badges and icons at their new positions.
			notifyDataSetChanged();
		}
	}

}
