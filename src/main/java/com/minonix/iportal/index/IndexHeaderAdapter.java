/*
 * Binds DummyApp entries to header grid cells that show each entry's text and, when it has one,
 * its icon. Icons are loaded from a URL through the shared Universal Image Loader, with a
 * placeholder shown while loading and on failure.
 */
package com.minonix.iportal.index;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.app.DummyApp;
import com.minonix.iportal.db.app.MicroApp;

import java.util.List;

public class IndexHeaderAdapter extends BaseAdapter {
	private static Dao<MicroApp, Long> appDao;
	private LayoutInflater inflater;
	/**
	 * Public and read on every getCount and getView, so the owner may change it and then call
	 * notifyDataSetChanged.
	 */
	public List<DummyApp> dataList;
	private boolean editable = true;
	private DisplayImageOptions options;

	private SudyActivity mCtx;

	public IndexHeaderAdapter(SudyActivity context, List<DummyApp> list) {
		
		mCtx = context;
		inflater = LayoutInflater.from(context);
		this.dataList = list;
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_icon_bg).showImageOnFail(R.drawable.app_icon_bg).cacheOnDisk(true)
				.cacheInMemory(true)
				.displayer(new SimpleBitmapDisplayer())
				.build();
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
		return position;
	}
	
	class IndexFirstItemHolder{
		public ImageView imageView;
		public TextView textView;
	}
	
	@SuppressLint({ "InflateParams", "ViewHolder" })
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// 采用缓存方式
		DummyApp localApp = dataList.get(position);
		
		// The new holder is kept only for a freshly inflated view; a recycled view's own holder is
		// taken from its tag instead.
		IndexFirstItemHolder holder = new IndexFirstItemHolder();
		if(view==null){
			view = inflater.inflate(R.layout.item_index_first, null);
			holder.imageView = (ImageView)view.findViewById(R.id.dumicon);
			holder.textView = (TextView)view.findViewById(R.id.dumcontent);
			view.setTag(holder);
		}else{
			holder = (IndexFirstItemHolder) view.getTag();
		}

		holder.textView.setText(localApp.getText());
		
		String imageUrl = localApp.getIcon();
		// A null or empty URL makes no loader call at all. Rows with a URL show the placeholder
		// until the image arrives from the memory or disk cache or from its source.
		if (imageUrl != null && imageUrl.length() > 0) {
			ImageLoader.getInstance().displayImage(imageUrl, holder.imageView, options, null);
		}
		
		return view;
	}
}
