/*
 * Shows one friend's remark and group from the local database and lets the user change the remark,
 * move the friend to another group, or delete the friend. Data is loaded on each resume: a handler
 * checks FriendUtil.initDone every 500 ms and then calls initData, and a FriendInitCompleteEvent
 * on the bus can also load the record. Remark and group edits go through child activities, whose
 * results come back in onActivityResult. Group moves and deletion are posted to the server, and
 * the local friend row is changed only after the reply's result is "1". The groupId field tracks
 * whether the friend is in the blacklist (id -10), which decides both which move endpoint is used
 * and whether the remark can be edited.
 */
package com.minonix.iportal.app.contact;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.FriendInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.ContactMarkEditActivity;
import com.minonix.iportal.msg.GeneralContactActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.friend.DealFriendRequestActivity;
import com.minonix.iportal.msg.friend.MsgFriendsAddActivity;
import com.minonix.iportal.msg.friend.MsgGroupManageActivity;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;

import java.sql.SQLException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友更多操作：修改备注、移动分组、删除好友
 *
 */
public class MoreOperationAboutFriendActivity extends SudyActivity {
	private ImageView backImg;
	private TextView title;
	
	private TextView remarkTextview;
	private ImageView markArrow;
	private LinearLayout remarkLayout;
	private TextView groupTextView;
	private LinearLayout groupLayout;
	private TextView deleteFriendTextView;
	
	/**
	 * Local row for the shown contact; null until initData or the bus handler finds it, and every
	 * action checks it first.
	 */
	Friend friend;
	Group group;
	String groupName;
	/**
	 * Group of the shown friend as this screen knows it; -10 means blacklist, which hides the
	 * remark arrow, blocks remark edits and routes moves to the blacklist endpoint.
	 */
	private long groupId;
	/**
	 * Contact's user id, parsed from the "userId" extra; stays 0 if the extra is absent.
	 */
	private long contaterId;
	private long myId;
	private ProgressDialog progressDialog;
	private String fromActivity;
	private GifMovieView centerImageView;
	private DBHelper dbHelper = null;
	
	/**
	 * Set once a remark edit returns, so exitActivity reports RESULT_OK and the caller can
	 * refresh.
	 */
	private boolean isChangeRemark = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared before super.onCreate so the base class builds no toolbar; the layout supplies
		// its own title bar.
		isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_function_friendmange);

		backImg = (ImageView) findViewById(R.id.title_back);
		title = (TextView) findViewById(R.id.title_name);
		
		backImg.setOnClickListener(backListener);
		title.setText("更多");
		
		centerImageView = (GifMovieView)findViewById(R.id.title_actionbar_icon_base);
		if(FriendUtil.initDone){
			centerImageView.setVisibility(View.GONE);
		}
		
		myId = SeuMobileUtil.getCurrentUserId();
		markArrow = (ImageView)findViewById(R.id.mark_arrow_imageview);
		remarkTextview = (TextView)findViewById(R.id.remark_textview);
		remarkLayout = (LinearLayout)findViewById(R.id.remark_layout);
		remarkLayout.setOnClickListener(changeRemarkLisener);
		groupTextView = (TextView)findViewById(R.id.group_textview);
		groupLayout = (LinearLayout)findViewById(R.id.group_layout);
		groupLayout.setOnClickListener(changeGroupLisener);
		deleteFriendTextView = (TextView)findViewById(R.id.delete_friend);
		
		centerImageView.setVisibility(View.GONE);

		// Only the ids are read here; the friend row is loaded later in onResume, once friend data
		// is ready.
		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle data = intent.getExtras();
			if (data != null) {
				if (data.get("userId") != null) {
					contaterId =  Long.parseLong(data.get("userId").toString().trim());
				}
				if (data.get("fromActivity") != null) {
					fromActivity = data.get("fromActivity").toString();
				}
			}
		}
	}
	
	/**
	 * Looks up the friend by (userId, ownerId) so that only the current user's copy of the contact
	 * matches. If there is no row, the caller gets RESULT_OK with notFriend=true and the screen
	 * closes. The group name is looked up in a separate try, so a failed group query still leaves
	 * the remark shown.
	 */
	private void initData() {
		try {
			friend = getHelper().getFriendDao().queryBuilder()
					.where().eq("userId", contaterId).and().eq("ownerId", myId).queryForFirst();
			if (friend == null) {
				Intent intent = new Intent();
				intent.putExtra("notFriend", true);
				toast("你们已经不是好友了");
				setResult(RESULT_OK, intent);
				finish();
				return;
			}
			groupId = friend.getGroupId();
			if (groupId == -10) {
				markArrow.setVisibility(View.INVISIBLE);
			} else {
				markArrow.setVisibility(View.VISIBLE);
			}
			// Trimmed here and trimmed again when passed to the editor, so stray whitespace never
			// reaches the edit screen.
			remarkTextview.setText(friend.getRemark().trim());
			
			// Attached only after the friend is loaded, so tapping delete does nothing until the
			// data is there.
			deleteFriendTextView.setOnClickListener(deleteListener);

			try {
				group = getHelper().getGroupDao().queryForId(friend.getGroupId());
				if(group != null){
					groupTextView.setText(group.getName());
				}
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Creates the database helper on first use and reuses it afterwards.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	private View.OnClickListener changeRemarkLisener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (groupId == -10) {
				toast("黑名单人员无法修改别名！");
				return;
			}
			if (friend == null) {
				return;
			}

			// Passes the local row id, not the contact's user id, under the "userId" key; the
			// edited text returns through request code 3003.
			Intent intent = new Intent(getApplicationContext(), ContactMarkEditActivity.class);
			intent.putExtra("remark", remarkTextview.getText().toString().trim());
			intent.putExtra("userId", friend.getId());
			startActivityForResult(intent, 3003);
		}
	};
	
	private View.OnClickListener changeGroupLisener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Passes the current group so the picker knows it; the chosen group comes back through
			// request code 3007.
			Intent intent = new Intent(getApplicationContext(), MsgGroupManageActivity.class);
			intent.putExtra("groupId", groupId);
			startActivityForResult(intent, 3007);
		}
	};

	private View.OnClickListener deleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
				@Override
				public void onConfirm() {
					if (friend == null) {
						return;
					}
					// Sends a single user id; deleteDataFromNet also accepts a comma-separated
					// list.
					deleteDataFromNet("" + friend.getUserId(), friend.getGroupId());
				}
			}, new String[]{getResources().getString(R.string.tip_delete_friend_before)});
		}
	};
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			exitActivity();
		}
	};
	
	/**
	 * Created with the activity on the main thread, so the posted runnables in onResume run on the
	 * UI thread.
	 */
	Handler handler = new Handler();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled child screen changes nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == 3003 && data != null) {
			String remark = data.getStringExtra("remark");
			remarkTextview.setText(remark);
			// Updates only the in-memory friend and the label; no database write happens here.
			friend.setRemark(remark);
			isChangeRemark = true;
		}
		if (requestCode == 3007) {
			if (friend == null) {
				return;
			}
			// A user id of 0 means no server-side user to move, so the request is skipped.
			if (friend.getUserId() == 0) {
				return;
			}
			// Target group from the picker; stays 0 if the result has no "groupId" extra.
			// groupName is kept in the field so the move callbacks can show it.
			long groupId = 0;
			if (data != null) {
				if (data.getExtras() != null) {
					if (data.getExtras().get("groupId") != null) {
						groupId = Long.parseLong(data.getExtras().get("groupId").toString());
					}
					if (data.getExtras().get("groupName") != null) {
						groupName = data.getExtras().get("groupName").toString();
						groupId = Long.parseLong(data.getExtras().get("groupId").toString());
					}
				}
			}
			// Skips the dialog while the activity is finishing, since it would have no window to
			// show in.
			if (!isFinishing()) {
				progressDialog = CommonProgressDialog.createCommonProgressDialog(this, progressDialog, getResources().getString(R.string.tip_move_group_ing));
			}
			
			// 当前在黑名单中时走移出黑名单接口
			if (this.groupId == -10) {
				// The choice depends on the current group (this.groupId), not on the target group
				// held in the local groupId.
				moveGroupFromBlackListNet("" + friend.getUserId(), groupId);
			} else {
				moveGroupFromNet("" + friend.getUserId(), groupId);	
			}
		}
		
	}
	
	// 把好友从黑名里面移动出来
	private void moveGroupFromBlackListNet(String userId, final long groupId) {
		RequestParams params = new RequestParams();
		final String url = Urls.Move_Friend_From_Blacklist;
		params.put("groupId", groupId);
		params.put("userId", userId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int code, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(code, headers, throwable, errorResponse);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
			@Override
			public void onSuccess(int code, Header[] headers, JSONObject response) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							toast(getResources().getString(R.string.tip_move_group_ed));
							String friendId = response.getJSONObject("data").getString("friendId");
							try {
								// Raw SQL changes the primary key in place, which createOrUpdate
								// cannot do; the row is matched by its old id.
								getHelper().getFriendDao().executeRaw("update t_m_friend set id=?, groupId=? where id=?", friendId, groupId + "", friend.getId() + "");
								groupTextView.setText(groupName);
								MoreOperationAboutFriendActivity.this.groupId  = groupId;
								if (MoreOperationAboutFriendActivity.this.groupId == -10) {
									markArrow.setVisibility(View.INVISIBLE);
								} else {
									markArrow.setVisibility(View.VISIBLE);
								}
								// Reloaded by the new id so later edits and deletes target the
								// rewritten row.
								friend = getHelper().getFriendDao().queryForId(Long.parseLong(friendId));
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
						} else {
							if (response.getString("reason").startsWith("1")) {
								Intent intent = new Intent(getApplicationContext(), MsgFriendsAddActivity.class);
								startActivity(intent);
							} else {
								SeuLogUtil.error(TAG, response.getString("reason"));
							}
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(code, headers, response);
			}
		});
	}

	/**
	 * 网络删除好友
	 * 
	 * @param users
	 *            用逗号隔开的字符串（如2,15,36）
	 */
	private void deleteDataFromNet(String users, long groupId) {
		RequestParams params = new RequestParams();
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			json.put("groupId", groupId);
			String[] usersArr = users.split(",");
			for (String user : usersArr) {
				array.put(user);
			}
			json.put("userId", array);
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		params.put("friendDelete", json);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.DeleteFriend_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int code, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(code, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int code, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							toast(getResources().getString(R.string.tip_delete_friend_ed));
							try {
								
								// Deletes by the local row id (friend.getId()), not by the
								// contact's user id sent to the server.
								getHelper().getFriendDao().executeRaw("delete from t_m_friend where id=?", String.valueOf(friend.getId()));
								
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							Intent intent = null;
							// Picks the screen to return to from the caller name passed in
							// "fromActivity"; a null or unknown name goes to MainActivity.
							if (fromActivity != null && fromActivity.equals("friendManage")) {
								intent = new Intent(MoreOperationAboutFriendActivity.this, MainActivity.class);
							} else if (fromActivity != null && fromActivity.equals("DialogNewActivity")) {
								intent = new Intent(MoreOperationAboutFriendActivity.this, DialogPersonActivity.class);
							} else if (fromActivity != null && fromActivity.equals("MainActivity")) {
								intent = new Intent(MoreOperationAboutFriendActivity.this, MainActivity.class);
							} else if (fromActivity != null && fromActivity.equals("DealFriendRequestActivity")) {
								intent = new Intent(MoreOperationAboutFriendActivity.this, DealFriendRequestActivity.class);
							} else if (fromActivity != null && fromActivity.equals("GeneralContactActivity")) {
								intent = new Intent(MoreOperationAboutFriendActivity.this, GeneralContactActivity.class);
							} else if (fromActivity != null && fromActivity.equals("ContactActivity")) {
								intent = new Intent(MoreOperationAboutFriendActivity.this, ContactActivity.class);
							} else if (fromActivity != null && fromActivity.equals("SearchContactActivity")) {
								intent = new Intent(MoreOperationAboutFriendActivity.this, SearchContactActivity.class);
							} else if (fromActivity != null && fromActivity.equals("MsgFriendsAddActivity")) {
								intent = new Intent(MoreOperationAboutFriendActivity.this, MsgFriendsAddActivity.class);
							} else {
								intent = new Intent(MoreOperationAboutFriendActivity.this, MainActivity.class);
							}
							// CLEAR_TOP with SINGLE_TOP brings an existing instance of that screen
							// to the front and removes the screens above it, rather than stacking
							// a new copy.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
							setResult(RESULT_OK);
							finish();
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(code, headers, response);
			}
		});
	}
	
	// 移动好友组
	private void moveGroupFromNet(String users, final long groupId) {
		RequestParams params = new RequestParams();
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			json.put("groupId", groupId);
			String[] usersArr = users.split(",");
			for (String user : usersArr) {
				array.put(user);
			}
			json.put("userId", array);
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		params.put("friendMove", json);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.MoveFriend_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int code, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(code, headers, throwable, errorResponse);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(int code, Header[] headers, JSONObject response) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				toast(getResources().getString(R.string.tip_move_group_ed));
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							
							// Only the group changes here; unlike the blacklist move, the row
							// keeps its id, so createOrUpdate updates the existing record.
							friend.setGroupId(groupId);
							
							try {
								getHelper().getFriendDao().createOrUpdate(friend);
								groupTextView.setText(groupName);
								MoreOperationAboutFriendActivity.this.groupId  = groupId;
								if (MoreOperationAboutFriendActivity.this.groupId == -10) {
									markArrow.setVisibility(View.INVISIBLE);
								} else {
									markArrow.setVisibility(View.VISIBLE);
								}
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(code, headers, response);
			}
		});
	}
	
	/**
	 * Sets RESULT_OK only after a remark change, so the caller refreshes only then.
	 */
	public void exitActivity(){
		if(isChangeRemark){
			setResult(RESULT_OK);
		}
		this.finish();
	}
	@Override
	public void onBackPressed() {
		exitActivity();
		super.onBackPressed();
	}
	
	
	@Override
	protected void onResume() {
		
		// 等待好友数据初始化完成后再加载
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(FriendUtil.initDone){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initData();
						}
					});
				}else{				
					handler.postDelayed(this, 500);
				}
			}
		}, 500);
		super.onResume();

		// Registered only while resumed, so FriendInitCompleteEvent is delivered only while this
		// screen is in the foreground.
		BusProvider.getInstance().register(this);
	}
	@Override
	protected void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	/**
	 * Runs when friend data finishes loading and reuses a friend that initData has already found.
	 * Unlike initData, a missing group also counts as no longer friends, and the screen returns
	 * notFriend=true.
	 */
	@Subscribe
	public void onReciveChat(FriendInitCompleteEvent event) {
		if (event.msg.equals("1")) {
			//好友信息加载完毕
			try {
				if (friend == null) {
					friend = getHelper().getFriendDao().queryBuilder()
							.where().eq("userId", contaterId).and().eq("ownerId", myId).queryForFirst();
				}
				if (friend == null) {
					Intent intent = new Intent();
					intent.putExtra("notFriend", true);
					toast("你们已经不是好友了");
					setResult(RESULT_OK, intent);
					finish();
					return;
				}
				group = getHelper().getGroupDao().queryForId(friend.getGroupId());
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			if(group == null){
				Intent intent = new Intent();
				intent.putExtra("notFriend", true);
				toast("你们已经不是好友了");
				setResult(RESULT_OK, intent);
				finish();
				return;
			}
			else {
				groupTextView.setText(group.getName());
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the shared init flag so that after the process is recreated onRestoreInstanceState
		// can set it back and the polling in onResume does not wait for it.
		outState.putBoolean("initDone", FriendUtil.initDone);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Writes back to the static flag that onResume's check reads, so the restored screen loads
		// right away if init had finished before.
		FriendUtil.initDone = savedInstanceState.getBoolean("initDone");
		if(FriendUtil.initDone){
			centerImageView.setVisibility(View.GONE);
		}
	}
	
	
}
