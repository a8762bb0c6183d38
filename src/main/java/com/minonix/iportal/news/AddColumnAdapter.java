/*
 * Lists addable news columns in a grid, each with a button that moves the option into the user's
 * stored navigation columns. A tap removes the option from the list the adapter was given, writes
 * a visible NavigationRss row sorted after the user's current highest sort value, redraws the grid
 * and posts a NewsFreshEvent on the bus. queryMaxSort supplies that sort value to addNviaRss. Both
 * methods fetch the DAO from DBHelper on every call.
 */
package com.minonix.iportal.news;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.NavigationRss;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.NewsFreshEvent;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.sql.SQLException;
import java.util.List;

public class AddColumnAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<RssOption> list;
	private SudyActivity mCtx;
	private int type;

	public AddColumnAdapter(SudyActivity ctx, List<RssOption> list) {
		this.mCtx = ctx;
		this.list = list;
		inflater = LayoutInflater.from(ctx);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int postion) {
		return list.get(postion);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "InflateParams", "NewApi" })
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new holder is built on each call but is replaced by the tagged one whenever a recycled
		// view is passed in.
		ViewHolder holder = new ViewHolder();
		final RssOption item = (RssOption) getItem(position);

		String columnName = list.get(position).getColumnName();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_news_add, null);
			holder.textView = (TextView) convertView.findViewById(R.id.item_title_news);
			holder.addView = (ImageView) convertView.findViewById(R.id.remove_column);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The listener is reattached on every bind so that a recycled row acts on the item now at
		// this position, captured as final.
		holder.addView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The option is removed from the shared list before notifyDataSetChanged, so the
				// redraw no longer shows it.
				list.remove(item);
				addNviaRss(item);
				notifyDataSetChanged();

				NewsFreshEvent nfe = new NewsFreshEvent(1);
				BusProvider.getInstance().post(nfe);
			}
		});
		holder.textView.setText(columnName);
		return convertView;
	}

	class ViewHolder {
		TextView textView;
		ImageView addView;
	}

	private Dao<NavigationRss, Long> navRssDao;

	/**
	 * 往navigationDB插入数据
	 */
	public void addNviaRss(RssOption item) {
		try {
			// inserting a row
			navRssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getNavRssDao();
			NavigationRss rss = new NavigationRss();
			String id = item.getId();
			// The option id must contain "_" with a numeric prefix, which becomes the row key:
			// "12_3" gives 12. Without "_", substring throws StringIndexOutOfBoundsException, and
			// a non-numeric prefix throws NumberFormatException; neither is caught here.
			rss.setId(Long.parseLong(id.substring(0, id.indexOf("_"))));
			rss.setName(item.getColumnName());
			rss.setQueryType(item.getColumnType());
			rss.setColumnId(item.getColumnId());
			rss.setSiteId(item.getSiteId());
			rss.setUserId(SeuMobileUtil.getCurrentUserId());
			rss.setIsShowNav(1);
			// If queryMaxSort fails it returns 0, so the new column gets sort 1.
			rss.setSort(queryMaxSort() + 1);
			// A column removed earlier is still stored, hidden, with its link, which the option lacks.
			for (NavigationRss hidden : navRssDao.queryForEq("id", rss.getId())) {
				rss.setLinkUrl(hidden.getLinkUrl());
			}

			// createOrUpdate overwrites any stored row with the same id instead of adding a second
			// one.
			navRssDao.createOrUpdate(rss);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

	}

	/**
	 * Returns the highest sort among the current user's navigation rows, cast from long to int, or
	 * 0 when the query throws SQLException.
	 */
	public int queryMaxSort() {
		long maxSort;
		try {
			navRssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getNavRssDao();
			maxSort = navRssDao.queryRawValue(
					"select max(sort) from t_m_navigationrss where userId=?", ""
							+ SeuMobileUtil.getCurrentUserId());
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
			return 0;
		}
		return (int) maxSort;
	}
}
