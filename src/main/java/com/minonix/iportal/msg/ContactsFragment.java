/*
 * Shows the signed-in user's friends, grouped, in an animated expandable list, with shortcut
 * buttons to search, contacts, clusters, favourites and group messages. onCreateView builds the
 * views and an adapter over the shared groupsData list, sets each button's visibility from stored
 * preferences or a server request, and asks FriendUtil for a network friend refresh. Only initData
 * fills the list, and only onReciveChat calls it, so rows appear once a matching event arrives
 * while the fragment is resumed. initData reads groups and friends from the local database, caches
 * avatar lookups in map and notifies the adapter. Showing a hidden fragment triggers another
 * refresh and a scroll to the top.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.FriendInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.cluster.MsgClusterActivity;
import com.minonix.iportal.msg.friend.GroupManageActivity;
import com.minonix.iportal.msg.groupmsg.GroupMsgActivity;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.AnimatedExpandableListView;
import com.minonix.iportal.view.CircleImageView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the Long-keyed HashMap used for avatar lookups.
 */
@SuppressLint("UseSparseArrays") public class ContactsFragment extends SudyFragment {

	private RadioButton favorButton, groupButton, conncatButton, groupMsgButton;// 收藏、群组、联系人、分组消息
	/**
	 * Set in onAttach by a cast, so the host activity must be a SudyActivity or attaching throws
	 * ClassCastException; every intent, dialog and helper below uses it.
	 */
	private SudyActivity mCtx;
	private DBHelper dbHelper;
	private Dao<Friend, Long> friendDao;
	private Dao<Group, Long> groupDao;
	/**
	 * Avatar lookup results keyed by friend user id. initData adds to it with putAll and nothing
	 * removes entries, so results from earlier reloads remain. getRealChildView reads it and gets
	 * null for an id that was never looked up.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	private long userId = 0;
	private LinearLayout searchLayout;
	private TextView searchText;// 搜索线面的文字

	/**
	 * Lazily fetches the shared DBHelper from mCtx, so it only works after onAttach.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}

	public static ContactsFragment newInstance() {
		ContactsFragment fragment = new ContactsFragment();
		return fragment;
	}

	private ScrollView sv;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mCtx = (SudyActivity) activity;
	}

	private View.OnClickListener seachFriendListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(mCtx, MsgContactsSearchActivity.class);
			startActivity(intent);
			// overridePendingTransition is called right after startActivity so the search screen
			// slides in from the bottom.
			mCtx.overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
		}
	};

	@SuppressLint("InflateParams") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_group_manage1, container, false);

		// Without a current user the fragment starts login and returns null, so listView, sv and
		// the buttons remain null and adapter is never created.
		User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			toast("非正常登录，请先登录");
			MainActivity.isLogin = false;
			SeuMobileUtil.startLoginActivityForResult(mCtx);
			return null;
		}
		userId = user.getId();
		searchLayout = (LinearLayout) view.findViewById(R.id.search_layout);
		searchText = (TextView) view.findViewById(R.id.search_text);
		// When Urls.TargetType is 329 the search hint text is replaced; other values keep the
		// layout's text.
		if (Urls.TargetType == 329) {
			searchText.setText("好友搜索");
		}

		searchLayout.setOnClickListener(seachFriendListener);

		// The adapter holds the same groupsData list object, so initData's clear and addAll show
		// up after notifyDataSetChanged; assigning a new list to groupsData would break that link.
		adapter = new ExampleAdapter(mCtx);
		adapter.setData(groupsData);
		listView = (AnimatedExpandableListView) view.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		// In order to show animations, we need to use a custom click handler
		// for our ExpandableListView.

		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(final ExpandableListView parent, final View v, int groupPosition, final long id) {
				// We call collapseGroupWithAnimation(int) and
				// expandGroupWithAnimation(int) to animate group
				// expansion/collapse.
				if (listView.isGroupExpanded(groupPosition)) {
					listView.collapseGroupWithAnimation(groupPosition);
				} else {
					listView.expandGroupWithAnimation(groupPosition);
				}
				// Returning true marks the click as handled, so ExpandableListView does not also
				// toggle the group without animation.
				return true;

			}
		});

		// Any long-pressed row, group or child, opens the same dialog; position and id are not
		// used.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
				builder.setTitle("操作");

				// Index 0 shows the only option as checked; tapping it opens group management and
				// closes the dialog.
				builder.setSingleChoiceItems(new String[] { "分组管理" }, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(mCtx, GroupManageActivity.class);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});
				// Back and outside touches cannot close the dialog; only the option or Cancel
				// does.
				builder.setCancelable(false);
				builder.show();
				return true;
			}

		});

		conncatButton = (RadioButton) view.findViewById(R.id.conncat_top);
		// When Urls.TargetType is 327 the contacts button is hidden.
		if (Urls.TargetType == 327) {
			conncatButton.setVisibility(View.GONE);
		}
		conncatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Contact loading is started with false as the second argument before
				// ContactActivity opens.
				ContactUtilNew.initContactFomeNet(mCtx, false);

				final Intent intent = new Intent(mCtx, ContactActivity.class);

				startActivity(intent);

			}
		});
		groupButton = (RadioButton) view.findViewById(R.id.group_top);
		groupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mCtx, MsgClusterActivity.class);

				startActivity(intent);
			}
		});
		// The cluster button is shown only when the persisted value is exactly "1"; null or any
		// other string hides it.
		String clusterOpen = PreferenceUtil.getInstance(mCtx).queryPersistSysString("clusterIsOpen");

		if (null != clusterOpen && clusterOpen.equals("1")) {
			groupButton.setVisibility(View.VISIBLE);
		} else {
			groupButton.setVisibility(View.GONE);
		}
		favorButton = (RadioButton) view.findViewById(R.id.favor_top);
		favorButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mCtx, GeneralContactActivity.class);
				// fromType "0" is passed to GeneralContactActivity.
				intent.putExtra("fromType", "0");
				startActivity(intent);
			}
		});
		groupMsgButton = (RadioButton) view.findViewById(R.id.group_msg_top);
		groupMsgButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mCtx, GroupMsgActivity.class);
				startActivity(intent);
			}
		});
		// A cached answer is used when its saved time passes DateUtil.isInTwentyMinutes; otherwise
		// the server is asked. Because getRolesDeptFromNet saves the time only for a "1" answer, a
		// "0" answer is asked again on each view creation unless an earlier "1" time is still
		// fresh, in which case the cached "0" hides the button.
		long groupMessageTime = PreferenceUtil.getInstance(mCtx).queryCacheUserLong("group_message_time");
		boolean isTime = DateUtil.isInTwentyMinutes(groupMessageTime);
		if (isTime) {
			String value = PreferenceUtil.getInstance(mCtx).queryCacheUserString("group_message_value");
			if (null != value && value.equals("1")) {
				groupMsgButton.setVisibility(View.VISIBLE);
			} else {
				groupMsgButton.setVisibility(View.GONE);
			}
		} else {
			getRolesDeptFromNet();
		}

		sv = (ScrollView) view.findViewById(R.id.srcollview_id);
		// Starts the list scrolled to the top.
		sv.scrollTo(0, 0);
		// The friend refresh is also requested in onResume, onHiddenChanged and both callbacks of
		// getRolesDeptFromNet, so a single view creation can start several requests.
		FriendUtil.initFriendFomeNet(mCtx);
		return view;

	}

	/**
	 * Posts type "0" to the role-department URL with login required; the JSON "result" decides
	 * whether the group-message button shows.
	 */
	private void getRolesDeptFromNet() {
		String url = Urls.RoleDepartment_URL;
		RequestParams params = new RequestParams();
		params.put("type", "0");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(mCtx, url, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Both callbacks request a friend refresh before handling the response.
				FriendUtil.initFriendFomeNet(mCtx);
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int sta, Header[] head, JSONObject res) {
				FriendUtil.initFriendFomeNet(mCtx);
				// A null body skips straight to super.onSuccess. A missing "result" throws
				// JSONException, which is logged, leaves the button as it was and still reaches
				// super.onSuccess.
				if (res != null) {
					try {
						String result = res.getString("result");
						// "1" shows the button and stores both time and value. Any other result
						// hides it, stores only the value and returns before super.onSuccess.
						if (result.equals("1")) {
							groupMsgButton.setVisibility(View.VISIBLE);
							PreferenceUtil.getInstance(mCtx).saveCacheUser("group_message_time", System.currentTimeMillis());
							PreferenceUtil.getInstance(mCtx).saveCacheUser("group_message_value", result);
						} else {
							groupMsgButton.setVisibility(View.GONE);
							PreferenceUtil.getInstance(mCtx).saveCacheUser("group_message_value", result);
							return;
						}

					} catch (JSONException e1) {
						e1.printStackTrace();
						SeuLogUtil.error(e1);
					}
				}
				super.onSuccess(sta, head, res);
			}

		});

	}

	private AnimatedExpandableListView listView;

	private ExampleAdapter adapter;

	private List<Group> groupsData = new ArrayList<Group>();

	/**
	 * This runs on each FriendInitCompleteEvent while the fragment is registered, which is only
	 * between onResume and onPause. Only the message "1" triggers a reload; any other value is
	 * ignored, as is every event in a fragment that sent the user to login and made no adapter.
	 * event.msg must not be null.
	 */
	@Subscribe public void onReciveChat(FriendInitCompleteEvent event) {
		if (event.msg.equals("1") && adapter != null) {

			initData();
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		// Registration on the bus comes last, and onPause unregisters first, so events are only
		// handled between these two callbacks.
		FriendUtil.initFriendFomeNet(mCtx);
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		// Pausing the ImageLoader matches the resume call in onResume.
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	/**
	 * Group rows come from items, and child rows from each Group's friendItems, read by position.
	 */
	@SuppressLint("InflateParams") private class ExampleAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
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
			Friend item = items.get(groupPosition).friendItems.get(childPosition);
			return item;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child and group ids are simply their positions.
			return childPosition;
		}

		/**
		 * Rows are reused through a ChildHolder kept in the view's tag, so the click listener is
		 * set again on every bind to capture the friend now shown.
		 */
		@Override
		public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			ChildHolder holder;
			final Friend item = getChild(groupPosition, childPosition);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_friendmanage, null);
				holder = new ChildHolder();
				//布局中friend_name就是显示单个好友名称的
				holder.friendImg = (CircleImageView) convertView.findViewById(R.id.friend_img);
				holder.friendName = (TextView) convertView.findViewById(R.id.friend_name);
				holder.selectButton = (ImageView) convertView.findViewById(R.id.selectButton);
				holder.childLayout = (LinearLayout) convertView.findViewById(R.id.child_layout);
				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}

			holder.childLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mCtx, ContactUserDetailActivity.class);
					intent.putExtra("fromType", "friend");
					intent.putExtra("fromActivity", "friendManage");
					// userName and the Friend's own id go out as extras, while the avatar lookup
					// below uses getUserId.
					intent.putExtra("userName", item.getUserName());
					intent.putExtra("user", item.getId());
					startActivity(intent);
				}
			});

			// The remark wins unless it is null or empty; remark "" with user name "Li" shows
			// "Li".
			holder.friendName.setText((item.getRemark() == null || item.getRemark().equals("")) ? item.getUserName() : item.getRemark());
			holder.selectButton.setVisibility(View.GONE);
			// The cached entry may be null when the id was not in map; showListHead gets the user
			// id as well.
			ShowHeadUtil.getInstance(mCtx).showListHead(map.get(item.getUserId()), holder.friendImg, item.getUserId());

			return convertView;
		}

		@Override
		public int getRealChildrenCount(int groupPosition) {
			// Reads friendItems.size() directly, so it depends on friendItems being set for that
			// group.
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
			return groupPosition;
		}

		/**
		 * Reuses views through a GroupHolder; the arrow drawable follows isExpanded, and the count
		 * comes from getFriendCount set in initData.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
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

			// Arrow reflects whether the group is expanded
			if (!isExpanded) {
				holder.groupArrow.setBackgroundResource(R.drawable.group_right);
				Log.e("devlog", "groupArrow: 闭合");
			} else {
				holder.groupArrow.setBackgroundResource(R.drawable.group_down);
				Log.e("devlog", "groupArrow: 展开");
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

	/**
	 * Builds the groups in a fixed order: group id -1 first, then the user's groups by ascending
	 * sort without ids -1 and -10, then group -10 last. Ids -1 and -10 are fetched by id alone,
	 * without an owner filter. For example, groups with sort 2 and 1 give [-1, sort 1, sort 2,
	 * -10]. groupsData is cleared first and filled only after every query, so a SQLException
	 * leaves it empty.
	 */
	private void initData() {
		try {
			groupsData.clear();
			groupDao = getHelper().getGroupDao();
			friendDao = getHelper().getFriendDao();
			QueryBuilder<Group, Long> groupQb = groupDao.queryBuilder();
			List<Group> groupL = new ArrayList<Group>();
			Group defaultGroup = groupDao.queryForId((long) -1);
			Group addGrounp = groupDao.queryForId((long) -10);
			if (null != defaultGroup) {
				groupL.add(defaultGroup);
			}
			//列出当前用户所有分组
			List<Group> groups = groupQb.orderBy("sort", true).where().eq("ownerId", SeuMobileUtil.getCurrentUserId()).and().ne("id", -10).and().ne("id", -1).query();
			if (groups != null && groups.size() > 0) {
				groupL.addAll(groups);
			}
			if (null != addGrounp) {
				groupL.add(addGrounp);
			}

			if (groupL.size() > 0) {
				for (Group group : groupL) {
					long groupId = group.getId();
					QueryBuilder<Friend, Long> friendQb = friendDao.queryBuilder();
					// Each group's friends are matched on both groupId and the current user's
					// ownerId.
					List<Friend> friends = friendQb.where().eq("groupId", groupId).and().eq("ownerId", SeuMobileUtil.getCurrentUserId()).query();
					if (friends != null && friends.size() > 0) {
						List<Friend> friendL = new ArrayList<Friend>();
						friendL.addAll(friends);
						// The query result is copied into a new list before it is stored on the
						// group.
						group.setFriendItems(friendL);
						group.setFriendCount(friendL.size());
						// User ids become strings for the avatar lookup; user id 42 becomes "42".
						String[] uids = new String[friendL.size()];
						for (int i = 0; i < friendL.size(); i++) {
							uids[i] = friendL.get(i).getUserId() + "";
						}
						Map<Long, ShowHeadResult> map1 = ShowHeadUtil.getInstance(mCtx).queryShowHeadResult(uids);
						map.putAll(map1);
					} else {
						// A group with no friends gets count 0, and its friendItems is left as
						// loaded.
						group.setFriendCount(0L);
					}

				}
				groupsData.addAll(groupL);
			}
			adapter.notifyDataSetChanged();
			Log.e("devlog", "initData: adapter.notifyDataSetChanged()");
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Holds one child row's views, stored in the row's tag.
	 */
	private static class ChildHolder {
		CircleImageView friendImg;
		TextView friendName;
		ImageView selectButton;
		LinearLayout childLayout;
	}

	/**
	 * Holds one group row's views, stored in the row's tag.
	 */
	private static class GroupHolder {
		TextView groupName, friendsCount;
		ImageView groupArrow;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Each time the fragment becomes visible again, the scroll is posted 50 ms later through a
		// Handler on the calling thread, and a friend refresh is requested.
		if (!hidden) {
			Handler h = new Handler();
			h.postDelayed(scroll, 50);
			FriendUtil.initFriendFomeNet(mCtx);
		}
	}

	/**
	 * Posts once more to the UI thread and checks sv, which stays null when onCreateView returned
	 * early.
	 */
	Runnable scroll = new Runnable() {

		@Override
		public void run() {
			mCtx.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (sv != null) {
						sv.scrollTo(0, 0);
					}
				}
			});
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK leaves the switch, and neither branch does anything else.
		switch (resultCode) {
		case Activity.RESULT_OK:
			break;
		default:
			return;
		}

	}
}
