package com.minonix.iportal.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.app.publicarticle.PublishArticleCreatePhoto;
import com.minonix.iportal.ui.common.UICommonUtil;

import java.util.List;

public class UserFeedBackAddPidAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<PublishArticleCreatePhoto> dataList;
	private DisplayImageOptions options;
	private int cellWidth;

	public UserFeedBackAddPidAdapter(Context context, List<PublishArticleCreatePhoto> dataList,
			DisplayImageOptions options) {
		super();
		this.options = options;
		this.inflater = LayoutInflater.from(context);
		this.dataList = dataList;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int n = UICommonUtil.dp2px(context, 64);
		// The side of each square cell is the screen width minus 64 dp, split four ways. On a 1080
		// px screen where dp2px gives 192 for 64, each cell is (1080 - 192) / 4 = 222 px.
		cellWidth = (dm.widthPixels - n) / 4;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the entries, not from the position.
		return dataList.get(position).getId();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PublishArticleCreatePhoto item = (PublishArticleCreatePhoto) getItem(position);
		AppItemHolder holder = null;
		if (convertView == null) {
			holder = new AppItemHolder();
			convertView = inflater.inflate(R.layout.item_app_feedback_add_pic, null);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.item_icon_app_feedback_add_pic);
		} else {
			holder = (AppItemHolder) convertView.getTag(); // 取得回收的view
		}

		// The marker is drawn as the tile only in the last position, the same rule the activity's
		// click handler uses.
		if (position == getCount() - 1
				&& dataList.get(position).getThumbUrl()
						.equals("2130838099")) {
			ImageLoader.getInstance().displayImage("drawable://" + item.getThumbUrl(),
					holder.imageView, options);
		} else if (item.getThumbUrl().startsWith("http://")
				|| item.getThumbUrl().startsWith("https://")) {
			ImageLoader.getInstance().displayImage(item.getThumbUrl(), holder.imageView, options);
		} else {
			ImageLoader.getInstance().displayImage("file://" + item.getThumbUrl(), holder.imageView,
					options);
		}

		// set size for image
		ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
		// Both sides are set on every bind, so recycled views stay square at cellWidth.
		params.height = cellWidth;
		params.width = cellWidth;
		holder.imageView.setLayoutParams(params);

		// The holder is tagged on every call; for a newly inflated view this tag is what the
		// recycled branch reads later.
		convertView.setTag(holder);
		return convertView;
	}

	class AppItemHolder {
		public ImageView imageView;
	}

	/**
	 * Swaps the list reference only; the grid shows the change once notifyDataSetChanged is
	 * called.
	 */
	public void setDataList(List<PublishArticleCreatePhoto> dataList) {
		this.dataList = dataList;
	}

}
