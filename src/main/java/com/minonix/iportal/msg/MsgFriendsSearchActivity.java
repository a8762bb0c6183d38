/*
 * Searches the local friends table and opens a friend's detail screen. Each edit of the search box
 * calls initData, which clears friendList, runs a LIKE query over four name columns, collects head
 * data into map and switches between the list and the empty text; the watcher then notifies
 * MsgFriendsSearchAdapter, an inner class that reads friendList and map from the enclosing
 * activity. A searchContent extra on the starting Intent pre-fills the box and so runs the first
 * search right away. Image loading follows the activity's pause and resume.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.CircleImageView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgFriendsSearchActivity extends SudyActivity {
	private ListView friendSearchListView;// 搜索好友
	private EditText searchEditText;// 搜索框
	private ImageView cancelSearchImageView;// 取消按钮
	private LinearLayout clearsell;
	private TextView emptyView;// 没有数据显示的字
	private DBHelper dbHelper;
	private Dao<Friend, Long> friendDao;

	private MsgFriendsSearchAdapter msgFriendsSearchAdapter;
	/**
	 * The adapter holds this same list object, so initData clears and refills it in place.
	 */
	private List<Friend> friendList = new ArrayList<>();// 存放搜索结果
	@SuppressLint("UseSparseArrays")
	private Map<Long, ShowHeadResult> map = new HashMap<>();

	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before calling super.onCreate so the value is in place when the base class setup
		// runs.
		isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_friends_search);
		SeuUtil.hideActionBar(this);
		searchEditText = (EditText) findViewById(R.id.search_editText);// 搜索框
		clearsell = (LinearLayout) findViewById(R.id.clear_sc);// 搜索框后面的清空按钮
		clearsell.setOnClickListener(clearListener);
		clearsell.setVisibility(View.GONE);
		friendSearchListView = (ListView) findViewById(R.id.friend_search_listview);// 显示的listview
		msgFriendsSearchAdapter = new MsgFriendsSearchAdapter(this, friendList);
		friendSearchListView.setAdapter(msgFriendsSearchAdapter);
		cancelSearchImageView = (ImageView) findViewById(R.id.cancel_search_img);// 取消按钮
		emptyView = (TextView) findViewById(R.id.empty_friend_search);// 当没有搜索到数据的时候显示
		LinearLayout ll = (LinearLayout) findViewById(R.id.linear_search);
		cancelSearchImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				finish();
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Non-empty text, including only spaces, shows the clear button and searches with
				// the trimmed value; an all-space box trims to "", so initData skips the query and
				// shows "无结果".
				if (s.toString().length() > 0) {
					clearsell.setVisibility(View.VISIBLE);
					initData(searchEditText.getText().toString().trim());
					msgFriendsSearchAdapter.notifyDataSetChanged();
				} else {
					// Emptied box hides the list and the clear button and blanks the empty text.
					friendSearchListView.setVisibility(View.GONE);
					clearsell.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText("");
				}
			}

		});
		friendSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MsgFriendsSearchActivity.this, ContactUserDetailActivity.class);
				intent.putExtra("fromType", "friend");
				intent.putExtra("fromActivity", "friendManage");
				// position indexes friendList, the list the adapter shows; the friend's database
				// id goes under the key "user".
				intent.putExtra("userName", friendList.get(position).getUserName());
				intent.putExtra("user", friendList.get(position).getId());
				startActivity(intent);

			}
		});

		// 带入的搜索内容填入搜索框，光标移到末尾
		if (getIntent().getStringExtra("searchContent") != null) {
			searchEditText.setText(getIntent().getStringExtra("searchContent"));
			CharSequence text = searchEditText.getText();
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}
		}
	}

	/**
	 * 清空搜索框文字的事件
	 */
	private android.view.View.OnClickListener clearListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Fires afterTextChanged with empty text, which resets the views.
			searchEditText.setText("");
		}
	};

	/**
	 * 初始化搜索数据
	 */
	private void initData(String keyWork) {

		// Cleared first so an empty keyword, no match or a failed query leaves no rows from the
		// previous search.
		friendList.clear();

		try {
			dbHelper = getHelper();
			friendDao = dbHelper.getFriendDao();

			QueryBuilder<Friend, Long> cb = friendDao.queryBuilder();
			List<Friend> tmp = new ArrayList<Friend>();

			if (!keyWork.equals("")) {
				// A friend matches when any of userName, pinyin, loginName or remark contains the
				// keyword; unlike the conversation search, no current-user condition is added.
				tmp = cb.where().like("userName", "%" + keyWork + "%").or().like("pinyin", "%" + keyWork + "%").or()
						.like("loginName", "%" + keyWork + "%").or().like("remark", "%" + keyWork + "%").query();
			}

			if (tmp != null && tmp.size() > 0) {
				friendList.addAll(tmp);
				String[] userIds = new String[friendList.size()];
				for (int i = 0; i < friendList.size(); i++) {
					// Concatenation turns each user id into its string form for the head lookup,
					// in the same order as friendList.
					userIds[i] = friendList.get(i).getUserId() + "";
				}
				map.putAll(ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(userIds));
				friendSearchListView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			} else {
				friendSearchListView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				emptyView.setText("无结果");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Image loading runs only while the activity is resumed; onPause stops it again.
		ImageLoader.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	@SuppressLint("InflateParams")
	public class MsgFriendsSearchAdapter extends BaseAdapter {

		private List<Friend> data;
		private LayoutInflater inflater;
		private Context ctx;

		public MsgFriendsSearchAdapter(Context context, List<Friend> data) {
			this.ctx = context;
			this.data = data;
			this.inflater = LayoutInflater.from(ctx);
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
			// Row ids are the database ids of the Friend records.
			return data.get(position).getId();
		}

		private class ViewHolder {
			ImageView selectButton;
			CircleImageView friendImg;
			TextView friendName;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Friend friend = (Friend) getItem(position);
			ViewHolder holder;
			// New rows inflate item_msg_friendmanage and keep their child views in a holder;
			// recycled rows reuse the holder stored in their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_friendmanage, null);
				holder = new ViewHolder();

				holder.selectButton = (ImageView) convertView.findViewById(R.id.selectButton);
				holder.friendImg = (CircleImageView) convertView.findViewById(R.id.friend_img);// 好友的头像
				holder.friendName = (TextView) convertView.findViewById(R.id.friend_name);// 好友名
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The shared row layout has a select button, which this search list hides on every
			// row.
			holder.selectButton.setVisibility(View.GONE);
			// A non-empty remark wins over userName; if both are null or empty, the name text is
			// not set for this row.
			if (friend.getRemark() != null && !friend.getRemark().equals("")) {
				holder.friendName.setText(friend.getRemark());
			} else if (friend.getUserName() != null && !friend.getUserName().equals("")) {
				holder.friendName.setText(friend.getUserName());
			}
			// map.get returns null for a user id with no stored result; showListHead also receives
			// the id itself.
			ShowHeadUtil.getInstance(ctx).showListHead(map.get(friend.getUserId()), holder.friendImg,
					friend.getUserId());

			// The tag is set on every call, which is where a newly inflated row first gets its
			// holder.
			convertView.setTag(holder);
			return convertView;
		}

	}

}
