/*
 * Displays a stored friend-verify Chat row, found by the chatId extra, as a finished result.
 * onCreate reads the sender's id, name and reason from the intent and loads the row through the
 * shared DBHelper. It then fills the name, reason and head image views and sets the result label
 * from the row's verify command. Tapping the user area opens the sender's
 * ContactUserDetailActivity.
 */
package com.minonix.iportal.msg.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ShowHeadUtil;

import java.sql.SQLException;

/**
 * Read-only notice of the other user's answer to our friend request, accepted or refused; it reuses
 * the deal layout with accept and refuse always hidden.
 */
public class FriendRequestStateActivity extends SudyActivity {

	private ImageView headImg;
	private TextView userNameView;
	private TextView userRemark;
	private TextView acceptView;
	private TextView requestResultView;
	private TextView refuseView;

	private String fromUserId;
	private String fromUserName;
	private String myReason;
	private String chatId;
	private String targetCategoryId;
	private String noteName;
	private Dao<Chat, String> chatDao;
	private Chat chat = null;
	private DBHelper dbHelper;

	@SuppressWarnings("unused")
	private boolean clickable = true;

	/**
	 * Returns the DBHelper singleton, fetched on first use and cached in dbHelper.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Opens the sender's detail page with the same extras the deal screen uses, including a
	 * fromActivity value of "DealFriendRequestActivity"; the sender's address path must parse as a
	 * long.
	 */
	View.OnClickListener toDetailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(FriendRequestStateActivity.this, ContactUserDetailActivity.class);
			intent.putExtra("fromType", "user");
			intent.putExtra("userName", fromUserName);
			intent.putExtra("fromActivity", "DealFriendRequestActivity");
			intent.putExtra("user", Long.parseLong(new Address(fromUserId).getPath()));
			startActivityForResult(intent, 3034);
		}
	};
	private LinearLayout userDetailLayout;

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_deal_friend_request);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleName("验证通知");
		setTitleBack(true, 0);
		setToolBarColor(R.color.primaryColor);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		fromUserId = intent.getStringExtra("fromUserId");
		fromUserName = intent.getStringExtra("fromUserName");
		myReason = intent.getStringExtra("myReason");
		chatId = intent.getStringExtra("chatId");
		targetCategoryId = intent.getStringExtra("categoryId");
		noteName = intent.getStringExtra("noteName");

		try {
			chatDao = getHelper().getChatDao();
			// A missing row yields null from queryForId; a SQLException is only logged, which
			// leaves chat null too.
			chat = chatDao.queryForId(chatId);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		// finish() has no return after it, so when the row is missing the views are still bound
		// and filled in before the activity closes; after this check the chat row is read only for
		// its answer (null-safe).
		if (chat == null) {
			finish();
		}
		userDetailLayout = (LinearLayout) findViewById(R.id.user_detail_layout);
		userDetailLayout.setOnClickListener(toDetailListener);
		headImg = (ImageView) findViewById(R.id.friend_request_img);
		userNameView = (TextView) findViewById(R.id.friend_request_name);
		// The name and reason come straight from the intent extras, not from the chat row.
		userNameView.setText(fromUserName);
		userRemark = (TextView) findViewById(R.id.friend_request_remark);
		userRemark.setText(myReason);

		acceptView = (TextView) findViewById(R.id.accept_friend_request);
		requestResultView = (TextView) findViewById(R.id.friend_request_deal_result);
		refuseView = (TextView) findViewById(R.id.refuse_friend_request);
		// The result label tells the row's verify command: an acceptance or a refusal.
		acceptView.setVisibility(View.GONE);
		refuseView.setVisibility(View.GONE);
		requestResultView.setVisibility(View.VISIBLE);
		// Only the command "agree" gives the accepted text; any other command, and a null chat,
		// give the refused text.
		requestResultView.setText(chat != null && chat.getImFriendVerifyCommand().equals("agree")
				? "对方同意了你的好友申请" : "对方拒绝了你的好友申请");

		// Like the name, the head image is keyed by the path of the sender's address taken from
		// the intent.
		ShowHeadUtil.getInstance(getApplicationContext()).showNormalDetailHead(new Address(fromUserId).getPath(), headImg);
	}

	@Override
	protected void onResume() {
		// Image loading is resumed here and paused in onPause, so it runs only while this screen
		// is in front.
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}

}
