/*
 * Lists image folders for the picker, each row showing the folder's first image as a cover, its
 * name, its image count and a mark on the one row whose position was passed to setCheck. Covers go
 * through the shared Universal Image Loader with the same JPEG-recompress-and-downsample
 * preprocessor as the image grid. The single marked position is the only state the adapter keeps
 * between binds.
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
import android.widget.TextView;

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

public class FloderAdapter extends BaseAdapter {
	private List<ImageFloder> floders = new ArrayList<ImageFloder>();
	private LayoutInflater inflater;
	/**
	 * Index of the marked folder; it starts at 0, so the first row is marked until setCheck is
	 * called, and nothing checks it against the list size.
	 */
	private int currentPosition = 0;
	private DisplayImageOptions options;

	public FloderAdapter(Context context, List<ImageFloder> floders) {
		this.floders = floders;
		inflater = LayoutInflater.from(context);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_album_bg).showImageOnFail(R.drawable.icon_album_bg).cacheOnDisk(true)
				.cacheInMemory(true).preProcessor(new BitmapProcessor() {
					
					@Override
					public Bitmap process(Bitmap bitmap) {
						// Re-encodes at JPEG quality 30, then decodes with inSampleSize 1, 2 or 4
						// for a longest side under 400, under 1000, or larger; a 640 x 480 cover
						// takes the middle case and decodes at about 320 x 240.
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

	/**
	 * Only stores the position, so the caller must call notifyDataSetChanged for the mark to move
	 * on screen.
	 */
	public void setCheck(int position) {
		currentPosition = position;
	}

	@Override
	public int getCount() {
		return floders.size();
	}

	@Override
	public Object getItem(int position) {
		return floders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ColumnHolder {
		ImageView image;
		ImageView select;
		TextView name;
		TextView count;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ImageFloder floder = floders.get(position);
		ColumnHolder holder;
		if (view == null) {
			holder = new ColumnHolder();
			view = inflater.inflate(R.layout.item_choose_image_floder, null);
			holder.image = (ImageView) view.findViewById(R.id.item_choose_image_floder_view);
			holder.select = (ImageView) view.findViewById(R.id.item_choose_floder_select_view);
			holder.name = (TextView) view.findViewById(R.id.item_choose_image_floder_name);
			holder.count = (TextView) view.findViewById(R.id.item_choose_image_floder_count);
		} else {
			holder = (ColumnHolder) view.getTag();
		}
		ImageLoader.getInstance().displayImage("file:///" + floder.getFirstImagePath(), holder.image, options);
		if (currentPosition == position) {
			holder.select.setVisibility(View.VISIBLE);
		} else {
			holder.select.setVisibility(View.GONE);
		}
		holder.name.setText(floder.getName());
		holder.count.setText(floder.getCount() + "张");
		// Tagging after every bind keeps the holder attached to newly inflated views, which are
		// the only ones that had no tag yet.
		view.setTag(holder);
		return view;
	}
}
