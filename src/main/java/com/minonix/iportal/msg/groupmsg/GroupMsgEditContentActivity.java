/*
 * Composes and sends a group message: the user picks receivers, turns delivery channels on or off,
 * types the content and posts it to the server. Receivers live in the static list
 * GroupMsgSelectReceiverActivity.dataOption, which this screen shares with the selection screen
 * and rebuilds its receiver views from. For a "sendAgain" start the receivers and sender come from
 * the intent extras; otherwise the sender comes from GroupMsgSelectRolesActivity.currentDept. The
 * send button gets its listener only after the channel request succeeds. A stored successful send
 * returns to GroupMsgActivity, and leaving the screen clears the shared receiver list.
 */
package com.minonix.iportal.msg.groupmsg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.msg.ChannelItem;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.FixGridLayout;
import com.minonix.iportal.view.GroupMessageReceiverEditLayout;
import com.minonix.iportal.view.GroupMessageReceiverEditLayout.GroupMessageReceiverDeleteListener;
import com.minonix.iportal.view.GroupMessageReceiverTipLayout;
import com.minonix.iportal.view.HorizontalListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑发送内容
 *
 */
public class GroupMsgEditContentActivity extends SudyActivity {

	private TextView sendMessageTxt; // 发送按钮
	private TextView title;// 标题
	private ImageView backImg;// 返回按钮
	private EditText messageContentTxt;// 发送的内容编辑框
	private List<ChannelItem> channelList = new ArrayList<ChannelItem>();// 大类集合
	private ChannelItem currentChItem;// 当前选中渠道实体
	private DBHelper dbHelper;// 数据库
	private String sendContent = "";// 信息内容
	/**
	 * Cleared when a send request starts and set again on failure, on a rejected result or on an
	 * unreadable response; after a success it stays false while the screen closes.
	 */
	private boolean clickable = true;// 防重复发送

	// 横向ListView
	private HorizontalListView horizontallistview_groupView;
	private HorizontalListViewGroupMsgEditAdapter gmeAdapter;// 横向ListView适配器

	private String sendAuthor;// 发送人（登录用户或部门）
	private String receivers;// 接收人（JSON数组）
	private String fromType;
	private String longinName;// 当前登录用户
	private long loginID;
	/**
	 * Set by getPerChannelFromNet together with sendId and passed to the receiver selector with
	 * it.
	 */
	private int type_send = 0;// 0是给用户发，1是给部门发
	/**
	 * A value of -1 stands for the logged-in user, so requests send loginID in its place.
	 */
	private long sendId = 0; // sendid = -1,用户登录名
	/**
	 * Reused for each recipient while the request body is built; it holds only the last one
	 * afterwards.
	 */
	private String receiverItem; // 接收者字符串

	private LinearLayout cascadeLayout;// 渠道布局

	private ImageView addReceiverView;// 添加按钮
	private ImageView addReceiverViewToo;// 添加按钮
	private TextView receiverEndView;// 信息收件人

	private FixGridLayout receiverLayout;// 流式布局

	private LinearLayout nodataReceiversLayout; // 暂无收件人的父布局
	private LinearLayout receiversLayout; // 有收件人的父布局
	/**
	 * True only while the expanded receiver list is shown; loadViewReceivers uses it to restore
	 * the same state after a reload.
	 */
	private boolean openCloseState = false; // 收件人 展开/关闭状态

	/**
	 * 收件人布局状态切换监听器
	 */
	private OnClickListener changeStateListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Expands only when at least one receiver exists. Focus moves to the send button so
			// the keyboard is hidden through the focused view's window token.
			if (GroupMsgSelectReceiverActivity.dataOption != null && GroupMsgSelectReceiverActivity.dataOption.size() > 0) {
				// 收件人界面切换到有内容界面
				openCloseState = true;
				nodataReceiversLayout.setVisibility(View.GONE);
				receiversLayout.setVisibility(View.VISIBLE);
				messageContentTxt.clearFocus();
				sendMessageTxt.requestFocus();
				if (getCurrentFocus() != null) {
					// 关闭软键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}

			}
		}
	};

	/**
	 * 添加收件人按钮监听器
	 */
	private OnClickListener addReceiverListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// 去选择收件人界面
			messageContentTxt.clearFocus();
			sendMessageTxt.requestFocus();
			Intent intent = new Intent(GroupMsgEditContentActivity.this, GroupMsgSelectReceiverActivity.class);
			intent.putExtra("sendId", sendId);
			intent.putExtra("type_send", type_send);
			// The request code 3047 is the one onActivityResult checks before it reloads the
			// receivers.
			startActivityForResult(intent, 3047);
		}
	};

	/**
	 * 发送逻辑
	 * 
	 */
	private OnClickListener sendMessageListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			sendContent = messageContentTxt.getText().toString().trim();
			// Checks run in this order: receivers, empty content, then length. Content is measured
			// after trimming, so 501 characters are rejected and 500 pass.
			if (GroupMsgSelectReceiverActivity.dataOption.size() == 0) {
				toast("请选择收信人");
				return;
			}
			if ("".equals(sendContent)) {
				toast(getResources().getString(R.string.tip_gmsg_nocontent));
				return;
			}
			if (sendContent.length() > 500) {
				toast("输入的长度超过最大长度");
				return;
			}
			// Stops a second tap from posting the same message while a request is still in flight.
			if (clickable) {
				clickable = false;
				sendGroupMessageNet();
			}
		}
	};

	/**
	 * Description:获得数据库帮助类的实例
	 * 
	 */
	private DBHelper getHelper() {
		// Created on first use only, when a successful send stores the message.
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	/**
	 * 加载界面
	 * 
	 */
	private void loadView() {

		setContentView(R.layout.activity_group_msg_sending);
		
		
		horizontallistview_groupView = (HorizontalListView) findViewById(R.id.horizontallistview_group_msg);
		backImg = (ImageView) findViewById(R.id.title_back);
		title = (TextView) findViewById(R.id.title_name);
		backImg.setOnClickListener(backListener);
		title.setText("群发");
		// The adapter wraps channelList itself, so the fetch later fills that same list and only
		// needs notifyDataSetChanged to show it.
		initHorizontallistview();
		sendMessageTxt = (TextView) findViewById(R.id.send_receiver_txtview);
		messageContentTxt = (EditText) findViewById(R.id.group_msg_content);
		cascadeLayout = (LinearLayout) findViewById(R.id.cascade_layout);
		nodataReceiversLayout = (LinearLayout) findViewById(R.id.nodata_receivers_layout);
		receiversLayout = (LinearLayout) findViewById(R.id.data_receiver_layout);
		addReceiverView = (ImageView) findViewById(R.id.add_receiver_view);
		addReceiverView.setOnClickListener(addReceiverListener);
		addReceiverViewToo = (ImageView) findViewById(R.id.add_receiver_view_too);
		addReceiverViewToo.setOnClickListener(addReceiverListener);
		receiverLayout = (FixGridLayout) findViewById(R.id.reciver_layout_view);
		receiverEndView = (TextView) findViewById(R.id.receiver_end_view);
		nodataReceiversLayout.setOnClickListener(changeStateListener);
		// When the content box gains focus, the receiver list collapses to the single summary
		// line.
		messageContentTxt.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// 编辑框获得焦点后，将有内容收件人布局改为无内容收件人布局
					openCloseState = false;
					nodataReceiversLayout.setVisibility(View.VISIBLE);
					receiversLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 
	 * 初始化横向ListView
	 * 
	 */
	private void initHorizontallistview() {
		gmeAdapter = new HorizontalListViewGroupMsgEditAdapter(activity, channelList);
		horizontallistview_groupView.setAdapter(gmeAdapter);

		horizontallistview_groupView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles the tapped channel; sendGroupMessageNet sends only the ids of selected
				// channels.
				currentChItem = channelList.get(position);
				currentChItem.setSelect(!currentChItem.isSelect());
				gmeAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Focus moves off the edit box first so the keyboard can be closed with the focused view's
		// token before exitActivity clears the receivers.
		messageContentTxt.clearFocus();
		sendMessageTxt.requestFocus();
		if (getCurrentFocus() != null) {
			// 关闭软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		exitActivity();
	}

	/**
	 * 返回按钮监听器
	 */
	private OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the selector started with 3047 reloads the receivers; a cancel
		// leaves the current views as they are.
		if (resultCode == Activity.RESULT_OK && requestCode == 3047) {
			loadViewReceivers();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		loadViewReceivers();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	/**
	 * 
	 * 构造收信人集合
	 * 
	 */
	private void initReceiverDataSendAgain() {
		try {
			// Each array element is a string handed to the ContactItem constructor and appended to
			// dataOption without clearing it first. On malformed JSON the items parsed before the
			// error stay in the list and the error is logged.
			JSONArray sendToList = new JSONArray(receivers);
			for (int i = 0; i < sendToList.length(); i++) {
				String message = sendToList.getString(i);
				ContactItem contact = new ContactItem(message);
				GroupMsgSelectReceiverActivity.dataOption.add(contact);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isNeedToolbar = false;
		super.onCreate(savedInstanceState);

		loadView();

		// 得到传入的参数
		Intent mintent = getIntent();
		Bundle mparams = null;
		if (mintent != null) {
			mparams = mintent.getExtras();
		}
		if (mparams != null) {
			// Missing extras become empty strings. If the intent has no extras at all, fromType
			// stays null, and that is what sendGroupMessageNet treats as a normal send.
			sendAuthor = mparams.getString("sender") != null ? mparams.getString("sender") : "";
			receivers = mparams.getString("receivers") != null ? mparams.getString("receivers") : "";
			fromType = mparams.getString("fromType") != null ? mparams.getString("fromType") : "";
		}

		User currentUser = SeuMobileUtil.getCurrentUser();
		// Without a logged-in user the screen closes before any receiver or network work begins.
		if (currentUser != null) {
			loginID = currentUser.getId();
			longinName = currentUser.getUserName();
		} else {
			finish();
			return;
		}
		// ReSend
		if (fromType != null && fromType.equals("sendAgain")) {
			initReceiverDataSendAgain();
		}
		// Always starts collapsed, even when receivers were restored for a resend.
		loadViewReceiversInit();

		getPerChannelFromNet();
	}

	/****
	 * 更新收件人布局
	 */
	private void refreshLayout() {
		// Rebuilt from scratch each time: a tip view goes first, then one removable view per entry
		// in dataOption.
		receiverLayout.removeAllViews();

		GroupMessageReceiverTipLayout tipLayout = new GroupMessageReceiverTipLayout(this);
		receiverLayout.addView(tipLayout);
		StringBuilder receiverStr = new StringBuilder();
		for (int index = 0; index < GroupMsgSelectReceiverActivity.dataOption.size(); index++) {
			final ContactItem contact = (ContactItem) GroupMsgSelectReceiverActivity.dataOption.get(index);
			GroupMessageReceiverEditLayout receiverEdit = new GroupMessageReceiverEditLayout(this);

			// 根据联系人类型获取前缀
			String contactPre = "";
			if (contact.getType().equals("uc_g")) {// 用户组
				contactPre = "组:";
			} else if (contact.getType().equals("uc_c")) {// 联系人
				contactPre = "联系人:";
			} else if (contact.getType().equals("uc_b")) {// 消息盒
				contactPre = "消息盒:";
			} else if (contact.getType().equals("uc_a")) {// 地址簿
				contactPre = "地址簿:";
			}

			String contactName = "";
			// A receiver whose name is the literal text "null" is shown by its id instead, such as
			// "组:(5)".
			if (contact.getName().equals("null")) {
				contactName = contactPre + "(" + contact.getId() + ")";
			} else {
				contactName = contactPre + contact.getName();
			}

			if (contact.isCascade()) {
				contactName += "(级联)";
			}
			receiverEdit.setNameText(contactName);
			// The index is copied into a final local so the delete listener can use it. The full
			// rebuild after each delete gives every view a fresh index.
			final int i = index;
			receiverEdit.setGroupMessageReceiverDeleteListener(new GroupMessageReceiverDeleteListener() {

				@Override
				public void onDelete() {
					int childCount = receiverLayout.getChildCount();
					// Does nothing when the captured index is past the current child count.
					if (i >= childCount) {
						return;
					}
					receiverLayout.removeViewAt(i);
					GroupMsgSelectReceiverActivity.dataOption.remove(i);
					refreshLayout();
				}
			});
			receiverLayout.addView(receiverEdit);
			// The summary uses bare names without prefixes. For receivers A and B it builds "A,B,"
			// and the trailing comma is cut, giving "A,B".
			receiverStr.append(contact.getName() + ",");

		}
		if (receiverStr.length() > 0)
			receiverEndView.setText(receiverStr.substring(0, receiverStr.length() - 1));
		else {
			// With no receivers left the summary falls back to the template text and the list
			// collapses.
			receiverEndView.setText(getResources().getString(R.string.receiver_template));
			nodataReceiversLayout.setVisibility(View.VISIBLE);
			receiversLayout.setVisibility(View.GONE);
			openCloseState = false;
		}
	}

	/**
	 * 
	 * Description:初始化收件人信息
	 */
	private void loadViewReceiversInit() {
		if (GroupMsgSelectReceiverActivity.dataOption != null && GroupMsgSelectReceiverActivity.dataOption.size() > 0) {
			refreshLayout();
		} else {
			receiverEndView.setText(getResources().getString(R.string.receiver_template));
		}
		nodataReceiversLayout.setVisibility(View.VISIBLE);
		receiversLayout.setVisibility(View.GONE);
		openCloseState = false;
	}

	/**
	 * 
	 * Description:重新加载信息收件人的布局
	 */
	private void loadViewReceivers() {
		// Unlike loadViewReceiversInit, this keeps the list expanded when it already was open.
		if (GroupMsgSelectReceiverActivity.dataOption != null && GroupMsgSelectReceiverActivity.dataOption.size() > 0) {
			refreshLayout();
			if (openCloseState) {
				nodataReceiversLayout.setVisibility(View.GONE);
				receiversLayout.setVisibility(View.VISIBLE);
			} else {
				nodataReceiversLayout.setVisibility(View.VISIBLE);
				receiversLayout.setVisibility(View.GONE);
			}
		} else {
			receiverEndView.setText(getResources().getString(R.string.receiver_template));
			openCloseState = false;
			nodataReceiversLayout.setVisibility(View.VISIBLE);
			receiversLayout.setVisibility(View.GONE);
		}
	}

	// 发送操作
	private void sendGroupMessageNet() {
		RequestParams params = new RequestParams();

		JSONObject sendMessage = new JSONObject();
		JSONArray channelsArray = new JSONArray();
		// Only ids of channels the user toggled on go into "channels"; with none selected the
		// array is sent empty.
		for (ChannelItem channelItem : channelList) {
			if (channelItem.isSelect()) {
				channelsArray.put(channelItem.getId());
			}
		}
		try {
			sendMessage.put("channels", channelsArray);
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		List<ContactItem> sendto = GroupMsgSelectReceiverActivity.dataOption;
		JSONArray recipientsArray = new JSONArray();
		for (ContactItem contact : sendto) {
			// 邮件和短信的数据通过号码和邮箱发送
			// 其余的按ID和名字发送
			if (contact.getType().equals("email") || contact.getType().equals("sms")) {
				receiverItem = contact.getType() + ":" + contact.getName();
			} else {
				receiverItem = contact.getType() + ":(" + contact.getId() + ")" + contact.getName();
			}
			if (contact.isCascade()) {
				receiverItem += ":r";
			}
			recipientsArray.put(receiverItem);
		}
		try {
			sendMessage.put("recipients", recipientsArray);
		} catch (JSONException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}

		Department d = null;
		// A department is looked up only when fromType is null. When the extras exist but hold no
		// fromType, it is "" and the sender from the extras is used unchanged.
		if (fromType == null) {
			d = GroupMsgSelectRolesActivity.currentDept;
		}
		try {
			if (d != null) {
				// Department id -1 means the logged-in user sends, so the author becomes
				// "uc_u:(loginID)loginName". Any other department becomes "uc_o:(id)name".
				if (d.getId() == -1) {
					this.sendAuthor = "uc_u:(" + this.loginID + ")" + this.longinName;
				} else {
					sendAuthor = "uc_o:(" + d.getId() + ")" + d.getName();
				}
			}
			sendMessage.put("sendAuthor", sendAuthor);
		} catch (Exception e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);

		}
		try {
			if (sendAuthor.startsWith("uc_o:")) {
				sendMessage.put("content", sendContent);
			} else {
				sendMessage.put("content", sendContent);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}

		params.put("act", "send");
		params.put("opUserId", loginID);
		params.put("sendMessage", sendMessage);

		// 使用sessionId
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GroupSend_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// A failed request allows sending again, as does a response that is rejected or
				// cannot be read.
				clickable = true;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// Only a result of "1" counts as success; any other value logs an error
						// and allows another send.
						if (response.getString("result").equals("1")) {
							JSONObject result = response.getJSONObject("data");// 返回的结果
							// 如果成功在返回ID中带回messageId
							GroupSendMessage gSendMessage = new GroupSendMessage();
							gSendMessage.setId(result.get("messageId").toString());
							gSendMessage.setChannels(result.getJSONArray("channels").toString());
							gSendMessage.setContent(result.getString("content"));
							gSendMessage.setRecipients(result.getJSONArray("recipients").toString());
							gSendMessage.setSendAuthor(result.getString("sendAuthor"));
							gSendMessage.setTimeStamp(result.getLong("timeStamp"));
							gSendMessage.setFromUserId(loginID + "");
							gSendMessage.setFromUserName(longinName);

							toast("发送成功");
							try {
								// The screen returns to the list only after the local insert
								// succeeds. An SQLException is logged, and the screen stays open
								// with sending still blocked.
								getHelper().getGroupMsgDao().create(gSendMessage);
								GroupMsgActivity.needRefresh = true;
								Intent i = new Intent(GroupMsgEditContentActivity.this, GroupMsgActivity.class);
								// CLEAR_TOP brings back the existing GroupMsgActivity, which
								// reloads because needRefresh is set.
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								setResult(Activity.RESULT_OK, i);
								finish();
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
						} else {
							SeuLogUtil.error(TAG, "获取json数据失败");
							clickable = true;
						}

					} catch (JSONException e) {
						SeuLogUtil.error(e);
						clickable = true;
					}
				}
				// The base handler runs after this handling, for every response including a null
				// one.
				super.onSuccess(statusCode, headers, response);
			}

		});

	}

	/**
	 * Returns the text between the first "(" and the first ")", so "uc_o:(25)X" gives "25". The
	 * input must contain "(" before ")", or substring throws.
	 */
	public static String subStr(String str) {
		int indexStart = str.indexOf("(");
		int indexEnd = str.indexOf(")");
		String strSend = str.substring(indexStart + 1, indexEnd);
		return strSend;
	}

	/**
	 * 获取渠道
	 */
	private void getPerChannelFromNet() {
		// type=0,sendId为登录用户
		// type=1,sendId为部门id
		long sendid = 0;
		int type = 0;
		// ReSend
		if (fromType != null && fromType.equals("sendAgain")) {
			// For a resend the sender string decides the request. "uc_u:(7)X" gives sendid 7 and
			// type 0, and any other prefix before the first ":" gives type 1.
			sendid = Long.parseLong(subStr(sendAuthor));
			String useraccountname = sendAuthor.split(":")[0];

			if (useraccountname.equals("uc_u")) {
				type = 0;
			} else {
				type = 1;
			}
		}
		// Normal
		else {
			// For a normal send the department chosen on the roles screen decides; id -1 means the
			// user sends, so type is 0.
			Department currentDev = GroupMsgSelectRolesActivity.currentDept;
			sendid = currentDev.getId();
			if (sendid == -1) {
				type = 0;
			} else {
				type = 1;
			}

		}
		this.sendId = sendid;
		this.type_send = type;
		RequestParams params = new RequestParams();
		String sendIdStr;
		// The -1 placeholder for the user is swapped for the real loginID in domainId.
		if (sendid == -1) {
			sendIdStr = loginID + "";
		} else {
			sendIdStr = sendid + "";
		}
		params.put("type", type);
		params.put("domainId", sendIdStr);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FetchPerChannel_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						JSONObject result = null;
						JSONArray resultData = null;
						// The list is cleared before the result is checked, so a rejected response
						// also leaves the channel strip empty.
						channelList.clear();
						if (response.getString("result").equals("1")) {
							resultData = response.getJSONArray("data");// 返回的结果
							// 解析渠道数据
							if (resultData != null && resultData.length() > 0) {
								for (int i = 0; i < resultData.length(); i++) {
									result = resultData.getJSONObject(i);
									ChannelItem channelItem = new ChannelItem();
									// channelId may arrive as a number or as a string; going
									// through String.valueOf lets either parse to an int.
									channelItem.setId(Integer.parseInt(String.valueOf(result.get("channelId"))));
									channelItem.setName(result.get("channelName").toString());
									channelList.add(channelItem);
								}
							}
							// The cascade option is shown for two or more channels, or for a
							// single channel whose id is not 3. Otherwise its visibility is left
							// as the layout set it.
							if (channelList.size() > 1) {
								cascadeLayout.setVisibility(View.VISIBLE);
							} else if (channelList.size() == 1) {
								if (channelList.get(0).getId() != 3) {
									cascadeLayout.setVisibility(View.VISIBLE);
								}
							}
							gmeAdapter.notifyDataSetChanged();
							// The send button is wired only here, so if this request fails,
							// tapping it does nothing.
							sendMessageTxt.setOnClickListener(sendMessageListener);
						} else {
							SeuLogUtil.error(TAG, "获取json数据失败");
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

		});
	}

	public void exitActivity() {
		// The static receiver list outlives this screen, so it is cleared here to make the next
		// compose start empty.
		GroupMsgSelectReceiverActivity.dataOption.clear();
		finish();
	}
}
