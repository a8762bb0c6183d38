/*
 * Backs a ListView of the components already added, one row per Component with its name, icon and
 * a delete icon. The adapter keeps the caller's list by reference, so remove and insert change
 * that same list and then refresh the view. A tap on a row's delete icon does not remove anything
 * itself. It only reports the row index through OnDeleteComListener, so the listener decides
 * whether to call remove.
 */
package com.minonix.iportal.componment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;

import java.util.ArrayList;
import java.util.List;

public class ComponentConfigAddedAdapter extends BaseAdapter {
	
	/**
	 * The constructor replaces this empty list with the caller's list, so edits made here and by
	 * the caller affect each other; getCount treats a null list as empty.
	 */
	private List<Component> objs = new ArrayList<Component>();  //已经添加的
	private LayoutInflater inflater;
	private DisplayImageOptions options;
	private SudyActivity mCtx;
	private DBHelper dbHelper;
	
 	public interface OnDeleteComListener{
	   public void  onDeleListener(int position);
	}
	/**
	 * Set this through setOnDeleteListener before any delete icon can be tapped, because the click
	 * handler in getView calls it directly.
	 */
	public OnDeleteComListener mOnDeleteListener;
	
	public ComponentConfigAddedAdapter(SudyActivity mCtx, DBHelper helper,List<Component> objs) {
		super();
		this.mCtx = mCtx;
		this.dbHelper = helper;
		this.objs = objs;
		
		this.inflater = LayoutInflater.from(this.mCtx);
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.app_icon_bg) 
		.showImageOnFail(R.drawable.app_icon_bg)
		.cacheOnDisk(true).cacheInMemory(true)
		.displayer(new SimpleBitmapDisplayer())
		.build();
	}
	
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}
	/**
	 * Removes by index, then refreshes the view; with a null or empty list only the refresh
	 * happens. On a non-empty list an index outside 0..size-1 throws IndexOutOfBoundsException
	 * from List.remove.
	 */
	public void remove(int position){	
		if(objs != null && objs.size()>0){
			objs.remove(position);
		}
		notifyDataSetChanged();
	}
	/**
	 * Removes the first element equal to object by equals, and does nothing if there is none. A
	 * boxed Integer argument such as Integer.valueOf(3) picks this overload, while a plain 3
	 * removes index 3.
	 */
	public void remove(Object object){
		if(objs != null && objs.size()>0){
			objs.remove(object);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * The position may run from 0 to size, so with 4 items an insert at 4 appends. On a null list
	 * nothing is added and only the refresh runs.
	 */
	public void insert(Component component, int position){
		if(objs != null ){
			objs.add(position, component);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return objs == null ? 0 : objs.size();
	}

	@Override
	public Component getItem(int position) {
		return objs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the index, so ids shift whenever items are removed or inserted above a
		// row.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ComponmentConfigHolder holder = null;
		// Child views are looked up only when a new row is inflated; recycled rows get them back
		// from the holder stored as the tag.
		if(convertView == null){
			holder = new ComponmentConfigHolder();
			convertView = inflater.inflate(R.layout.componment_added_item_layout, parent, false);
			holder.delIv = (ImageView) convertView.findViewById(R.id.componment_del);
		    holder.compIv = (ImageView) convertView.findViewById(R.id.componment_iv);
		    holder.compTv = (TextView) convertView.findViewById(R.id.componment_tv);
		    holder.orderIv = (ImageView) convertView.findViewById(R.id.comp_drag_img);
		    convertView.setTag(holder);
		}else{
			holder = (ComponmentConfigHolder) convertView.getTag();
		}
		
		
		final Component appCategory = objs.get(position);
		final String appId = appCategory.getAppId() + "";
				
		holder.compTv.setText(appCategory.getName());
		if(appCategory.getIconUrl()!=null){
			if(appCategory.getIconUrl().startsWith("http://") || appCategory.getIconUrl().startsWith("https://")){
				Glide.with(mCtx).load(appCategory.getIconUrl()).placeholder(R.drawable.app_icon_bg).into(holder.compIv);
			}else{
				Glide.with(mCtx).load(R.drawable.app_icon_bg).into(holder.compIv);
			}
		}
		
		// The listener is attached again on every bind, so the captured position is always the
		// index this recycled row shows now.
		holder.delIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mOnDeleteListener.onDeleListener(position);
			}
		});
		 return convertView;
	}

	
	/**
	 * Caches the row's child views so findViewById runs once per inflated row instead of on every
	 * bind.
	 */
	class ComponmentConfigHolder {
		private  ImageView orderIv;
		private  ImageView delIv;
	    private  ImageView compIv;
	    private TextView compTv;
	}
	
	public void setOnDeleteListener(OnDeleteComListener mL){
		this.mOnDeleteListener = mL;
	}
	
}
