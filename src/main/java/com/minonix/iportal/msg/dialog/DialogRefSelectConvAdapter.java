/*
 * Turns each conversation into a row with its target name and an icon chosen from the target
 * address. "b:0" and "b:1" get fixed icons, any other "b:" address gets a box icon URL, and
 * everything else is treated as a user whose numeric id looks up a head image. It holds the
 * caller's list rather than a copy, so the caller changes that list and then calls
 * notifyDataSetChanged.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.msg.MessageFragment;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DialogRefSelectConvAdapter extends BaseAdapter {
	private Context mCtx;
	private LayoutInflater inflater;

	/**
	 * Replaced by the caller's list in the constructor; getCount and getView read it live.
	 */
	private List<Conversation> cons = new ArrayList<Conversation>();
	// 图片加载配置
	private DisplayImageOptions options;

	public DialogRefSelectConvAdapter(Context mCtx, List<Conversation> cons,
			Map<Long, ShowHeadResult> map) {
		this.mCtx = mCtx;
		this.inflater = LayoutInflater.from(this.mCtx);
		this.cons = cons;

		// Shows the user drawable while an image loads and when it fails, and caches loaded images
		// in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user)
				.showImageOnFail(R.drawable.user).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();
	}

	@Override
	public int getCount() {
		return this.cons.size();
	}

	@Override
	public Object getItem(int position) {
		return this.cons.get(position);
	}

	@Override
	public long getItemId(int position) {
		Conversation con = this.cons.get(position);
		return con.getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup g) {
		final Conversation con = this.cons.get(position);
		ConversationHolder holder = null;
		View view = null;
		// View holder reuse: a fresh view gets a new holder, while a recycled view brings its
		// holder back through its tag.
		if (convertView == null) {
			holder = new ConversationHolder();
			view = inflater.inflate(R.layout.item_msg_cluster, null);
			holder.userImage = (ImageView) view.findViewById(R.id.cluster_img);
			holder.targetName = (TextView) view.findViewById(R.id.cluster_name);
		} else {
			holder = (ConversationHolder) convertView.getTag();
			view = convertView;
		}

		String targetName = con.getTargetName();
		holder.targetName.setText(targetName);

		// The comparison uses the Address string form, so a target only matches when Address
		// normalises it to exactly "b:0".
		if (new Address(con.getTargetId()).toString().equals("b:0")) {
			// 公用服务图标
			if (Urls.TargetType == 329) {
				ImageUtil.showLuasRoundImage(holder.userImage, 2);
			} else {
				String imgUri = "drawable://2130838004";
				ImageUtil.showNetWorkRoundImage(imgUri, holder.userImage,
						options);
			}
		} else if (new Address(con.getTargetId()).toString().equals("b:1")) {
			// 待办消息图标
			if (Urls.TargetType == 329) {
				ImageUtil.showLuasRoundImage(holder.userImage, 1);
			} else {
				String imgUri = "drawable://2130837792";
				ImageUtil.showNetWorkRoundImage(imgUri, holder.userImage,
						options);
			}
		} else if (new Address(con.getTargetId()).toString().startsWith("b:")) {
			// 其他消息盒子图标

			String uri = Urls.GET_MESSAGE_BOX_URL
					+ "?type=icon&boxId="
					+ new Address(con.getTargetId()).getPath().toString();
			if (Urls.TargetType == 329) {
				ImageUtil.showLuasRoundImage(holder.userImage, 2);
			} else {
				ImageUtil.showNetWorkRoundImage(uri, holder.userImage, options);
			}
		} else { // 用户聊天图标
			// Everything that isn't a "b:" address is read as a user; a path that isn't a valid
			// long throws NumberFormatException here.
			long friendId = Long
					.parseLong(new Address(con.getTargetId()).getPath());

			if (Urls.TargetType == 329) {
				ImageUtil.showLuasRoundImage(holder.userImage, 3);
			} else {
				// Looks up the head result by friendId in MessageFragment's static map;
				// showListHead receives the id together with whatever that lookup returns.
				ShowHeadUtil.getInstance(mCtx).showListHead(
						MessageFragment.map.get(friendId), holder.userImage, friendId);
			}
		}
		// Setting the tag on every call makes sure a newly inflated view carries its holder for
		// later reuse.
		view.setTag(holder);
		return view;

	}

	class ConversationHolder {
		ImageView userImage;

		TextView targetName;
	}

}
