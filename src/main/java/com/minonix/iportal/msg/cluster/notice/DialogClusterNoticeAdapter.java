/*
 * Binds a caller-owned list of GroupNotice to rows showing subject, creator, formatted creation
 * time and unread count. Tapping a row's unread area opens DialogClusterNoticeReadDetailActivity
 * for that notice with the box id given at construction.
 */
package com.minonix.iportal.msg.cluster.notice;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.GroupNotice;
import com.minonix.iportal.util.DateUtil;

import java.util.Date;
import java.util.List;

public class DialogClusterNoticeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<GroupNotice> notices;
	private Context mCtx;
	private String boxId;

	/**
	 * Keeps the caller's list reference, so the caller's changes appear after
	 * notifyDataSetChanged; boxId is only forwarded to the detail screen.
	 */
	public DialogClusterNoticeAdapter(Context ctx,
			List<GroupNotice> notices, String boxId) {

		mCtx = ctx;
		this.boxId = boxId;

		inflater = LayoutInflater.from(ctx);

		this.notices = notices;
	}

	@Override
	public int getCount() {
		return notices.size();
	}

	@Override
	public Object getItem(int position) {
		return notices.get(position);
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so that the click listener captures this row's notice.
		final GroupNotice notice = notices.get(position);
		ViewHolder holder = null;
		View view = null;
		// A row is inflated only when no recycled view is given; its child views are found once
		// and cached in the holder.
		if (convertView == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.item_fragment_msg_notice, null);
			holder.iconView = (ImageView) view
					.findViewById(R.id.msg_group_notice_icon);
			holder.nameView = (TextView) view
					.findViewById(R.id.msg_group_notice_name);
			holder.remarkView = (TextView) view
					.findViewById(R.id.msg_group_notice_remark);
			holder.timeView = (TextView) view
					.findViewById(R.id.msg_group_notice_time);
			holder.unreadView = (TextView) view
					.findViewById(R.id.msg_group_notice_unread);
			holder.unreadLayout = (LinearLayout) view
					.findViewById(R.id.msg_group_notice_unread_layout);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		holder.nameView.setText(notice.getSubject());
		holder.remarkView.setText("来自   " + notice.getCreaterName());
		Date date = new Date();
		// createTime must be a numeric string of epoch milliseconds; Long.parseLong throws
		// NumberFormatException on anything else, including null.
		date.setTime(Long.parseLong(notice.getCreateTime()));
		holder.timeView.setText(DateUtil.getDateStr2(date));
		holder.unreadView.setText(notice.getUnReadersCount() + "人未读");
		// A fresh listener is set on every bind so a recycled row opens its current notice, not
		// the one it was first inflated for.
		holder.unreadLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mCtx,
						DialogClusterNoticeReadDetailActivity.class);
				intent.putExtra("boxId", boxId);
				intent.putExtra("noticeId", notice.getNoticeId());
				mCtx.startActivity(intent);

			}
		});
		// Stored after binding so the next reuse of this view can read the holder back.
		view.setTag(holder);
		return view;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the item id.
		return position;
	}


	class ViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView remarkView;
		TextView timeView;
		TextView unreadView;
		LinearLayout unreadLayout;
	}
}
