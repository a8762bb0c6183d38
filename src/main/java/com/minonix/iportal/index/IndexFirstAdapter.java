/*
 * Binds a list of DummyApp entries to grid cells that show each entry's text. The two constructors
 * take the same activity and list but each keeps a different companion adapter, either the header
 * recycler adapter or the index recycler adapter, and leaves the other null. Both constructors
 * build identical loader options, with a placeholder icon shown while an image loads and when it
 * fails.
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
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.app.DummyApp;
import com.minonix.iportal.db.app.MicroApp;

import java.util.List;

public class IndexFirstAdapter extends BaseAdapter {
	private static Dao<MicroApp, Long> appDao;
	private LayoutInflater inflater;
	/**
	 * Public so owners can read or swap the list; the adapter reads it on every getCount and
	 * getView, so changes show after notifyDataSetChanged.
	 */
	public List<DummyApp> dataList;
	private boolean editable = true;
	private DisplayImageOptions options;

	private SudyActivity mCtx;

	private IndexDefaultHeaderRecyAdapter mIndexHeaderAdapter;

	private IndexRecyclerAdapter mIndexAdapter;

	public IndexFirstAdapter(SudyActivity context, List<DummyApp> list, IndexDefaultHeaderRecyAdapter indexHeaderAdapter) {
		mCtx = context;
		inflater = LayoutInflater.from(context);
		this.dataList = list;
		
		this.mIndexHeaderAdapter = indexHeaderAdapter;
		
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_icon_bg).showImageOnFail(R.drawable.app_icon_bg).cacheOnDisk(true)
				.cacheInMemory(true)
				.displayer(new SimpleBitmapDisplayer())
				.build();
	}

	public IndexFirstAdapter(SudyActivity context, List<DummyApp> list, IndexRecyclerAdapter indexAdapter) {
		
		mCtx = context;
		inflater = LayoutInflater.from(context);
		this.dataList = list;
		
		this.mIndexAdapter = indexAdapter;
		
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
		
		// A fresh holder is made on every call, but for a recycled view it is replaced by the one
		// stored in the view's tag, which was set when that view was inflated.
		IndexFirstItemHolder holder = new IndexFirstItemHolder();
		if(view==null){
			view = inflater.inflate(R.layout.item_index_first, null);
			holder.imageView = (ImageView)view.findViewById(R.id.dumicon);
			holder.textView = (TextView)view.findViewById(R.id.dumcontent);
			view.setTag(holder);
		}else{
			// Relies on every inflated view having been tagged in the branch above, so views built
			// by another adapter must not be passed back here.
			holder = (IndexFirstItemHolder) view.getTag();
		}
		holder.textView.setText(localApp.getText());
		
		return view;
	}
}
