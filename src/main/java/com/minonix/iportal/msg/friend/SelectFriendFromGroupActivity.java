/*
 * Lists the current user's friends under their groups in an animated expandable list. Tapping a
 * friend asks for confirmation, then opens a person dialog carrying the referenced chat. initData
 * rebuilds groupsData from the database on every resume, and again when a bus event with msg "1"
 * arrives. Group -1 comes first, followed by the owner's other groups sorted by "sort" descending.
 * Avatar lookups collect in map, keyed by user id, and the adapter reads them when it draws each
 * friend row. The adapter holds the same groupsData list, so initData refills that list in place
 * and then calls notifyDataSetChanged.
 */
package com.minonix.iportal.msg.friend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.FriendInitCompleteEvent;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.AnimatedExpandableListView;
import com.minonix.iportal.view.GifMovieView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectFriendFromGroupActivity extends SudyActivity {

	private AnimatedExpandableListView listView;
	private ExampleAdapter adapter;
	private Dao<Group, Long> groupDao;
	private Dao<Friend, Long> friendDao;
	private DBHelper dbHelper;
	private long ownerId;
	private GifMovieView centerImageView;
	/**
	 * Read from the "refChat" extra in onCreate and passed on unchanged to both the search screen
	 * and the person dialog.
	 */
	private Chat refChat;// 发送信息时关联的Chat

	// 存储头像的map
	@SuppressLint("UseSparseArrays")
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	/**
	 * The adapter holds this exact list through setData, so it must be refilled in place rather
	 * than replaced.
	 */
	private List<Group> groupsData = new ArrayList<Group>();
	private LinearLayout searchLayout;

	
	
	// 初始化db
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	// 各种监听
	private View.OnClickListener seachFriendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The search row is hidden while the search screen is open; onResume makes it visible
			// again.
			searchLayout.setVisibility(View.GONE);
			// 从下往上的动画
			Intent intent = new Intent(SelectFriendFromGroupActivity.this, SelectFriendSearchActivity.class);
			intent.putExtra("refChat", refChat);
			startActivity(intent);
			// push_bottom_in with hold slides the search screen up from the bottom while this
			// screen stays put.
			overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
		}
	};

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_friend_from_group);

		// 这里不需要ActionBar

		searchLayout = (LinearLayout) findViewById(R.id.search_layout);
		searchLayout.setOnClickListener(seachFriendListener);
		adapter = new ExampleAdapter(this);
		// At this point the list is empty; it is first filled when onResume calls initData.
		adapter.setData(groupsData);
		listView = (AnimatedExpandableListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// We call collapseGroupWithAnimation(int) and
				// expandGroupWithAnimation(int) to animate group
				// expansion/collapse.
				if (listView.isGroupExpanded(groupPosition)) {
					listView.collapseGroupWithAnimation(groupPosition);
				} else {
					listView.expandGroupWithAnimation(groupPosition);
				}

				// Returning true consumes the click, so the list does not also run its own
				// unanimated expand or collapse.
				return true;
			}
		});

		ownerId = SeuMobileUtil.getCurrentUserId();
		refChat = (Chat) this.getIntent().getExtras().get("refChat");
	}

	// 群组列表Holder
	private static class GroupHolder {
		TextView groupName;
		ImageView groupArrow;
		TextView friendsCount;
	}

	// 好友列表Holder
	private static class ChildHolder {
		ImageView friendImg;
		TextView friendName;
		ImageView selectButton;
		LinearLayout childLayout;
	}

	// 接收通信录初始化完成的事件，初始化界面，取消正在加载
	@Subscribe
	public void onReciveChat(FriendInitCompleteEvent event) {
		// Only a "1" message triggers a reload; any other value is ignored.
		if (event.msg.equals("1")) {
			initData();
			if (centerImageView != null) {
				centerImageView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on each resume picks up friend changes made while another screen was in front.
		// The bus is registered here and unregistered in onPause, so events arrive only while this
		// screen is active.
		initData();
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
		// 0 is View.VISIBLE.
		searchLayout.setVisibility(0);
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	/* 查询通讯录，查找到好友就填充 */
	private void initData() {
		try {
			// Cleared first so repeated calls do not append duplicate groups.
			groupsData.clear();
			groupDao = getHelper().getGroupDao();
			friendDao = getHelper().getFriendDao();
			// 加载群组
			QueryBuilder<Group, Long> queryBuilder = groupDao.queryBuilder();
			List<Group> groups = new ArrayList<Group>();

			// Group -1 is fetched by primary key without an ownerId filter and is placed at the
			// head of the list.
			Group groups1 = groupDao.queryForId((long) -1);
			if (groups1 != null) {
				groups.add(groups1);
			}

			// false makes the order descending. Id -1 is excluded because it was already added
			// above, and id -10 is left out entirely.
			List<Group> groups2 = queryBuilder.orderBy("sort", false).where()
					.eq("ownerId", ownerId).and().ne("id", -10).and().ne("id", -1).query();
			if (groups2 != null && groups2.size() > 0) {
				groups.addAll(groups2);
			}

			if (groups.size() > 0) {
				for (Group group : groups) {
					// 获取组内好友列表

					long groupId = group.getId();
					// Friends must match both the group and the current owner.
					List<Friend> friendMap = friendDao.queryBuilder().where()
							.eq("groupId", groupId).and().eq("ownerId", ownerId).query();
					if (friendMap != null && friendMap.size() > 0) {
						List<Friend> friends = new ArrayList<Friend>();
						friends.addAll(friendMap);
						group.setFriendItems(friends);
						group.setFriendCount(friends.size());
						// Ids are turned into strings for the avatar lookup; for example, friends
						// 7 and 12 give {"7", "12"}.
						String[] userIds = new String[friends.size()];
						for (int i = 0; i < friends.size(); i++) {
							userIds[i] = friends.get(i).getUserId() + "";
						}
						Map<Long, ShowHeadResult> friendmap = ShowHeadUtil.getInstance(
								getApplicationContext()).queryShowHeadResult(userIds);
						map.putAll(friendmap);
					} else {
						// An empty group shows a count of 0, and its friendItems is left as the
						// Group already holds it.
						group.setFriendCount((long) 0);
					}
				}
				// Groups are published only after every group's friends and count are set. If the
				// database throws, groupsData stays cleared and the adapter is not notified.
				groupsData.addAll(groups);
			}
			adapter.notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These static flags are saved so that onRestoreInstanceState can write them back after
		// the activity is recreated.
		outState.putBoolean("initDone", FriendUtil.initDone);
		outState.putBoolean("isLogin", MainActivity.isLogin);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		FriendUtil.initDone = savedInstanceState.getBoolean("initDone");
		MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
		// Once initialisation is known to be done, the loading view is hidden.
		if (FriendUtil.initDone && centerImageView != null) {
			centerImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Serves groups from setData as parents and each group's friendItems as their children,
	 * reusing row views through holder tags.
	 */
	@SuppressLint("InflateParams")
	private class ExampleAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

		private LayoutInflater inflater;

		private List<Group> items;

		public ExampleAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void setData(List<Group> items) {
			this.items = items;
		}

		@Override
		public Friend getChild(int groupPosition, int childPosition) {
			return items.get(groupPosition).friendItems.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// A child's id is its position within its group.
			return childPosition;
		}

		@Override
		public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {

			final ChildHolder holder;
			final Friend item = getChild(groupPosition, childPosition);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_friendmanage, null);
				holder = new ChildHolder();
				holder.friendImg = (ImageView) convertView.findViewById(R.id.friend_img);
				holder.friendName = (TextView) convertView.findViewById(R.id.friend_name);
				holder.selectButton = (ImageView) convertView.findViewById(R.id.selectButton);
				holder.childLayout = (LinearLayout) convertView.findViewById(R.id.child_layout);
				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}
			// The listener is replaced on every bind, so a recycled row always acts on the friend
			// it currently shows.
			holder.childLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialogUtil.confirm(activity,
							new AlertDialogConfirmListener() {

								@Override
								public void onConfirm() {
									Intent intent = new Intent(activity, DialogPersonActivity.class);
									// Both ids take the "u:" prefix; for example, owner 42 becomes
									// "u:42".
									intent.putExtra("userId", "u:"+ownerId);
									intent.putExtra("targetId", "u:"+item.getUserId());
									intent.putExtra("targetName", item.getUserName());
									intent.putExtra("refChat", refChat);
									startActivity(intent);
								}
							}, new String[] { "发送到" + "  " + item.getUserName(), "", "发送" });
				}
			});
			String friendNames = null;

			// A non-empty remark is shown in place of the user name.
			if (item.getRemark() != null && !item.getRemark().equals("")) {
				friendNames = item.getRemark();
			} else {
				friendNames = item.getUserName();
			}
			holder.friendName.setText(friendNames);
			// The select button is always hidden because a friend is picked by tapping the whole
			// row.
			holder.selectButton.setVisibility(View.GONE);
			// Passes the cached avatar result, which is null if this friend's id was never looked
			// up.
			ShowHeadUtil.getInstance(getApplicationContext()).showListHead(map.get(item.getUserId()), holder.friendImg, item.getUserId());
			return convertView;
		}

		@Override
		public int getRealChildrenCount(int groupPosition) {
			return items.get(groupPosition).friendItems.size();
		}

		@Override
		public Group getGroup(int groupPosition) {
			return items.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return items.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// A group's id is its position in the list.
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {

			GroupHolder holder;
			Group group = items.get(groupPosition);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_groupmanage, null);
				holder = new GroupHolder();
				holder.groupName = (TextView) convertView.findViewById(R.id.groupName);
				holder.groupArrow = (ImageView) convertView.findViewById(R.id.group_arrow);
				holder.friendsCount = (TextView) convertView.findViewById(R.id.group_count);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}

			// The arrow points right when the group is collapsed and down when it is expanded.
			if (!isExpanded) {
				holder.groupArrow.setBackgroundResource(R.drawable.group_right);
			} else {
				holder.groupArrow.setBackgroundResource(R.drawable.group_down);
			}

			holder.groupName.setText(group.getName());
			holder.friendsCount.setText(String.valueOf(group.getFriendCount()));

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

}
