/*
 * Sends a friend request over XMPP. onCreate fills the header from the extras, pre-fills the
 * reason with the current user's name and selects the default group -1 from the local table. If
 * that row is not there yet, it subscribes to the bus and asks FriendUtil to load friends, and
 * onFriendInit tries again. groupId stays 0 until a group is known, and send refuses to go out
 * while it is 0. clickable blocks a second send until the server answers or the request fails.
 */
package com.minonix.iportal.msg.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.FriendInitCompleteEvent;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;

import org.json.JSONObject;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 好友申请：asks "userId" ("userName") to become a friend. The user writes a reason (at most 20
 * characters) and a remark (at most 8), and picks the group the friend goes to (MsgGroupManageActivity,
 * 3007; the default group -1 at first). The request goes to the IM server as the command
 * applyAddFriend; the other side answers it from its request box (acceptAddFriend / rejectAddFriend).
 */
public class MsgFriendsAddConfirmActivity extends SudyActivity {

	private long userId;
	private String userName;
	private EditText reasonEdit;
	private EditText remarkEdit;
	private TextView groupView;
	/**
	 * 0 means no group yet; real group ids include the negative -1 and -10.
	 */
	private long groupId = 0;
	private boolean clickable = true;
	/**
	 * True while registered on the bus, so onDestroy unregisters only if onFriendInit has not
	 * already done so.
	 */
	private boolean waitingFriends = false;

	@Override
	protected void setRootView() {
		setContentView(R.layout.activity_msg_friends_add_confirm);
	}

	@Override
	protected void initWidght() {
		setTitleName("好友申请");
		setTitleBack(true, 0);
		setTitleRightText("发送");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Defaults to 0 when the extra is missing.
		userId = intent.getLongExtra("userId", 0);
		userName = intent.getStringExtra("userName");

		ShowHeadUtil.getInstance(getApplicationContext()).showNormalDetailHead(userId + "",
				(ImageView) findViewById(R.id.friend_confirm_head));
		((TextView) findViewById(R.id.friend_confirm_name)).setText(userName);
		reasonEdit = (EditText) findViewById(R.id.friend_confirm_reason);
		User me = SeuMobileUtil.getCurrentUser();
		if (me != null) {
			// This text counts toward the 20-character limit, so a 10-character name gives a
			// 12-character default reason.
			reasonEdit.setText("我是" + me.getUserName());
		}
		remarkEdit = (EditText) findViewById(R.id.friend_confirm_remark);
		groupView = (TextView) findViewById(R.id.friend_confirm_group);
		findViewById(R.id.friend_confirm_group_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MsgFriendsAddConfirmActivity.this, MsgGroupManageActivity.class);
				// The current group is passed so the picker marks it, and picking that same group
				// returns no result.
				i.putExtra("groupId", groupId);
				// a new friend can't be put in the blacklist
				i.putExtra("needBlack", "0");
				startActivityForResult(i, 3007);
			}
		});

		// the default group comes with the friend list; it is fetched when not there yet
		if (!showDefaultGroup()) {
			waitingFriends = true;
			BusProvider.getInstance().register(this);
			FriendUtil.initFriendFomeNet(getApplicationContext());
		}
	}

	/** selects group -1 ("我的好友") when the local tables hold it */
	private boolean showDefaultGroup() {
		try {
			Group group = DBHelper.getInstance(this).getGroupDao().queryForId(-1L);
			if (group != null) {
				groupId = group.getId();
				groupView.setText(group.getName());
				return true;
			}
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}
		return false;
	}

	@Subscribe
	public void onFriendInit(FriendInitCompleteEvent event) {
		waitingFriends = false;
		BusProvider.getInstance().unregister(this);
		// Runs only if no group was picked while loading, so a choice made in the picker is not
		// overwritten.
		if (groupId == 0) {
			showDefaultGroup();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3007 && resultCode == RESULT_OK && data != null) {
			// Keeps the previous group if the extra is missing.
			groupId = data.getLongExtra("groupId", groupId);
			groupView.setText(data.getStringExtra("groupName"));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_rightTv) {
			send();
		} else {
			super.onClick(v);
		}
	}

	private void send() {
		User me = SeuMobileUtil.getCurrentUser();
		if (me == null || !clickable) {
			return;
		}
		String reason = reasonEdit.getText().toString().trim();
		String remark = remarkEdit.getText().toString().trim();
		// Lengths are counted in characters after trimming. A 9-character remark, for example,
		// blocks the whole send.
		if (reason.length() > 20 || remark.length() > 8) {
			toast("输入的长度超过最大长度");
			return;
		}
		if (groupId == 0) {
			toast("好友分组未加载完成,请稍候");
			return;
		}
		Command command = new Command();
		command.setMethod("applyAddFriend");
		Map<String, Object> params = new HashMap<String, Object>();
		// Both user ids get the "u:" prefix, for example "u:42".
		params.put("targetUserId", "u:" + userId);
		params.put("targetUserName", userName);
		params.put("myReason", reason);
		params.put("categoryId", groupId);
		params.put("noteName", remark);
		params.put("fromUserId", "u:" + me.getId());
		params.put("fromName", me.getUserName());
		command.setParams(params);

		// Cleared before sending; both callbacks set it back, so a failed request never leaves the
		// button dead.
		clickable = false;
		XMPPManager.getInstance().sendCommand(command, new IQResponseHandler() {
			@Override
			protected void success(String data) {
				clickable = true;
				try {
					JSONObject json = new JSONObject(data);
					// Only result "1" closes the screen. Otherwise the server's reason, or a
					// generic message, is shown and the user can send again.
					if ("1".equals(json.optString("result"))) {
						toast("好友申请已发送");
						finish();
					} else {
						toast(json.optString("reason", "好友申请发送失败"));
					}
				} catch (Exception e) {
					SeuLogUtil.error(e);
					toast("好友申请发送失败");
				}
			}

			@Override
			protected void failure(int errorType, String msg) {
				clickable = true;
				toast("好友申请发送失败");
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Unregisters only if still waiting, because onFriendInit has already unregistered
		// otherwise.
		if (waitingFriends) {
			BusProvider.getInstance().unregister(this);
		}
		super.onDestroy();
	}
}
