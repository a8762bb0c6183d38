/*
 * Lets the user search their stored conversations by target name and open one. Each edit of the
 * search box calls initData, which clears the shared fcons list, queries the Conversation table
 * with a LIKE on targetName limited to the current user, fills map with head data and switches
 * between the list and the empty text. The text watcher then notifies the adapter, which reads
 * fcons and map. Tapping a result opens a dialog screen chosen by the conversation's targetId, and
 * image loading is paused and resumed with the activity.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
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
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgConversationSearchActivity extends SudyActivity {
	private ListView conversationSearchListView;// 搜索对话
	private EditText searchEditText;// 搜索框
	private ImageView cancelSearchImageView;// 取消按钮
	private LinearLayout clearsell;
	private TextView emptyView;// 没有数据显示的字
	private DBHelper dbHelper;
	private Dao<Conversation, Long> conversationDao;

	/**
	 * The adapter is given this same list object, so it is cleared and refilled in place rather
	 * than replaced; a new list would leave the adapter showing old rows.
	 */
	private List<Conversation> fcons = new ArrayList<Conversation>();// 用于存储搜索到的会话列表

	@SuppressLint("UseSparseArrays")
	private Map<Long, ShowHeadResult> map = new HashMap<>();

	private ConversationAdapter msgMainAdapter;

	/**
	 * Fetches the DBHelper instance on first use and reuses it afterwards.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before calling super.onCreate so the value is already in place when the base class
		// setup runs.
		isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_conversation_search);
		SeuUtil.hideActionBar(this);

		searchEditText = (EditText) findViewById(R.id.search_editText);// 搜索框
		if (Urls.TargetType == 329) {
			searchEditText.setHint("好友搜索");
		}
		conversationSearchListView = (ListView) findViewById(R.id.friend_search_listview);// 显示的listview

		msgMainAdapter = new ConversationAdapter(this, fcons, map);
		conversationSearchListView.setAdapter(msgMainAdapter);
		cancelSearchImageView = (ImageView) findViewById(R.id.cancel_search_img);// 取消按钮
		cancelSearchImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				finish();
				overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);
			}
		});

		// The watcher is added before emptyView and clearsell are looked up below; it only fires
		// on later edits, and by then onCreate has assigned both.
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty text, even only spaces, shows the clear button and searches with
				// the trimmed value; typing "  " trims to "", which initData treats as no keyword
				// and answers by hiding the list.
				if (s.toString().length() > 0) {
					clearsell.setVisibility(View.VISIBLE);
					initData(searchEditText.getText().toString().trim());
					msgMainAdapter.notifyDataSetChanged();
				} else {
					// Emptied box: hide the list and the clear button, and blank the empty text so
					// an earlier "无结果" message does not stay on screen.
					conversationSearchListView.setVisibility(View.GONE);
					clearsell.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText("");
				}
			}

		});

		conversationSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes fcons directly, which matches the rows because the adapter
				// shows the same list.
				Conversation conversation = fcons.get(position);
				// Only the exact targetId "b:1" goes to DialogRequestActivity; every other
				// conversation opens DialogPersonActivity with the same three extras.
				if (conversation.getTargetId().equals("b:1")) {
					Intent dialogIntent = new Intent(MsgConversationSearchActivity.this, DialogRequestActivity.class);
					dialogIntent.putExtra("userId", conversation.getUserId());
					dialogIntent.putExtra("targetId", conversation.getTargetId());
					dialogIntent.putExtra("targetName", conversation.getTargetName());
					startActivity(dialogIntent);
				} else {
					Intent dialogIntent = new Intent(MsgConversationSearchActivity.this, DialogPersonActivity.class);
					dialogIntent.putExtra("userId", conversation.getUserId());
					dialogIntent.putExtra("targetId", conversation.getTargetId());
					dialogIntent.putExtra("targetName", conversation.getTargetName());
					startActivity(dialogIntent);
				}

			}
		});
		emptyView = (TextView) findViewById(R.id.empty_friend_search);// 当没有搜索到数据的时候显示
		emptyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		clearsell = (LinearLayout) findViewById(R.id.clear_sc);// 清除按钮的响应
		clearsell.setOnClickListener(clearListener);
		clearsell.setVisibility(View.GONE);
		SeuUtil.setListEmptyView(getApplicationContext(), conversationSearchListView, R.drawable.no_person);

	}

	/**
	 * 清空搜索框文字的事件
	 */
	private android.view.View.OnClickListener clearListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Setting empty text fires afterTextChanged, whose empty branch resets the views.
			searchEditText.setText("");
		}
	};

	/**
	 * 初始化搜索数据
	 */
	private void initData(String keyWork) {
		// Cleared first so an empty keyword, no match or a failed query leaves no rows from the
		// previous search.
		fcons.clear();
		if (keyWork.equals("")) {
			conversationSearchListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			try {
				dbHelper = getHelper();
				conversationDao = dbHelper.getConversationDao();
				QueryBuilder<Conversation, Long> cb = conversationDao.queryBuilder();
				List<Conversation> tmp = new ArrayList<Conversation>();

				if (!keyWork.equals("")) {
					// Matches the keyword anywhere in targetName, and only for rows whose userId
					// equals the current user's address built with the "u" prefix; keyword "an"
					// becomes the pattern %an%.
					tmp = cb.where().like("targetName", "%" + keyWork + "%").and()
							.eq("userId", new Address("u", "" + SeuMobileUtil.getCurrentUserId()).toString()).query();
				}

				if (tmp != null && tmp.size() > 0) {
					fcons.addAll(tmp);
					String[] targetIds = new String[fcons.size()];
					for (int i = 0; i < fcons.size(); i++) {
						// Head lookup uses the path part of each target address, one entry per
						// result in the same order as fcons.
						targetIds[i] = new Address(fcons.get(i).getTargetId()).getPath();
					}
					map.putAll(ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(targetIds));
					conversationSearchListView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.VISIBLE);
					conversationSearchListView.setVisibility(View.GONE);
					emptyView.setText("无结果");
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
		// Image loading runs only while the activity is in the foreground; onPause stops it again.
		ImageLoader.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}
}
