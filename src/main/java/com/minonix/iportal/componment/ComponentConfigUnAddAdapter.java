/*
 * Backs a RecyclerView of the components not yet added, placing one header row at position 0 and
 * then one row per ComponetApp. Adapter positions are turned into list indices by subtracting
 * mHeaderCount, both when binding and when reporting a tap on a row's add icon through
 * OnAddComListener. getItemViewType decides which holder onCreateViewHolder builds, and
 * onBindViewHolder fills only content holders. When the list is null or empty the item count is 0,
 * so the header is hidden as well.
 */
package com.minonix.iportal.componment;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.ComponetApp;

import java.util.ArrayList;
import java.util.List;

public class ComponentConfigUnAddAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * The constructor replaces this empty list with the caller's list; the adapter never changes
	 * it, so the caller must change the list and send notify calls itself.
	 */
	private List<ComponetApp> objs = new ArrayList<ComponetApp>(); //没有添加的
	private LayoutInflater inflater;
	private DisplayImageOptions options;
	private SudyActivity mCtx;
	private DBHelper dbHelper;
	
 	public interface OnAddComListener{
	   public void  onAddComListener(int position);
	}
	/**
	 * Set this through setOnAddComListener before any add icon can be tapped, because the click
	 * handler calls it directly.
	 */
	public OnAddComListener onAddComListener;

	public static final int ITEM_TYPE_HEADER = 0;
    public static final int ITEM_TYPE_CONTENT = 1;
    
    /**
     * Number of header rows placed ahead of the data; each list index equals the adapter position
     * minus this value, e.g. position 3 maps to objs index 2.
     */
    private int mHeaderCount = 1;
    
	public ComponentConfigUnAddAdapter(List<ComponetApp> objs,SudyActivity mCtx, DBHelper dbHelper) {
		super();
		this.objs = objs;
		this.mCtx = mCtx;
		this.dbHelper = dbHelper;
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
	
	public void setOnAddComListener(OnAddComListener onAddComListener) {
		this.onAddComListener = onAddComListener;
	}

	@Override
	public int getItemViewType(int position) {
		// With mHeaderCount at 1, only position 0 is a header; at 0 the first check fails and
		// every row is content.
		if (mHeaderCount != 0 && position < mHeaderCount) {
            //头部View
            return ITEM_TYPE_HEADER;
        } else {
            //内容View
            return ITEM_TYPE_CONTENT;
        }
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		  // Any view type other than ITEM_TYPE_CONTENT gets the header layout, which matches the
		  // two values getItemViewType returns.
		  if (viewType == ITEM_TYPE_CONTENT) {
			  return new ComponentUnAddHolder(inflater.inflate(R.layout.componment_unadd_item_layout, parent, false));
        } else {
            //在这里进行了特殊处理，我把Header也当做item来处理，也就是说，RecyclerView的第一个Item是Header
            return new ComponentUnAddHeaderHolder(inflater.inflate(R.layout.componment_config_add_header_layout, parent, false));
        }
	}	
	
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		// Header holders fall through untouched, since the header has no list element to show.
		if (holder instanceof ComponentUnAddHolder) {
			//header和其他的通过mheaderCount区分
			final ComponetApp appCategory = objs.get(position - mHeaderCount);
			((ComponentUnAddHolder)holder).compTv.setText(appCategory.getComponetName());
			
			if(appCategory.getIconUrl() != null){
				if(appCategory.getIconUrl().startsWith("http://") || appCategory.getIconUrl().startsWith("https://")){
					Glide.with(mCtx).load(appCategory.getIconUrl()).placeholder(R.drawable.app_icon_bg).into(((ComponentUnAddHolder)holder).compIv);
				}else{
					//还是需要设置 占位图的
					Glide.with(mCtx).load(R.drawable.app_icon_bg).into(((ComponentUnAddHolder)holder).compIv);
				}
			}

			((ComponentUnAddHolder)holder).comAdd.setOnClickListener(new View.OnClickListener() {
				@Override 
				public void onClick(View arg0) {
					// Uses the position captured at bind time, so a tap on adapter position 1
					// reports list index 0.
					onAddComListener.onAddComListener(position - mHeaderCount);
				}
			});
		} 
	}
		

	@Override
	public int getItemCount() {
	    //返回len+1,+1是添加了头布局
		return objs == null || objs.size() == 0 ? 0 : objs.size()+mHeaderCount;
	}

	
	/**
	 * Only wraps the inflated header layout, which needs no binding.
	 */
	class ComponentUnAddHeaderHolder extends RecyclerView.ViewHolder  {

		public ComponentUnAddHeaderHolder(View view) {
			super(view);
		}
	}
	
	/**
	 * Looks up the three child views once, when the holder is created, so binding only sets their
	 * contents.
	 */
	class ComponentUnAddHolder extends RecyclerView.ViewHolder  {

		private final TextView compTv;
		private final ImageView comAdd;
	    private final ImageView compIv;

		public ComponentUnAddHolder(View view) {
			super(view);
			compTv = (TextView) view.findViewById(R.id.componment_tv);
			comAdd = (ImageView) view.findViewById(R.id.componment_add);
			compIv = (ImageView) view.findViewById(R.id.componment_iv);
			
		}
	}

}
