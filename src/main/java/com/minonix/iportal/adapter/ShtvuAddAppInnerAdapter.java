/*
 * Shows a list of apps in a RecyclerView, each with an add or delete badge chosen by whether the
 * app is in the collected list passed to the constructor. Tapping a row saves the app to the
 * stored collection or deletes it from there through AppCollectUtil, then posts CollectAppEvent(1)
 * on the shared bus so subscribers can react. The adapter never edits its own lists. A save is
 * refused with a toast once the stored collection reaches a limit that depends on Urls settings.
 * Icons come from a local icon.png when one exists, otherwise from the app's icon URL through
 * Glide.
 */
package com.minonix.iportal.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.minonix.iportal.R;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.CollectAppEvent;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.util.List;

public class ShtvuAddAppInnerAdapter extends
		RecyclerView.Adapter<ShtvuAddAppInnerAdapter.AppInnerHolder> {
	private List<CacheApp> childrenApps;
	/**
	 * Read only in onBindViewHolder to pick the badge and click action; clicks do not update it.
	 */
	private List<CacheApp> collectApps;

	private Context context;

	public ShtvuAddAppInnerAdapter(List<CacheApp> apps, Context context,
			List<CacheApp> colLecApps) {
		this.childrenApps = apps;
		this.context = context;
		this.collectApps = colLecApps;
	}

	class AppInnerHolder extends RecyclerView.ViewHolder {
		public ImageView appIv;
		public TextView titleTv;
		public ImageView deleView;
		public ImageView testIv;
		public FrameLayout appLayout;
		public LinearLayout itemApp;

		public AppInnerHolder(View itemView) {
			super(itemView);
			appIv = (ImageView) itemView.findViewById(R.id.item_icon_app_index);
			titleTv = (TextView) itemView
					.findViewById(R.id.item_title_app_index);
			testIv = (ImageView) itemView.findViewById(R.id.test_signal_index);
			deleView = (ImageView) itemView.findViewById(R.id.add_signal_app);
			appLayout = (FrameLayout) itemView.findViewById(R.id.fragme_bk);
			itemApp = (LinearLayout) itemView.findViewById(R.id.item_app);
			// With TargetType 327 the row height wraps its content and the title gets two lines,
			// so a long name can take two lines.
			if (Urls.TargetType == 327) {
				ViewGroup.LayoutParams lps = itemApp.getLayoutParams();
				lps.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				itemApp.setLayoutParams(lps);
				titleTv.setLines(2);
			}
		}

	}

	@Override
	public AppInnerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(
				R.layout.add_app_item_layout, parent, false);
		return new AppInnerHolder(v);
	}

	@Override
	public void onBindViewHolder(AppInnerHolder holder, final int position) {
		final CacheApp cacheApp = childrenApps.get(position);
		// contains() uses CacheApp.equals, so without an override only the same instance counts as
		// collected.
		if (collectApps.contains(cacheApp)) {
			holder.deleView.setImageDrawable((context.getResources()
					.getDrawable(R.drawable.delete_red)));
			holder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AppCollectUtil.delete(cacheApp);
					CollectAppEvent trigevent = new CollectAppEvent(1);
					BusProvider.getInstance().post(trigevent);
				}
			});
		} else {
			holder.deleView.setImageDrawable((context.getResources()
					.getDrawable(R.drawable.add_blue)));
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shadows the field and re-reads the stored collection, so the limit check
					// counts saves made after this row was bound.
					List<CacheApp> collectApps = AppCollectUtil.listCollect();
					if (Urls.TargetType == 329) {
						// 首页只能添加十五个
						if (collectApps.size() < 15) {
							AppCollectUtil.save(cacheApp);
							CollectAppEvent trigevent = new CollectAppEvent(1);
							BusProvider.getInstance().post(trigevent);
						} else {
							ToastUtil.show("首页最多添加15个应用");
						}
					} else {
						// 下面的代码为其他版本添加应用首页判断条件
						if (Urls.Collection_ThreeLines != 0) {
							// The limit is stored as a string; parseInt throws
							// NumberFormatException if it is null or not a number.
							String indexCanAddCollectCount = PreferenceUtil
									.getInstance(context)
									.queryPersistSysString(
											SeuMobileUtil.SP_IndexCanAddCollectCount);
							if (collectApps.size() < Integer
									.parseInt(indexCanAddCollectCount)) {
								AppCollectUtil.save(cacheApp);
								CollectAppEvent trigevent = new CollectAppEvent(1);
								BusProvider.getInstance().post(trigevent);
							} else {
								ToastUtil.show("首页最多添加"
										+ indexCanAddCollectCount + "个应用");
							}
						} else {
							// Example: with indexUiType 1 the cap is 12, so a save succeeds with
							// 11 collected apps and shows the toast with 12.
							int count = 0;
							if (Urls.indexUiType == 1) {
								count = 12;
							} else {
								count = 11;
							}

							if (collectApps.size() < count) {
								AppCollectUtil.save(cacheApp);
								CollectAppEvent trigevent = new CollectAppEvent(1);
								BusProvider.getInstance().post(trigevent);
							} else {
								ToastUtil.show("首页最多添加11个应用");
							}
						}
					}

				}
			});
		}

		String icpath;

		// Locally installed icon lives at the app directory for the original app id plus
		// /res/icon/icon.png.
		icpath = SettingManager.getSettingsManager(context)
				.getAppDirectory(cacheApp.getOrginAppId()) + "/res/icon/"
				+ "icon.png";
		File file = new File(icpath);

		if (file.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();

			// Decoded at full size with default options; decodeFile returns null for an unreadable
			// file, which leaves the view without an image.
			Bitmap bitmap = BitmapFactory.decodeFile(icpath, options);

			holder.appIv.setImageBitmap(bitmap);
		} else {
			String iconurl = cacheApp.getIconUrl();
			// Empty or missing URL shows the default background; a URL with any other scheme loads
			// nothing here.
			if (iconurl == null || iconurl.length() == 0) {
				Glide.with(context).load(R.drawable.app_icon_bg)
						.into(holder.appIv);
			} else if (iconurl.startsWith("http://")
					|| iconurl.startsWith("https://")) {

				Glide.with(context).load(iconurl)
						.placeholder(R.drawable.app_icon_bg).into(holder.appIv);
			}
		}

		// Test badge shows for test apps or when the test version string is longer than three
		// characters, e.g. "1.0" hides it and "1.0.1" shows it.
		if (cacheApp.isTest()) {
			holder.testIv.setVisibility(View.VISIBLE);
		} else if (cacheApp.getTestVersion() != null && cacheApp.getTestVersion().length() > 3) {
			holder.testIv.setVisibility(View.VISIBLE);
		} else {
			holder.testIv.setVisibility(View.GONE);
		}

		holder.titleTv.setText(cacheApp.getAppName());
		holder.appLayout.setBackgroundResource(R.drawable.item_shtvu_app_bg);
	}

	@Override
	public int getItemCount() {
		// A null list gives zero rows instead of failing.
		return childrenApps == null ? 0 : childrenApps.size();
	}

}
