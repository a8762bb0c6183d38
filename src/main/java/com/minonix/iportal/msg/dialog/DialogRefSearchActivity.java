/*
 * Searches the local database for friends and groups to send the referenced message refChat to.
 * Every text edit reruns initData, which refills friendClusterList with friends matching the key
 * on four fields, followed by groups matching on name. FriendClusterSearchAdapter renders that
 * same list, taking friend heads from map. Tapping a row opens DialogPersonActivity for a Friend
 * or DialogClusterActivity for a Cluster, passing refChat on.
 */
package com.minonix.iportal.msg.dialog;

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
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.cluster.Cluster;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.CircleImageView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类描述：单聊搜索引用显示对象
 */
@SuppressLint("UseSparseArrays")
public class DialogRefSearchActivity extends SudyActivity {

	private ListView searchListView;
	private FriendClusterSearchAdapter msgFriendsSearchAdapter;
	private EditText searchEditText;
	private DBHelper dbHelper;
	private ImageView backView;
	private LinearLayout clearsell;

	private TextView emptyView;

	private Dao<Friend, Long> friendDao;
	private Dao<Cluster, String> clusterDao;

	/**
	 * A mixed list of Friend and Cluster objects; the adapter holds this same instance, so
	 * clearing it and refilling it in place is visible there.
	 */
	private List<Object> friendClusterList = new ArrayList<Object>();
	/**
	 * Head lookups keyed by user id. They are only ever added to, so results build up across
	 * searches.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	private Chat refChat;

	/**
	 * @return the helper
	 */
	private DBHelper getHelper() {
		// Fetches the helper lazily and reuses it afterwards.
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_friend_search);
		SeuUtil.hideActionBar(this);
		// 控件初始化
		searchEditText = (EditText) findViewById(R.id.search_editText);
		searchListView = (ListView) findViewById(R.id.friend_search_listview);
		LinearLayout llayout = (LinearLayout) findViewById(R.id.activity_msg_friend_search);
		msgFriendsSearchAdapter = new FriendClusterSearchAdapter(this, friendClusterList);
		searchListView.setAdapter(msgFriendsSearchAdapter);
		backView = (ImageView) findViewById(R.id.cancel_search_img);

		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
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
				// The clear button is shown only while there is text; this also runs when the
				// clear button empties the field.
				if (s.toString().length() > 0) {
					clearsell.setVisibility(View.VISIBLE);
				} else {
					clearsell.setVisibility(View.GONE);
				}
				// The key is trimmed, so input of only spaces counts as empty and hides the list.
				initData(searchEditText.getText().toString().trim());
				// Needed because initData changes the adapter's list in place.
				msgFriendsSearchAdapter.notifyDataSetChanged();
			}
		});

		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// Row position indexes friendClusterList directly.
				Object object = friendClusterList.get(position);
				String currentUserId = "" + SeuMobileUtil.getCurrentUserId();
				if (object instanceof Friend) {
					Friend friend = (Friend) object;
					Intent intent = new Intent(DialogRefSearchActivity.this, DialogPersonActivity.class);
					// Users are addressed with the "u:" prefix and groups with "b:".
					intent.putExtra("userId", "u:" + currentUserId);
					intent.putExtra("targetId", "u:" + friend.getUserId());
					intent.putExtra("targetName", friend.getUserName());
					intent.putExtra("refChat", refChat);
					startActivity(intent);
				} else if (object instanceof Cluster) {
					Cluster cluster = (Cluster) object;
					Intent intent = new Intent(DialogRefSearchActivity.this, DialogClusterActivity.class);
					intent.putExtra("userId", "u:" + currentUserId);
					intent.putExtra("targetId", "b:" + cluster.getBoxId());
					intent.putExtra("targetName", cluster.getGroupName());
					intent.putExtra("refChat", refChat);
					startActivity(intent);
				}
			}
		});

		emptyView = (TextView) findViewById(R.id.empty_friend_search);
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Assigned after the text watcher is registered; this works because the watcher runs only
		// on later edits.
		clearsell = (LinearLayout) findViewById(R.id.clear_sc);
		clearsell.setOnClickListener(clearListener);
		clearsell.setVisibility(View.GONE);
		SeuUtil.setListEmptyView(getApplicationContext(), searchListView, R.drawable.no_person);
		Bundle bundle = getIntent().getExtras();
		// refChat is passed on through putExtra, so Chat must be Serializable or Parcelable.
		refChat = (Chat) bundle.get("refChat");
	}

	/**
	 * 方法描述：按姓名、拼音、登录名、备注及群组名称在本地数据库中模糊搜索
	 * 
	 * @param key
	 */
	private void initData(String key) {
		// Cleared first so the results only ever reflect the current key.
		friendClusterList.clear();
		if (key.equals("")) {
			searchListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			try {
				dbHelper = getHelper();
				friendDao = dbHelper.getFriendDao();
				QueryBuilder<Friend, Long> queryBuilder = friendDao.queryBuilder();
				List<Friend> friendList = new ArrayList<Friend>();
				// Matches the key anywhere in userName, pinyin, loginName or remark. SelectArg
				// binds the value as a parameter, but a % or _ typed by the user still acts as a
				// LIKE wildcard.
				friendList = queryBuilder.where().like("userName", new SelectArg("%" + key + "%")).or()
						.like("pinyin", new SelectArg("%" + key + "%")).or()
						.like("loginName", new SelectArg("%" + key + "%")).or()
						.like("remark", new SelectArg("%" + key + "%")).query();
				if (friendList != null && friendList.size() > 0) {
					friendClusterList.addAll(friendList);
					// User ids are converted to strings for a single batch head lookup.
					String[] userIds = new String[friendList.size()];
					for (int i = 0; i < friendList.size(); i++) {
						userIds[i] = "" + friendList.get(i).getUserId();
					}
					map.putAll(ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(userIds));
				}
				clusterDao = dbHelper.getClusterDao();
				QueryBuilder<Cluster, String> clusterBuilder = clusterDao.queryBuilder();
				List<Cluster> clusterList = new ArrayList<Cluster>();
				// Groups are appended after friends, so friends always appear first.
				clusterList = clusterBuilder.where().like("groupName", new SelectArg("%" + key + "%")).query();
				if (clusterList != null && clusterList.size() > 0) {
					friendClusterList.addAll(clusterList);
				}

				if (friendClusterList.size() > 0) {
					searchListView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					// With no matches the empty view is shown and the list's visibility is left as
					// it was.
					emptyView.setVisibility(View.VISIBLE);
				}
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
	}

	/**
	 * 类描述： 动态数据绑定
	 */
	@SuppressLint("InflateParams")
	public class FriendClusterSearchAdapter extends BaseAdapter {

		/**
		 * The same list instance as friendClusterList, which getView reads directly.
		 */
		private List<Object> data;
		private Context ctx;
		private LayoutInflater inflater;
		private DisplayImageOptions options;

		public FriendClusterSearchAdapter(Context context, List<Object> list) {
			ctx = context;
			data = list;
			inflater = LayoutInflater.from(context);
			options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.user)
					.showImageOnFail(R.drawable.user).cacheInMemory(true).cacheOnDisk(true)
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The element's type decides whether the row is filled as a friend or as a group.
			Object object = friendClusterList.get(position);
			Friend friend = null;
			Cluster cluster = null;
			if (object instanceof Friend) {
				friend = (Friend) object;
			} else if (object instanceof Cluster) {
				cluster = (Cluster) object;
			}
			ViewHolder holder;
			// Rows are inflated only when none can be reused; the holder is attached as the tag
			// below, for both new and reused rows.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_friendmanage, null);
				holder = new ViewHolder();
				holder.selectButton = (ImageView) convertView.findViewById(R.id.selectButton);
				holder.friendClusterImg = (CircleImageView) convertView.findViewById(R.id.friend_img);
				holder.friendClusterName = (TextView) convertView.findViewById(R.id.friend_name);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.selectButton.setVisibility(View.GONE);
			if (friend != null) {
				// Remark is preferred over user name; if both are empty, the name text is not set.
				if (friend.getRemark() != null && !friend.getRemark().equals("")) {
					holder.friendClusterName.setText(friend.getRemark());
				} else if (friend.getUserName() != null && !friend.getUserName().equals("")) {
					holder.friendClusterName.setText(friend.getUserName());
				}
				// The head comes from the cached map; a user without an entry passes null.
				ShowHeadUtil.getInstance(ctx).showListHead(map.get(friend.getUserId()), holder.friendClusterImg,
						friend.getUserId());
			} else if (cluster != null) {
				holder.friendClusterName.setText(cluster.getGroupName());
				// The group icon is fetched by box id using type=icon.
				ImageUtil.showNetWorkRoundImage(Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId=" + cluster.getBoxId(),
						holder.friendClusterImg, options);
			}
			convertView.setTag(holder);
			return convertView;
		}

		private class ViewHolder {
			ImageView selectButton;
			CircleImageView friendClusterImg;
			TextView friendClusterName;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The image loader is paused while the screen is hidden and resumed when it returns.
		ImageLoader.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	private View.OnClickListener clearListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Emptying the field triggers afterTextChanged, which hides this button and resets the
			// results.
			searchEditText.setText("");
		}
	};

}
