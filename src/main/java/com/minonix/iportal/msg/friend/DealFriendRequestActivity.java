/*
 * Shows one incoming friend request, stored as a Chat row whose id arrives in the launching
 * intent, and lets the user accept or refuse it. onCreate reads the intent extras and loads the
 * row through the shared DBHelper, closing at once if the row is absent. It then binds the
 * sender's name, reason and head image, and shows either the action buttons or a result label
 * depending on the row's verify state. Accepting is handed to AcceptFriendRequestActivity.
 * Refusing is done here by sending a rejectAddFriend command over XMPP, marking the row refused
 * and returning to DialogRequestActivity.
 */
package com.minonix.iportal.msg.friend;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DealFriendRequestActivity extends SudyActivity {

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
	/**
	 * Guards the refuse request: it is cleared just before sending and set again in both the
	 * success and failure callbacks, so a second confirm tap while a reply is pending is ignored.
	 */
	private boolean clickable = true;

	/**
	 * Fetches the helper from DBHelper.getInstance on first use and caches it in dbHelper for
	 * later calls.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	/**
	 * Forwards the request data to AcceptFriendRequestActivity; targetCategoryId was read from the
	 * "categoryId" extra and noteName is passed on under "targetNoteName".
	 */
	View.OnClickListener acceptListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(DealFriendRequestActivity.this, AcceptFriendRequestActivity.class);
			intent.putExtra("fromUserId", fromUserId);
			intent.putExtra("fromUserName", fromUserName);
			intent.putExtra("chatId", chatId);
			intent.putExtra("targetCategoryId", targetCategoryId);
			intent.putExtra("targetNoteName", noteName);
			startActivity(intent);
		}
	};

	View.OnClickListener toDetailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(DealFriendRequestActivity.this, ContactUserDetailActivity.class);
			intent.putExtra("fromType", "user");
			intent.putExtra("userName", fromUserName);
			intent.putExtra("fromActivity", "DealFriendRequestActivity");
			// The path of the sender's address must be a decimal number, because Long.parseLong
			// throws NumberFormatException otherwise.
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
		setTitleName("好友申请");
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
			// queryForId returns null when no row has this id; a SQLException is only logged,
			// which also leaves chat null.
			chat = chatDao.queryForId(chatId);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		// Without the row there is nothing to show or update, so the activity closes and returns
		// before any view is bound.
		if (chat == null) {
			finish();
			return;
		}
		userDetailLayout = (LinearLayout) findViewById(R.id.user_detail_layout);
		userDetailLayout.setOnClickListener(toDetailListener);
		headImg = (ImageView) findViewById(R.id.friend_request_img);
		userNameView = (TextView) findViewById(R.id.friend_request_name);
		userNameView.setText(fromUserName);
		userRemark = (TextView) findViewById(R.id.friend_request_remark);
		userRemark.setText(myReason);

		acceptView = (TextView) findViewById(R.id.accept_friend_request);
		acceptView.setOnClickListener(acceptListener);
		requestResultView = (TextView) findViewById(R.id.friend_request_deal_result);
		refuseView = (TextView) findViewById(R.id.refuse_friend_request);
		refuseView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View view = LayoutInflater.from(DealFriendRequestActivity.this).inflate(R.layout.item_msg_group_dialog, null);
				final EditText etCon = (EditText) view.findViewById(R.id.edittext_edit);
				TextView titleView = (TextView) view.findViewById(R.id.edittext_view);
				etCon.setHint("拒绝理由");
				titleView.setText("拒绝好友请求");
				TextView confirmView = (TextView) view.findViewById(R.id.plsBtnConfirm);
				TextView cancelView = (TextView) view.findViewById(R.id.plsBtnCancel);
				AlertDialog.Builder builder = new AlertDialog.Builder(DealFriendRequestActivity.this);
				final AlertDialog m_currDlg = builder.create();
				m_currDlg.setView(view);
				m_currDlg.show();
				View.OnClickListener dialogClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both dialog buttons, Cancel included, do nothing while there is no
						// current user, since that user's id and name go into the command.
						if (SeuMobileUtil.getCurrentUser() == null)
							return;
						switch (v.getId()) {
							case R.id.plsBtnConfirm:
								// The trimmed reason may hold at most 20 characters: a
								// 21-character entry is refused with a toast and the dialog stays
								// open, while an empty reason passes.
								if (etCon.getText().toString().trim().length() > 20) {
									toast("输入的长度超过最大长度");
									return;
								}
								String reason = etCon.getText().toString().trim();
								Command command = new Command();
								command.setMethod("rejectAddFriend");
								Map<String, Object> params = new HashMap<String, Object>();
								params.put("targetUserId", fromUserId);
								params.put("targetUserName", fromUserName);
								params.put("myReason", reason);
								params.put("messageId", chatId);
								// The sender is identified by the current user's id with a "u:"
								// prefix, so id 42 becomes "u:42".
								params.put("fromUserId", "u:" + SeuMobileUtil.getCurrentUser().getId());
								params.put("fromName", SeuMobileUtil.getCurrentUser().getUserName());
								command.setParams(params);

								if (!clickable)
									return;
								clickable = false;
								XMPPManager.getInstance().sendCommand(command, new IQResponseHandler() {
									@Override
									protected void success(String data) {
										// Reset first, so that a server refusal or an unparsable
										// reply still lets the user confirm again.
										clickable = true;
										try {
											final JSONObject json = new JSONObject(data);
											String result = json.getString("result");
											// Only result "1" counts as success; any other value
											// shows the server's reason field as a toast and keeps
											// the dialog open.
											if (result.equals("1")) {
												try {
													if (chat != null) {
														// State "2" is the value onCreate reads back as
														// refused; the row is written back even when its
														// subtype is not im_friendVerify.
														if (chat.getImSysSubtype().equals("im_friendVerify")) {
															chat.setImFriendVerifyState("2");
														}
														chatDao.update(chat);
													}
												} catch (SQLException e1) {
													e1.printStackTrace();
													SeuLogUtil.error(e1);
												}

												toast("好友请求拒绝成功");
												m_currDlg.dismiss();

												// CLEAR_TOP with SINGLE_TOP brings back an existing
												// DialogRequestActivity in the task and removes the
												// activities above it, instead of stacking a new
												// copy.
												Intent intent1 = new Intent(DealFriendRequestActivity.this, DialogRequestActivity.class);
												intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
												startActivity(intent1);
											} else {
												String reason = json.getString("reason");
												toast(reason);
											}

										} catch (Exception e) {
											// A reply without a result or reason key, or one that
											// is not JSON, ends up here and is only logged, so the
											// dialog stays open.
											e.printStackTrace();
											SeuLogUtil.error(e);
										}
									}

									@Override
									protected void failure(int errorCode, String errorInfo) {
										// A transport failure leaves the dialog open with its
										// text, so the user can retry.
										toast("好友请求拒绝失败");
										clickable = true;
									}
								});
								break;
							case R.id.plsBtnCancel:
								m_currDlg.cancel();
								break;
						}
					}
				};
				confirmView.setOnClickListener(dialogClickListener);
				cancelView.setOnClickListener(dialogClickListener);
			}
		});

		// States "1" and "2" show the accepted or refused label in place of the buttons, and "0"
		// shows the buttons. Any other state, or a subtype other than im_friendVerify, leaves the
		// visibility the layout defines.
		if (chat.getImSysSubtype().equals("im_friendVerify")) {
			if (chat.getImFriendVerifyState().equals("1")) {
				acceptView.setVisibility(View.GONE);
				refuseView.setVisibility(View.GONE);
				requestResultView.setVisibility(View.VISIBLE);
				requestResultView.setText("已同意");
			} else if (chat.getImFriendVerifyState().equals("2")) {
				acceptView.setVisibility(View.GONE);
				refuseView.setVisibility(View.GONE);
				requestResultView.setVisibility(View.VISIBLE);
				requestResultView.setText("已拒绝");
			} else if (chat.getImFriendVerifyState().equals("0")) {
				acceptView.setVisibility(View.VISIBLE);
				refuseView.setVisibility(View.VISIBLE);
				requestResultView.setVisibility(View.GONE);
			}
		}

		// The head image is looked up by the path of the sender's address, the same value the
		// detail listener parses as a long.
		ShowHeadUtil.getInstance(getApplicationContext()).showNormalDetailHead(new Address(fromUserId).getPath(), headImg);
	}

	@Override
	protected void onResume() {
		// ImageLoader is resumed here and paused in onPause, so image loading stops while this
		// activity is paused.
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}

}
