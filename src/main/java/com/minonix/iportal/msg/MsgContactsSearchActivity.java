/*
 * Searches the local database as the user types and shows up to three result sections: friends,
 * cluster conversations that contain a matching member, and users. Each text change clears the
 * three shared lists, reruns the three queries, sets which sections and "more" rows are visible,
 * trims each list, then notifies the adapters, which hold those same list objects. Tapping a
 * "more" row opens a full search screen with the trimmed query, and tapping an item opens a detail
 * or conversation screen. Image loading is paused and resumed with the activity lifecycle.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.SearchContactActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.msg.cluster.MsgCluster2MemberSearchActivity;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.CircleImageView;
import com.minonix.iportal.xlistview.SimpleScrollListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Screen with a search box over three lists, each filled from local tables through ORMLite and
 * drawn by its own inner adapter.
 */
@SuppressLint({"UseSparseArrays", "InflateParams"})
public class MsgContactsSearchActivity extends SudyActivity {
	
	private MsgMembersSearchAdapter msgMembersSearchAdapter;
	private MsgUsersSearchAdapter msgUsersSearchAdapter;
	
	// Set lazily by getHelper; every init*Data method goes through getHelper, so it is ready
	// before any query runs.
	private DBHelper dbHelper;
	
	private TextView emptyView;
	private ImageView cancelSearchImageView;
	private EditText searchEditText;
	private LinearLayout clearsell;
	private LinearLayout friendBodyLayout;
	private LinearLayout memberBodyLayout;
	private LinearLayout userBodyLayout;
	private LinearLayout haveDataLayout;
	private LinearLayout friendMoreLayout;
	private LinearLayout memberMoreLayout;
	private LinearLayout userMoreLayout;
	private SimpleScrollListView friendSearchListView;
	private SimpleScrollListView memberSearchListView;
	private SimpleScrollListView userSearchListView;
	// The friends adapter holds this same list object, so it is cleared and refilled in place and
	// never reassigned; otherwise the adapter would keep showing the old list.
	private List<Friend> friendList = new ArrayList<Friend>();
	private MsgFriendsSearchAdapter msgFriendsSearchAdapter;
	// Head results keyed by the friend's user id. Entries are merged in on each search and never
	// removed, so earlier lookups stay available to later searches.
	private Map<Long, ShowHeadResult> friendHeadMap = new HashMap<Long, ShowHeadResult>();
	// Also used to run the raw cluster SQL in initMemberData, not only for Friend queries.
	private Dao<Friend, Long> friendDao;
	private List<ClusterMember> memberList = new ArrayList<ClusterMember>();
	// Read by the users adapter, keyed by User id; a missing key yields null, which is passed to
	// showListHead.
	private Map<Long, ShowHeadResult> userHeadMap = new HashMap<Long, ShowHeadResult>();
	private List<User> userList = new ArrayList<User>();
	private Dao<User, Long> userDao;
	
	// Clearing the text fires afterTextChanged with an empty value, which hides this clear button
	// and the results.
	private View.OnClickListener clearListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			searchEditText.setText("");
		}
	};

	// Lazily fetches the shared DBHelper instance and caches it in the field.
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate runs, so the flag is already false during the base
		// class's onCreate.
		isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_contacts_search);

		searchEditText = (EditText) findViewById(R.id.search_editText);
		friendSearchListView = (SimpleScrollListView) findViewById(R.id.friend_search_listview);
		userSearchListView = (SimpleScrollListView) findViewById(R.id.user_search_listview);
		memberSearchListView = (SimpleScrollListView) findViewById(R.id.member_search_listview);
		
		// Each adapter wraps the list field itself, not a copy; the text watcher fills those lists
		// and then calls notifyDataSetChanged.
		msgFriendsSearchAdapter = new MsgFriendsSearchAdapter(this, friendList);
		msgMembersSearchAdapter = new MsgMembersSearchAdapter(this, memberList);	
		msgUsersSearchAdapter = new MsgUsersSearchAdapter(this, userList);

		friendSearchListView.setAdapter(msgFriendsSearchAdapter);
		memberSearchListView.setAdapter(msgMembersSearchAdapter);
		userSearchListView.setAdapter(msgUsersSearchAdapter);
		
		emptyView = (TextView) findViewById(R.id.empty_friend_search);
		friendBodyLayout = (LinearLayout) findViewById(R.id.friend_body_layout);
		userBodyLayout = (LinearLayout) findViewById(R.id.user_body_layout);
		memberBodyLayout = (LinearLayout) findViewById(R.id.member_body_layout);
		cancelSearchImageView = (ImageView) findViewById(R.id.cancel_search_img);
		friendMoreLayout = (LinearLayout) findViewById(R.id.friend_more_layout);
		userMoreLayout = (LinearLayout) findViewById(R.id.user_more_layout);
		memberMoreLayout = (LinearLayout) findViewById(R.id.member_more_layout);
		haveDataLayout = (LinearLayout) findViewById(R.id.have_data_layout);		
		// Starts with the empty view shown and the results hidden until a search returns rows.
		emptyView.setVisibility(View.VISIBLE);
		haveDataLayout.setVisibility(View.GONE);
		clearsell = (LinearLayout) findViewById(R.id.clear_sc);
		clearsell.setOnClickListener(clearListener);
		clearsell.setVisibility(View.GONE);
		// When Urls.TargetType equals 329, the search box gets a friend-search hint in place of
		// its default.
		if (Urls.TargetType == 329) {
			searchEditText.setHint("好友搜索");
		}
		
		cancelSearchImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// overridePendingTransition after finish applies the slide-out exit animation to
				// this close.
				finish();
				overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {					
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Tests the raw text, but queries use the trimmed text. Input of only spaces
				// therefore gives "", every query returns empty, and the "no results" state is
				// shown.
				if (s.toString().length() > 0) {
					clearsell.setVisibility(View.VISIBLE);
					friendList.clear();
					memberList.clear();
					userList.clear();
					String content = searchEditText.getText().toString().trim();
					List<Friend> friendResult = initFriendData(content);
					List<ClusterMember> clusterResult = initMemberData(content);
					List<User> userResult = initUserData(content);
					
					// The "no results" text is shown only when all three queries come back empty.
					// Otherwise each section is shown or hidden on its own.
					if (friendResult.size() == 0 && clusterResult.size() == 0 && userResult.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
						emptyView.setText("无结果");
						haveDataLayout.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.GONE);
						emptyView.setText("无结果");
						haveDataLayout.setVisibility(View.VISIBLE);
						if (friendResult.size() > 0) {
							friendBodyLayout.setVisibility(View.VISIBLE);
							// The friend and user queries are limited to 4 rows, so a size above 3
							// means more matches exist than the 3 rows shown, and the "more" row
							// appears.
							if (friendResult.size() > 3) {
								friendMoreLayout.setVisibility(View.VISIBLE);
							} else {
								friendMoreLayout.setVisibility(View.GONE);
							}
							// Builds string user ids and merges their head results into
							// friendHeadMap before the adapters refresh, so getView can look them
							// up. For example, friends with user ids 7 and 9 give {"7","9"}.
							String[] userIds = new String[friendResult.size()];
							for (int i = 0; i < friendResult.size(); i++) {
								userIds[i] = friendResult.get(i).getUserId() + "";
							}
							friendHeadMap.putAll(ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(userIds));
						}else {
							friendBodyLayout.setVisibility(View.GONE);
						}
						if (clusterResult.size() > 0) {
							memberBodyLayout.setVisibility(View.VISIBLE);
							// The cluster query has no row limit, so this size is the full match
							// count.
							if (clusterResult.size() > 3) {
								memberMoreLayout.setVisibility(View.VISIBLE);
							}else {
								memberMoreLayout.setVisibility(View.GONE);
							}

						}else {
							memberBodyLayout.setVisibility(View.GONE);
						}
						
						if (userResult.size() > 0) {
							userBodyLayout.setVisibility(View.VISIBLE);
							if (userResult.size() > 3) {
								userMoreLayout.setVisibility(View.VISIBLE);
							}else {
								userMoreLayout.setVisibility(View.GONE);
							}
							String[] userIds = new String[userResult.size()];
							for (int i = 0; i < userResult.size(); i++) {
								userIds[i] = userResult.get(i).getId() + "";									
							}
						}else {
							userBodyLayout.setVisibility(View.GONE);
						}

					}
				
					// Shows at most 3 friends. With 4 rows returned, all are added and the last is
					// removed, leaving 3. With 2 rows returned, both are kept.
					if (friendResult.size() < 4) {
						friendList.addAll(friendResult);
					}else {
						friendList.addAll(friendResult);
						friendList.remove(friendList.size() - 1);
					}
					
					// Clusters are not limited by their query, so only the last one is dropped.
					// For example, 6 matching clusters leave 5 in the list.
					if (clusterResult.size() < 4) {
						memberList.addAll(clusterResult);
					}else {
						memberList.addAll(clusterResult);
						memberList.remove(memberList.size() - 1);
					}				
					
					if (userResult.size() < 4) {
						userList.addAll(userResult);
					}else {
						userList.addAll(userResult);
						userList.remove(userList.size() - 1);
					}
					
					// Called after the lists are refilled so each list view redraws from the new
					// contents.
					msgFriendsSearchAdapter.notifyDataSetChanged();
					msgMembersSearchAdapter.notifyDataSetChanged();
					msgUsersSearchAdapter.notifyDataSetChanged();
				} else {										
					// Empty input hides the clear button and the results and blanks the empty
					// view's text, which differs from the "no results" text shown for a search
					// that found nothing.
					clearsell.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText("");
					haveDataLayout.setVisibility(View.GONE);
				}				
			}
		});
		
		friendMoreLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MsgContactsSearchActivity.this, MsgFriendsSearchActivity.class);
				// Passes the trimmed query under "searchContent" so the full search screen starts
				// from the same text.
				intent.putExtra("searchContent", searchEditText.getText().toString().trim());
				startActivity(intent);	
			}
		});
		
		memberMoreLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MsgContactsSearchActivity.this, MsgCluster2MemberSearchActivity.class);
				intent.putExtra("searchContent", searchEditText.getText().toString().trim());
				startActivity(intent);	
			}
		});
		
		userMoreLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Sets the static ContactActivity.fromType to 0 before starting the contact search
				// screen.
				ContactActivity.fromType = 0;
				
				Intent intent = new Intent(MsgContactsSearchActivity.this, SearchContactActivity.class);
				intent.putExtra("searchContent", searchEditText.getText().toString().trim());
				startActivity(intent);
				
			}
		});
		
		friendSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MsgContactsSearchActivity.this,
						ContactUserDetailActivity.class);
				// "user" carries the Friend row's own id, not its user id. The row is read from
				// friendList, which matches the adapter's positions.
				intent.putExtra("fromType", "friend");
				intent.putExtra("fromActivity", "friendManage");
				intent.putExtra("userName", friendList.get(position).getUserName());
				intent.putExtra("user", friendList.get(position).getId());
				startActivity(intent);
			}
		});
		
		memberSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MsgContactsSearchActivity.this,
						DialogClusterActivity.class);
				// Ids are sent with type prefixes: "u:" for the current user and "b:" for the
				// cluster's box id.
				intent.putExtra("userId", "u:" + SeuMobileUtil.getCurrentUserId());
				intent.putExtra("targetId", "b:" + memberList.get(position).getBoxId());
				intent.putExtra("targetName", memberList.get(position).getBoxName());
				startActivity(intent);
			}
		});
		
		userSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MsgContactsSearchActivity.this,
						ContactUserDetailActivity.class);
				intent.putExtra("fromActivity", "friendManage");
				intent.putExtra("userName", userList.get(position).getUserName());
				intent.putExtra("user", userList.get(position).getId());
				startActivity(intent);
			}
		});
		
	}
	
	// Returns up to 4 friends whose userName, pinyin, loginName or remark contains the text. An
	// empty text returns an empty list without querying. A SQLException is logged and an empty
	// list is returned.
	private List<Friend> initFriendData(String content) {
		List<Friend> userFriendList = new ArrayList<Friend>();
		try {
			dbHelper = getHelper();
			friendDao = dbHelper.getFriendDao();
			QueryBuilder<Friend, Long> queryBuilder = friendDao.queryBuilder();
			List<Friend> querys = null;
			// Guards against an empty string, which would otherwise match every row through "%%".
			if (!content.equals("")) {
				querys = queryBuilder.limit(4).where().like("userName", "%" + content + "%").or().like("pinyin", "%" + content + "%").or().like("loginName", "%" + content + "%").
				or().like("remark", "%" + content + "%").query();
			}
			if (querys != null && querys.size() > 0) {
				userFriendList.addAll(querys);					
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return userFriendList;
	}
	
	// Finds clusters that have a member whose userName or pinyin contains the text, then fills in
	// each cluster's member count. Returns an empty list if the text is empty, if clustering is
	// not enabled, or if the query fails.
	private List<ClusterMember> initMemberData(String content) {
		List<ClusterMember> userMemberList = new ArrayList<ClusterMember>();
		try {
			dbHelper = getHelper();
			friendDao = dbHelper.getFriendDao();
			// 获取聚类是否开启
			PreferenceUtil pre = PreferenceUtil.getInstance(MsgContactsSearchActivity.this);
			// Cluster search runs only when the persisted "clusterIsOpen" value is exactly "1";
			// null or any other value skips it.
			String clusterStr = pre.queryPersistSysString("clusterIsOpen");
			if (!content.equals("") && clusterStr != null
					&& clusterStr.equals("1")) {

				// GROUP BY boxId yields one row per cluster, holding the box id, the group name
				// and the userName of one matching member. That name is what the adapter shows
				// after its "contains" label.
				Iterator<String[]> rawResults = friendDao
						.queryRaw(
								"SELECT c.boxId,c.groupName,cm.userName FROM t_m_cluster c , t_m_cluster_member cm WHERE c.boxId=cm.boxId  AND (cm.userName LIKE ? OR cm.pinyin LIKE ?)  GROUP BY c.boxId  ",
								"%" + content + "%", "%" + content + "%").iterator();
				while (rawResults.hasNext()) {							
					ClusterMember clusterMember = new ClusterMember();
					String[] resultArray = rawResults.next();
					clusterMember.setBoxId(resultArray[0]);
					clusterMember.setBoxName(resultArray[1]);
					clusterMember.setUserName(resultArray[2]);
					// 将数据添加至集合中
					userMemberList.add(clusterMember);
				}
				
				// Counts all member rows of each cluster that has at least one match, not only the
				// matching members. For example, a cluster with 5 members and 1 match gets a count
				// of 5.
				Iterator<String[]> rawResults2 = friendDao
						.queryRaw(
								"SELECT c.boxId,COUNT(c.boxId) FROM t_m_cluster c , t_m_cluster_member cm WHERE c.boxId=cm.boxId  "
										+ "AND c.boxId IN(SELECT c.boxId  FROM t_m_cluster c , t_m_cluster_member cm WHERE c.boxId=cm.boxId  AND (cm.userName LIKE ? OR cm.pinyin LIKE ?) ) GROUP BY c.boxId",
								"%" + content + "%", "%" + content + "%").iterator();
				// each count row is matched to its cluster by boxId
				while (rawResults2.hasNext()) {
					String[] resultArray = rawResults2.next();
					// Matches each count row to its cluster by comparing box ids as strings; a
					// cluster with no matching count row keeps its default count.
					for (ClusterMember clusterMember : userMemberList) {
						if (clusterMember.getBoxId().equals(resultArray[0])) {
							// The COUNT column arrives as a string from queryRaw and is parsed to
							// an int.
							clusterMember.setCount(Integer.parseInt(resultArray[1]));
						}
					}					
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return userMemberList;
	}
	
	// Uses the same four-column LIKE search and 4-row limit as initFriendData, but against users.
	// The local userList shadows the activity field, so this returns a fresh list and leaves the
	// adapter's list untouched.
	private List<User> initUserData(String content) {
		List<User> userList = new ArrayList<User>();
		try {
			dbHelper = getHelper();
			userDao = dbHelper.getUserDao();
			QueryBuilder<User, Long> queryBuilder = userDao.queryBuilder();
			List<User> querys = null;
			if (!content.equals("")) {
				querys = queryBuilder.limit(4).where().like("userName", "%" + content + "%").or().like("pinyin", "%" + content + "%").or().like("loginName", "%" + content + "%")
				.or().like("remark", "%" + content + "%").query();
			}
			if (querys != null && querys.size() > 0) {
				userList.addAll(querys);										
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return userList;
	}
	
	/**
	 * 聚类适配器
	 *
	 */
	public class MsgMembersSearchAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private List<ClusterMember> data;	
		private DisplayImageOptions options;		
		
		public MsgMembersSearchAdapter(Context context, List<ClusterMember> list) {
			this.data = list;
			this.inflater = LayoutInflater.from(context);
			// Shows the same drawable while loading and on failure, and caches images both in
			// memory and on disk.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.nologon_my)
					.showImageOnFail(R.drawable.nologon_my)
					.cacheInMemory(true).cacheOnDisk(true)
					.displayer(new SimpleBitmapDisplayer()).build();
		}

		@Override
		public int getCount() {			
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, because cluster rows have no numeric key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			ClusterMember cluster = (ClusterMember) getItem(position);
			// A new row inflates the layout and builds a holder. Recycled rows reuse the holder
			// stored in the tag, which is set again at the end of every call.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_cluster_search, null);
				holder = new ViewHolder();
				holder.clusterImg = (ImageView) convertView.findViewById(R.id.cluster_img);
				holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
				holder.memberName = (TextView) convertView.findViewById(R.id.member_name);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Shows the box name followed by its member count, for example a box "Team" with count
			// 5 shows "Team(5)".
			holder.groupName.setText(cluster.getBoxName() + "(" + cluster.getCount() + ")");
			holder.memberName.setText("包含：" + cluster.getUserName());
			// Loads the cluster icon from the message-box URL with type=icon and this cluster's
			// boxId as query parameters.
			ImageUtil.showNetWorkRoundImage(Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId=" + cluster.getBoxId(), holder.clusterImg, options);
			convertView.setTag(holder);
			return convertView;
		}
		
		private class ViewHolder {
			private ImageView clusterImg;
			private TextView groupName;
			private TextView memberName;
		}
		
	}
	
	// Draws friend rows with the friend-management item layout, reading head images from
	// friendHeadMap.
	public class MsgFriendsSearchAdapter extends BaseAdapter {
		private List<Friend> data;
		private Context ctx;
		private LayoutInflater inflater;
		
		public MsgFriendsSearchAdapter(Context ctx, List<Friend> data) {
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the Friend row id, which the item click listener receives as its id
			// argument.
			return data.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			Friend user = (Friend) getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_friendmanage, null);
				holder = new ViewHolder();
				holder.selectButton = (ImageView) convertView.findViewById(R.id.selectButton);
				holder.friendImg = (CircleImageView) convertView.findViewById(R.id.friend_img);
				holder.friendName = (TextView) convertView.findViewById(R.id.friend_name);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The shared layout has a selection button, which is always hidden in search results.
			holder.selectButton.setVisibility(View.GONE);
			
			// Prefers a non-empty remark, then a non-empty userName; if neither is set, the name
			// text is left unchanged.
			if (user.getRemark() != null && !user.getRemark().equals("")) {
				holder.friendName.setText(user.getRemark());
			}else if (user.getUserName() != null && !user.getUserName().equals("")) {
				holder.friendName.setText(user.getUserName());
			}
			
			// Looks up the head result by the friend's user id; it may be null and is passed along
			// with the id to showListHead.
			ShowHeadResult showHead = friendHeadMap.get(Long.valueOf(user.getUserId()));
			ShowHeadUtil.getInstance(ctx).showListHead(showHead, holder.friendImg, user.getUserId());
			
			
			convertView.setTag(holder);
			return convertView;
		}
		
		private class ViewHolder {
			private ImageView selectButton;
			private CircleImageView friendImg;
			private TextView friendName;
		}

	}
	
	/**
	 * 用户适配器
	 *
	 */
	public class MsgUsersSearchAdapter extends BaseAdapter {
		/**
		 * Draws user rows the same way as the friends adapter, but takes head results from
		 * userHeadMap keyed by User id.
		 */
		private List<User> data;
		private Context ctx;
		private LayoutInflater inflater;
		
		public MsgUsersSearchAdapter(Context ctx, List<User> data) {
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the User id, which is also the key into userHeadMap.
			return data.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			User user = (User) getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_friendmanage, null);
				holder = new ViewHolder();
				holder.selectButton = (ImageView) convertView.findViewById(R.id.selectButton);
				holder.friendImg = (CircleImageView) convertView.findViewById(R.id.friend_img);
				holder.friendName = (TextView) convertView.findViewById(R.id.friend_name);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.selectButton.setVisibility(View.GONE);
			
			
			if (user.getRemark() != null && !user.getRemark().equals("")) {
				holder.friendName.setText(user.getRemark());
			}else if (user.getUserName() != null && !user.getUserName().equals("")) {
				holder.friendName.setText(user.getUserName());
			}
			
			// Keyed by User id, unlike the friends adapter, which uses getUserId.
			ShowHeadResult showHead = userHeadMap.get(Long.valueOf(user.getId()));
			ShowHeadUtil.getInstance(ctx).showListHead(showHead, holder.friendImg, user.getId());
			
			
			convertView.setTag(holder);
			return convertView;
		}
		
		private class ViewHolder {
			private ImageView selectButton;
			private CircleImageView friendImg;
			private TextView friendName;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the image loader that onPause paused, so list images start loading again.
		ImageLoader.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the shared ImageLoader while the screen is not in the foreground.
		ImageLoader.getInstance().pause();
	}

	
}
