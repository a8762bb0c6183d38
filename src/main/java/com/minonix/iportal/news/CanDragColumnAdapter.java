/*
 * Grid adapter for news columns that can be reordered and removed. Each getView inflates a fresh
 * cell, outlines the currently selected column and shows a remove button according to the app-wide
 * edit flag. Removing a column takes it out of the shared list, marks it hidden in the local
 * navigation table, redraws the grid and posts NewsFreshEvent(1) on the bus. reorder moves items
 * within the same list, and notifyEditable flips the global edit flag and redraws.
 */
package com.minonix.iportal.news;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.NavigationRss;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.NewsFreshEvent;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.view.SkinCornerTextView;

import java.sql.SQLException;
import java.util.List;

public class CanDragColumnAdapter extends BaseAdapter {

		private SudyActivity mCtx;
		private List<NavigationRss> list;
		private LayoutInflater inflater;
		private int type;
		private Dao<NavigationRss, Long> navRssDao;
		

		/**
		 * Id of the column to outline; it is compared with each item's getId() using equals.
		 */
		private String curSelectId;

		public CanDragColumnAdapter(SudyActivity mCtx, List<NavigationRss> list, String curSelectId) {
			super();
			this.mCtx = mCtx;
			// The caller's list is held by reference, so removals and reorder change that list
			// itself.
			this.list = list;
			this.curSelectId = curSelectId;
			inflater = LayoutInflater.from(mCtx);
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			// Positions double as item ids, so an item's id changes whenever the list is
			// reordered.
			return position;
		}

		@SuppressLint({ "InflateParams", "NewApi" }) public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is inflated on every call and convertView is not reused; the tag holder
			// is set but never read back.
			ViewHolder holder = new ViewHolder();
			final NavigationRss item = (NavigationRss) getItem(position);
			final String name = list.get(position).getName();
			View view = inflater.inflate(R.layout.grid_news_drag, null);
			holder.textView = (SkinCornerTextView) view.findViewById(R.id.item_title_news);
			holder.deleView = (ImageView) view.findViewById(R.id.remove_column);
			view.setTag(holder);
		
			if(item.getId().equals(curSelectId)){
				holder.textView.setStrokeColor(R.color.primaryColor);
				holder.textView.setStrokeWidth(UICommonUtil.dp2px(mCtx, 1));
				holder.textView.setTxtColor(R.color.primaryColor);
			}else{
				holder.textView.setStrokeColor(R.color.news_gray);
				holder.textView.setStrokeWidth(UICommonUtil.dp2px(mCtx, 1));
				holder.textView.setTxtColor(R.color.new_edit_text);
				}
			//queryType为1或0的栏目不显示删除按钮
			  if (item.getQueryType() == 1 || item.getQueryType() == 0) {
			  	 holder.deleView.setVisibility(View.GONE);
			  }else{
				 holder.deleView.setVisibility(View.VISIBLE);
				 holder.deleView.setImageResource(R.drawable.delete_red);
			  }
			  holder.deleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					  //queryType为1的栏目不可删除
						  if (item.getQueryType() == 1) {
							  ToastUtil.show("该栏目不可删除");
						  }else{
					  // The item is dropped from the list, persisted as hidden, the grid is
					  // redrawn, and then listeners are told the columns changed.
					  list.remove(item);
					  deleteNviaRss(item);
					  notifyDataSetChanged();
					  //通知栏目已变更
					  NewsFreshEvent event = new NewsFreshEvent(1);
					  BusProvider.getInstance().post(event);
				  }
				}
			  });
			  
			//编辑状态
			if (SeuMobileApplication.newsColumnEdit) {
				holder.textView.setStrokeColor(R.color.news_gray);
				holder.textView.setStrokeWidth(UICommonUtil.dp2px(mCtx, 1));
				holder.textView.setTxtColor(R.color.new_edit_text);
				if (item.getQueryType() == 1 || item.getQueryType() == 0) {
					holder.textView.setTxtColor(R.color.new_text);
				}else{
					holder.textView.setTxtColor(R.color.new_edit_text);
				}
				holder.deleView.setVisibility(View.VISIBLE);
				
				  if (item.getQueryType() == 1 || item.getQueryType() == 0) {
					  	holder.textView.setTxtColor(R.color.new_text);
					  }
					  
			} else {
				holder.deleView.setVisibility(View.GONE);
			}
			
			holder.textView.setText(name);
			return view;
		}

		class ViewHolder {
			 SkinCornerTextView textView;
			 ImageView deleView;
		}

		/**
		 * 设置栏目是否处于编辑状态
		 * 
		 * @param isCanEdit
		 */
		public void notifyEditable(boolean isCanEdit) {
			// The flag is a static on the application, so every adapter reading it follows the
			// same edit state.
			SeuMobileApplication.newsColumnEdit = isCanEdit;
			notifyDataSetChanged();
		}

		/**
		 * 调整栏目顺序
		 * 
		 * @param startPosition
		 * @param endPosition
		 */
		public void reorder(int startPosition, int endPosition) {
			// Example: [A,B,C] with reorder(0,2) removes A to give [B,C], then inserts it at 2 to
			// give [B,C,A]. The new order is only kept in memory here.
			if (startPosition != endPosition) {
				NavigationRss item = list.remove(startPosition);
				list.add(endPosition, item);
				notifyDataSetChanged();
			}
		}
		
		
		/**
		 * 隐藏栏目，不再在导航中显示
		 * 
		 * @param rss
		 */
		public void deleteNviaRss(NavigationRss rss){
			try {
				navRssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getNavRssDao();
				//删除为更新
				rss.setIsShowNav(0);
				navRssDao.createOrUpdate(rss);
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
}
