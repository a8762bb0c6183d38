/*
 * Renders the upload grid's cells from the list it shares with the activity. Each image is drawn
 * square at a size that fits four across the screen width, less 64dp. The trailing placeholder
 * loads as a drawable, http or https urls load as given, and any other value is treated as a local
 * file path.
 */
package com.minonix.iportal.msg.cluster.album;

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
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.minonix.iportal.R;
import com.minonix.iportal.app.publicarticle.PublishArticleCreatePhoto;
import com.minonix.iportal.ui.common.UICommonUtil;

import java.util.List;

@SuppressLint("InflateParams")
public class DialogClusterAlbumUploadAdapter extends BaseAdapter {

	private DisplayImageOptions options;
	private LayoutInflater mInflater;
	private List<PublishArticleCreatePhoto> dataList;
	private int cellWidth;

	public DialogClusterAlbumUploadAdapter(Context context, List<PublishArticleCreatePhoto> dataList, DisplayImageOptions options) {

		this.options = options;
		this.mInflater = LayoutInflater.from(context);
		this.dataList = dataList;

		// Example: a 1080px-wide screen at density 3 turns 64dp into 192px, so each cell is (1080
		// - 192) / 4 = 222px.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int spaceWidth = UICommonUtil.dp2px(context, 64);
		cellWidth = (dm.widthPixels - spaceWidth) / 4;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int i) {
		return dataList.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Uses the photo's own getId rather than the position.
		return dataList.get(i).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final PublishArticleCreatePhoto item = (PublishArticleCreatePhoto) getItem(position);

		AppItemHolder holder;
		// A new row gets its holder here, and the holder is stored as the tag below on every bind,
		// so recycled rows find it through getTag.
		if (convertView == null) {
			holder = new AppItemHolder();
			convertView = mInflater.inflate(R.layout.item_dialog_group_album_upload, null);
			holder.imageView =(ImageView)convertView.findViewById(R.id.item_dialog_group_album_upload_img);

		} else {
			holder = (AppItemHolder) convertView.getTag();
		}

		// the last cell holds the "add" placeholder, whose thumb url is a drawable id
		if (position==getCount()-1&&dataList.get(position).getThumbUrl().equals("2130838099")) {
			ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.DRAWABLE.wrap(item.getThumbUrl()), holder.imageView, options);
		} else if (item.getThumbUrl().startsWith("http://") || item.getThumbUrl().startsWith("https://")) {
			ImageLoader.getInstance().displayImage(item.getThumbUrl(), holder.imageView, options);
		} else {
			ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(item.getThumbUrl()), holder.imageView, options);
		}

		// Width and height are set on every bind because a recycled row may have come from any
		// cell.
		ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
		layoutParams.height = cellWidth;
		layoutParams.width = cellWidth;
		holder.imageView.setLayoutParams(layoutParams);

		convertView.setTag(holder);

		return convertView;
	}

	/**
	 * Swaps the list reference without notifying, so the caller must call notifyDataSetChanged for
	 * the grid to refresh.
	 */
	public void setDataList(List<PublishArticleCreatePhoto> dataList) {
		this.dataList = dataList;
	}

	class AppItemHolder {
		public ImageView imageView;
	}
}
