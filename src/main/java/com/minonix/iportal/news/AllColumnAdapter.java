/*
 * Feeds a RecyclerView whose rows are chosen by the strings in listData: "canDrag" gives a section
 * with a draggable grid of navigation columns, and any other string gives a section with a grid of
 * addable options. Both grids read static lists that other code fills, and every bind wraps them
 * in a fresh inner adapter. Edit mode is kept in SeuMobileApplication.newsColumnEdit; a long press
 * or the edit and complete buttons change it and rebind the whole list so the buttons follow. Drag
 * reorders go to the inner adapter and are then written through ReorderUtil.
 */
package com.minonix.iportal.news;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.news.NavigationRss;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.util.ReorderUtil;
import com.minonix.iportal.view.DragSortGenGridView;
import com.minonix.iportal.view.SkinCornerTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 该adapter的数据源 将4、5Fragment的数据源包括进来 然后在内部判断是那一个的
 */
public class AllColumnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Static and shared: the same list instance is handed to each CanDragColumnAdapter and to its
	 * reorder listener.
	 */
	public static List<NavigationRss> navigationRssData = new ArrayList<NavigationRss>();

	private String curSelectId;
	private List<String> listData;
	private LayoutInflater inflater;
	private SudyActivity mCtx;

	/**
	 * View type codes produced by getItemViewType and matched in onCreateViewHolder.
	 */
	private int CanDragColumn = 1, AddColumn = 2;
	/**
	 * Hold the adapter position last bound for each section type; each bind of that type
	 * overwrites them.
	 */
	public static int canPosition, draPosition;

	public static List<RssOption> rssOptionsDta = new ArrayList<RssOption>();

	public AllColumnAdapter(SudyActivity ctx, List<String> listData, String curId) {
		this.mCtx = ctx;
		this.listData = listData;
		this.curSelectId = curId;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getItemViewType(final int position) {
		String string = listData.get(position);
		// Only an exact "canDrag" selects the draggable section; every other string maps to
		// AddColumn.
		if (string.equals("canDrag")) {
			return CanDragColumn;
		} else {
			return AddColumn;
		}
	}

	@Override
	public int getItemCount() {
		return listData.size();
	}

	class CanDragViewHolder extends RecyclerView.ViewHolder {
		TextView newsTitle;
		TextView remind;
		SkinCornerTextView edit, complete;
		DragSortGenGridView dragGrid;

		CanDragViewHolder(View view) {
			super(view);
			newsTitle = (TextView) view.findViewById(R.id.news_title);
			edit = (SkinCornerTextView) view.findViewById(R.id.edit);
			complete = (SkinCornerTextView) view.findViewById(R.id.edit_complete);
			dragGrid = (DragSortGenGridView) view.findViewById(R.id.drag_grid);
			remind = (TextView) view.findViewById(R.id.remind);
		}
	}

	class AddColumnViewHolder extends RecyclerView.ViewHolder {
		GridView addGrid;
		TextView newsTitleAdd,remindAdd;

		AddColumnViewHolder(View view) {
			super(view);
			newsTitleAdd = (TextView) view.findViewById(R.id.news_title_add);
			addGrid = (GridView) view.findViewById(R.id.add_grid);
			remindAdd = (TextView) view.findViewById(R.id.remind_add);
		}
	}

	class SpecialOnReorderListener implements
			DragSortGenGridView.OnReorderingListener {
		private CanDragColumnAdapter adapter;
		private List<NavigationRss> navigationRssData;

		public SpecialOnReorderListener(CanDragColumnAdapter columnAdapter,
				List<NavigationRss> navigationRssData) {
			adapter = columnAdapter;
			this.navigationRssData = navigationRssData;
		}

		/**
		 * Marks the columns as edited, lets the grid adapter move the item, then saves the order
		 * of navigationRssData.
		 */
		public void onReordering(int fromPosition, int toPosition) {
			// 重设dragGridView的资源

			// 给滑动添加一个标志位
			NewsFragment.RssColumnEdited = true;
			adapter.reorder(fromPosition, toPosition);

			// 将重排序的结果写入数据库
			ReorderUtil.getInstance().reorderNew(navigationRssData);

		}

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == CanDragColumn) {
			final View view = inflater.inflate(R.layout.item_news_show_column,
					parent, false);
			return new CanDragViewHolder(view);
		} else if (viewType == AddColumn) {
			final View view = inflater.inflate(R.layout.item_news_add_column,
					parent, false);
			return new AddColumnViewHolder(view);
		}

		// Reached only for a type code other than the two above, which getItemViewType never
		// returns.
		return null;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof CanDragViewHolder) {
			canPosition = position;
			// 为“可拖动列”的GridView适配数据
			final CanDragColumnAdapter adapter = new CanDragColumnAdapter(mCtx,
					navigationRssData, curSelectId);
			CanDragViewHolder viewHolder = (CanDragViewHolder) holder;
			viewHolder.dragGrid.setAdapter(adapter);
			viewHolder.dragGrid
					.setOnReorderingListener(new SpecialOnReorderListener(
							adapter, navigationRssData));
			// gridView长按事件
			viewHolder.dragGrid
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@TargetApi(Build.VERSION_CODES.HONEYCOMB)
						public boolean onItemLongClick(
								AdapterView<?> parent, View view,
								int position, long id) {
							// A long press turns on edit mode; the full rebind then shows complete
							// instead of edit.
							SeuMobileApplication.newsColumnEdit = true;
							AllColumnAdapter.this.notifyDataSetChanged();
							return true;
						}
					});
			viewHolder.dragGrid
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							final boolean columnEdit = SeuMobileApplication.newsColumnEdit;
						}
					});

			// 点击编辑按钮
			if (SeuMobileApplication.newsColumnEdit) {
				viewHolder.edit.setVisibility(View.GONE);
				viewHolder.complete.setVisibility(View.VISIBLE);
			} else {
				viewHolder.edit.setVisibility(View.VISIBLE);
				viewHolder.complete.setVisibility(View.GONE);
			}
			viewHolder.edit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Visibility is set directly for immediate feedback; the following rebind
					// applies the same state from the flag.
					SeuMobileApplication.newsColumnEdit = true;
					((CanDragViewHolder) holder).edit.setVisibility(View.GONE);
					((CanDragViewHolder) holder).complete.setVisibility(View.VISIBLE);
					AllColumnAdapter.this.notifyDataSetChanged();
				}
			});

			viewHolder.complete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Leaving edit mode mirrors the edit button: clear the flag, swap the buttons,
					// rebind.
					SeuMobileApplication.newsColumnEdit = false;
					((CanDragViewHolder) holder).edit.setVisibility(View.VISIBLE);
					((CanDragViewHolder) holder).complete.setVisibility(View.GONE);
					AllColumnAdapter.this.notifyDataSetChanged();
				}
			});
		} else if (holder instanceof AddColumnViewHolder) {
			draPosition = position;
			// 为“可添加列”的GridView适配数据
			AddColumnAdapter addColumnAdapter = new AddColumnAdapter(mCtx,
					rssOptionsDta);
			AddColumnViewHolder viewHolder = (AddColumnViewHolder) holder;
			viewHolder.addGrid.setAdapter(addColumnAdapter);
			viewHolder.addGrid
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
						}
					});
		}
	}

}
