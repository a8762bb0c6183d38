/*
 * Edits a note name in a fixed order. The title's right button runs save, which checks the text
 * and finds the target user id, and the command then goes out over XMPP. Its callback parses the
 * JSON reply and, only when result is "1", writes the remark to the local table and closes the
 * screen with it as the result. The clickable flag blocks a second send while one is pending, and
 * both reply paths clear it.
 */
package com.minonix.iportal.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import org.json.JSONObject;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 修改备注。Extras: "remark" (the current one), "userId" and "fromType": "user" means userId is a
 * user id (the remark of a contact), otherwise it is the id of a t_m_friend row (a friend's note
 * name). The remark goes to the IM server as the command updateNoteName; once accepted it is stored
 * locally and returned as the result extra "remark".
 */
public class ContactMarkEditActivity extends SudyActivity {

	private EditText remarkEdit;
	/**
	 * 0 when the extra is missing; it holds a user id or a friend row id, depending on isUser.
	 */
	private long id;
	private boolean isUser;
	/**
	 * False from the moment a command is sent until its reply, success or failure, arrives.
	 */
	private boolean clickable = true;

	@Override
	protected void setRootView() {
		setContentView(R.layout.activity_contact_mark_edit);
	}

	@Override
	protected void initWidght() {
		setTitleName("设置备注");
		setTitleBack(true, 0);
		setTitleRightText("完成");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		id = intent.getLongExtra("userId", 0);
		isUser = "user".equals(intent.getStringExtra("fromType"));
		remarkEdit = (EditText) findViewById(R.id.mark_edit_text);
		String remark = intent.getStringExtra("remark");
		if (remark != null) {
			remarkEdit.setText(remark);
			// Puts the cursor after the existing text.
			remarkEdit.setSelection(remark.length());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_rightTv) {
			save();
		} else {
			super.onClick(v);
		}
	}

	private void save() {
		final User me = SeuMobileUtil.getCurrentUser();
		if (me == null || !clickable) {
			return;
		}
		final String remark = remarkEdit.getText().toString().trim();
		// length counts chars, so eight Chinese characters pass while "abcdefghi" (nine) is
		// refused.
		if (remark.length() > 8) {// 备注名最长8个字符
			toast("输入的长度超过最大长度");
			return;
		}
		long targetUserId = id;
		if (!isUser) {
			Friend friend = null;
			try {
				friend = DBHelper.getInstance(this).getFriendDao().queryForId(id);
			} catch (SQLException e) {
				// A database error leaves friend null and ends in the not-friends message.
				SeuLogUtil.error(e);
			}
			if (friend == null) {
				toast("你们已经不是好友了");
				return;
			}
			targetUserId = friend.getUserId();
		}

		Command command = new Command();
		command.setMethod("updateNoteName");
		Map<String, Object> params = new HashMap<String, Object>();
		// The server takes prefixed ids: user 42 becomes "u:42".
		params.put("targetUserId", "u:" + targetUserId);
		params.put("noteName", remark);
		params.put("fromUserId", "u:" + me.getId());
		params.put("fromName", me.getUserName());
		command.setParams(params);

		clickable = false;
		XMPPManager.getInstance().sendCommand(command, new IQResponseHandler() {
			@Override
			protected void success(String data) {
				// Cleared before parsing, so every outcome lets the user try again.
				clickable = true;
				try {
					JSONObject json = new JSONObject(data);
					// optString gives "" for a missing key, so a reply without a result counts as
					// a failure too.
					if (!"1".equals(json.optString("result"))) {
						toast(json.optString("reason", "备注修改失败"));
						return;
					}
					// The local row changes only after the server has accepted; if this write
					// throws, the catch below shows the failure and the screen stays open.
					saveLocal(remark);
				} catch (Exception e) {
					SeuLogUtil.error(e);
					toast("备注修改失败");
					return;
				}
				Intent result = new Intent();
				result.putExtra("remark", remark);
				setResult(RESULT_OK, result);
				finish();
			}

			@Override
			protected void failure(int errorType, String msg) {
				clickable = true;
				toast("备注修改失败");
			}
		});
	}

	private void saveLocal(String remark) throws SQLException {
		DBHelper helper = DBHelper.getInstance(this);
		if (isUser) {
			helper.getUserDao().executeRaw("update t_m_user set remark=? where id=?", remark, id + "");
		} else {
			helper.getFriendDao().executeRaw("update t_m_friend set remark=? where id=?", remark, id + "");
		}
	}
}
