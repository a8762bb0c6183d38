/*
 * Searches the current user's friends as the user types and lists the matches with avatars.
 * Tapping a match asks for confirmation, then opens the person dialog with the forwarded refChat.
 * Each text change reruns initData with the trimmed text. initData clears and refills friendList,
 * the list the adapter shows, and avatar results collect in map. An empty key hides the list and
 * shows the empty view.
 */
package com.minonix.iportal.msg.friend;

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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索好友页面
 * 
 */
@SuppressLint("UseSparseArrays")
public class SelectFriendSearchActivity extends SudyActivity {
	// 搜索结果列表
	private ListView friendSearchListView;
	// 数据集合
	private List<Friend> friendList = new ArrayList<Friend>();
	/**
	 * Built around friendList itself, so the adapter sees each refill in place once
	 * notifyDataSetChanged is called.
	 */
	private MsgFriendsSearchAdapter msgFriendsSearchAdapter;
	// 返回按钮
	private ImageView cancelSearchImageView;
	// 查询框
	private EditText searchEditText;
	// 清空按钮
	private LinearLayout clearsell;
	// 初始化数据库
	private DBHelper dbHelper;
	private Dao<Friend, Long> friendDao;
	// 空布局
	private TextView emptyView;
	// 存储头像的map
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	/**
	 * Read from the "refChat" extra and forwarded to the person dialog.
	 */
	private Chat refChat;// 发送信息时关联的Chat
	
	/**
	 * Creates the helper on first use and reuses it afterwards.
	 */
	private DBHelper getHelper() {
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
		searchEditText = (EditText) findViewById(R.id.search_editText);
		friendSearchListView = (ListView) findViewById(R.id.friend_search_listview);
		LinearLayout friendSeachLayout = (LinearLayout) findViewById(R.id.activity_msg_friend_search);
		msgFriendsSearchAdapter = new MsgFriendsSearchAdapter(this, friendList);
		friendSearchListView.setAdapter(msgFriendsSearchAdapter);
		cancelSearchImageView = (ImageView) findViewById(R.id.cancel_search_img);
		// 注册监听，取消按钮，结束本Activity
		cancelSearchImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 注册监听，编辑查询框，做模糊查询
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				// The clear button follows the raw text, but the search uses the trimmed text.
				// Typing only spaces therefore shows the clear button while searching with "" and
				// showing the empty view.
				if (editable.toString().length() > 0) {
					clearsell.setVisibility(View.VISIBLE);
				} else {
					clearsell.setVisibility(View.GONE);
				}
				initData(searchEditText.getText().toString().trim());
				msgFriendsSearchAdapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// 搜索结果点击监听
		friendSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The position indexes friendList directly, the same list the adapter draws from.
				final Friend item = friendList.get(position);
				AlertDialogUtil.confirm(activity,
						new AlertDialogConfirmListener() {

							@Override
							public void onConfirm() {
								Intent intent = new Intent(activity,DialogPersonActivity.class);
								// The sender id is the matched friend row's ownerId, which the
								// search keeps to the current user.
								intent.putExtra("userId", "u:"+ item.getOwnerId());
                                intent.putExtra("targetId", "u:"+item.getUserId());
                                intent.putExtra("targetName", item.getUserName());
								intent.putExtra("refChat", refChat);
								startActivity(intent);
							}
						}, new String[] { "发送到" + "  " + item.getUserName(), "", "发送" });
			}
		});
		// 查询为空布局
		emptyView = (TextView) findViewById(R.id.empty_friend_search);
		// Tapping the empty view closes the screen.
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		clearsell = (LinearLayout) findViewById(R.id.clear_sc);
		clearsell.setOnClickListener(clearListener);
		// 8 is View.GONE; the button stays hidden until text is entered.
		clearsell.setVisibility(8);
		SeuUtil.setListEmptyView(getApplicationContext(), friendSearchListView,
				R.drawable.no_person);
		refChat = (Chat) this.getIntent().getExtras().get("refChat");
	}

	/* 搜索好友 */
	private void initData(String key1) {
		// Cleared up front, so an empty key or a failed query leaves no results shown.
		friendList.clear();
		List<Friend> list = new ArrayList<Friend>();
		if (key1.equals("")) {
			friendSearchListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			try {
				dbHelper = getHelper();
				friendDao = dbHelper.getFriendDao();
				QueryBuilder<Friend, Long> queryBuilder = friendDao.queryBuilder();
				if (!key1.equals("")) {
					// Only the current user's friend rows match, as on the group screen. The key
					// is inserted into the LIKE pattern as typed, so "%" or "_" in the input act
					// as wildcards.
					list = queryBuilder.where().like("userName", "%" + key1 + "%").or()
							.like("pinyin", "%" + key1 + "%").or()
							.like("loginName", "%" + key1 + "%").or()
							.like("remark", "%" + key1 + "%").and()
							.eq("ownerId", SeuMobileUtil.getCurrentUserId()).query();
				}
                // Avatars are looked up only for the matched friends and added to the map used by
                // getView.
                if (list != null && list.size() > 0){
                	friendList.addAll(list);
                	String[] userIds = new String[friendList.size()];
					for(int i=0;i<friendList.size();i++){
						userIds[i] = friendList.get(i).getUserId()+"";
					}
					Map<Long, ShowHeadResult> friendmap = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(userIds);
					map.putAll(friendmap);
                	friendSearchListView.setVisibility(View.VISIBLE);
                	emptyView.setVisibility(View.GONE);
                }else{
                	// The list's visibility is left unchanged here; it has no rows anyway, since
                	// friendList was cleared.
                	emptyView.setVisibility(View.VISIBLE);
                }                
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Image loading resumes in onResume and pauses in onPause, so it does not run while this
		// screen is in the background.
		ImageLoader.getInstance().resume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	// 清空按钮监听
	private View.OnClickListener clearListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Setting the text to "" fires afterTextChanged, which hides this button and clears
			// the results.
			searchEditText.setText("");
		}
	};

	@SuppressLint("InflateParams")
	public class MsgFriendsSearchAdapter extends BaseAdapter {

		private Context ctx = null;
		private LayoutInflater inflater = null;
		private List<Friend> data = null;

		private class ViewHolder {
			ImageView selectButton;
			ImageView friendImg;
			TextView friendName;
		}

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
			// The row id is the friend's database id, not its position.
			return data.get(position).getId();
		}

		// 将数据填充到ListView中
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			String friendNames = null;
			Friend item = (Friend) getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_friendmanage, null);
				viewHolder = new ViewHolder();
				viewHolder.selectButton = (ImageView) convertView.findViewById(R.id.selectButton);
				viewHolder.friendImg = (ImageView) convertView.findViewById(R.id.friend_img);
				viewHolder.friendName = (TextView) convertView.findViewById(R.id.friend_name);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.selectButton.setVisibility(View.GONE);

			// A non-empty remark wins; otherwise a non-empty user name is shown.
			if (item.getRemark() != null && !item.getRemark().equals("")) {
				friendNames = item.getRemark();
				viewHolder.friendName.setText(friendNames);
			} else if (item.getUserName() != null && !item.getUserName().equals("")) {
				friendNames = item.getUserName();
				viewHolder.friendName.setText(friendNames);
			}
			// 头像
			ShowHeadUtil.getInstance(ctx).showListHead(map.get(item.getUserId()),
					viewHolder.friendImg, item.getUserId());
			// The tag is set here on every call, covering newly inflated views before they are
			// reused.
			convertView.setTag(viewHolder);
			return convertView;
		}
	}
}
