/*
 * Backs a four-column grid of local image files for picking photos, where each cell shows a
 * thumbnail and a selection mark. Thumbnails are loaded through the shared Universal Image Loader
 * instance and pass through a preprocessor that re-encodes and downsamples them before display to
 * cut memory. Whether a cell is marked is read from the static ChooseImageActivity.selectImages
 * collection on every bind, so the grid must be refreshed after that collection changes.
 */
package com.minonix.iportal.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.minonix.iportal.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ChooseImageAdapter extends BaseAdapter {
	private List<ImageFile> images = new ArrayList<ImageFile>();
	private LayoutInflater inflater;

	private int cellWidth;
	private DisplayImageOptions options;

	public ChooseImageAdapter(Context context, List<ImageFile> images) {
		this.images = images;
		inflater = LayoutInflater.from(context);
		// Subtracting 15 px from the screen width and dividing by 4 gives the square cell size; on
		// a 1080 px wide screen that is (1080 - 15) / 4 = 266 px with integer division.
		int width = context.getResources().getDisplayMetrics().widthPixels - 15;
		cellWidth = width / 4;
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_album_bg).showImageOnFail(R.drawable.icon_album_bg).cacheOnDisk(true)
				.cacheInMemory(true).preProcessor(new BitmapProcessor() {
					
					@Override
					public Bitmap process(Bitmap bitmap) {
						// Recompresses the decoded bitmap as JPEG at quality 30, then decodes it
						// again with a sample size chosen from its longer side. Under 400 px keeps
						// full size, under 1000 px halves each side, and anything larger quarters
						// it, so a 1200 x 800 image comes back near 300 x 200.
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 30, out);
						ByteArrayInputStream is = new ByteArrayInputStream(out.toByteArray());
						
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						int max = width > height ? width : height;
						BitmapFactory.Options op = new BitmapFactory.Options();
						if (max < 400) {
							op.inSampleSize = 1;
						} else if (max < 1000) {
							op.inSampleSize = 2;
						} else {
							op.inSampleSize = 4;
						}

						return BitmapFactory.decodeStream(is, null, op);
					}
				}).bitmapConfig(android.graphics.Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new SimpleBitmapDisplayer())
				.build();
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    class ColumnHolder {
        ImageView image;
        ImageView select;
    }

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ImageFile image = images.get(position);
		ColumnHolder holder;
		if (view == null) {
			holder = new ColumnHolder();
			view = inflater.inflate(R.layout.item_choose_image, null);
			holder.image = (ImageView) view.findViewById(R.id.item_choose_image_view);
			holder.select = (ImageView) view.findViewById(R.id.item_choose_select_view);
			// The square cell size is applied only when the view is first inflated; recycled views
			// keep the size they already have.
			ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
			lp.width = cellWidth;
			lp.height = cellWidth;
		} else {
			holder = (ColumnHolder) view.getTag();
		}
		ImageLoader.getInstance().displayImage("file:///" + image.getPath(), holder.image, options);
		if (ChooseImageActivity.selectImages.contains(image)) {
			holder.select.setVisibility(View.VISIBLE);
		} else {
			holder.select.setVisibility(View.GONE);
		}
		view.setTag(holder);
		return view;
	}
}
