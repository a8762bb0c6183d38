/*
 * Searches people on the server and starts adding one as a friend. search posts the trimmed
 * keyword, drops the current user from the hits and replaces the users list that UserAdapter
 * reads. Each row's add button calls checkFriendById, whose reply decides what happens next: store
 * the returned friend record, ask about a blacklisted person, or open MsgFriendsAddConfirmActivity
 * through startConfirm. isSearching and isChecking each allow one request at a time and are
 * cleared in both the success and the failure callbacks. Tapping a row opens
 * ContactUserDetailActivity for that person.
 */
package com.minonix.iportal.msg.friend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 添加好友：finds people on the server (RemoteContactSearch, keyword) and asks to add one. "添加"
 * first checks the relation (Check_Friend_By_Id_URL): an existing friend is only stored locally,
 * a blacklisted one is asked about, anyone else goes to MsgFriendsAddConfirmActivity. A row opens
 * the person's card.
 */
public class MsgFriendsAddActivity extends SudyActivity {

	private EditText searchEdit;
	/**
	 * Backs UserAdapter. It is replaced only when a search reply parses completely, so a failed
	 * search keeps the previous hits on screen.
	 */
	private List<FoundUser> users = new ArrayList<FoundUser>();
	private UserAdapter adapter;
	/**
	 * A tap while a request is still out is ignored, not queued.
	 */
	private boolean isSearching = false;
	private boolean isChecking = false;
	/**
	 * Read once in onCreate. It keeps the current user out of the hits and becomes the owner of
	 * stored friend records.
	 */
	private long myId;

	/** one search hit: uid, uname and oname of the reply */
	private static class FoundUser {
		long userId;
		String userName;
		String deptName;
	}

	@Override
	protected void setRootView() {
		setContentView(R.layout.activity_msg_friends_add);
	}

	@Override
	protected void initWidght() {
		setTitleName("添加好友");
		setTitleBack(true, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myId = SeuMobileUtil.getCurrentUserId();

		searchEdit = (EditText) findViewById(R.id.friend_add_search_edit);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a search and is consumed; other actions
				// return false so default handling runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.friend_add_search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		ListView listView = (ListView) findViewById(R.id.friend_add_listview);
		adapter = new UserAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes users directly, the same list the adapter draws from.
				FoundUser user = users.get(position);
				Intent intent = new Intent(MsgFriendsAddActivity.this, ContactUserDetailActivity.class);
				intent.putExtra("fromType", "user");
				intent.putExtra("fromActivity", "MsgFriendsAddActivity");
				intent.putExtra("userName", user.userName);
				// The id is passed as a long under "user" and the name under "userName".
				intent.putExtra("user", user.userId);
				startActivity(intent);
			}
		});
		SeuUtil.setListEmptyView(this, listView, R.drawable.no_person);
	}

	private void search() {
		String keyword = searchEdit.getText().toString().trim();
		// This check comes before the busy flag, so an empty query always gets the prompt.
		if (keyword.length() == 0) {
			toast("请输入查找内容");
			return;
		}
		if (isSearching) {
			return;
		}
		isSearching = true;
		RequestParams params = new RequestParams();
		params.put("keyword", keyword);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.RemoteContactSearch, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// The flag is cleared first, so the next search is allowed whatever the base
				// handler does.
				isSearching = false;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				isSearching = false;
				if (response != null) {
					try {
						// Only result "1" changes the list; any other value logs the server's
						// reason and leaves the list as it was.
						if (response.getString("result").equals("1")) {
							JSONArray array = response.getJSONArray("data");
							List<FoundUser> found = new ArrayList<FoundUser>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject jo = array.getJSONObject(i);
								FoundUser user = new FoundUser();
								// uid arrives as a string. A non-numeric value throws
								// NumberFormatException, which is caught below and abandons the
								// whole reply.
								user.userId = Long.parseLong(jo.getString("uid"));
								user.userName = jo.getString("uname");
								// oname is optional and becomes an empty string when missing.
								user.deptName = jo.optString("oname");
								// one cannot add oneself
								if (user.userId != myId) {
									found.add(user);
								}
							}
							// The list is copied only after every hit has parsed, so one bad entry
							// leaves the old list intact.
							users.clear();
							users.addAll(found);
							adapter.notifyDataSetChanged();
							// found is also empty when the only hit was the current user.
							if (found.isEmpty()) {
								toast("没有找到相关人员");
							}
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					} catch (NumberFormatException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * Asks the server how the current user relates to userId. Result "1" carries the existing
	 * friend record, "0" is an error that is only logged, and any other value means no relation
	 * yet, which opens the request screen.
	 */
	private void checkFriendById(final long userId, final String userName) {
		if (isChecking) {
			return;
		}
		isChecking = true;
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Check_Friend_By_Id_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				isChecking = false;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				isChecking = false;
				if (response != null) {
					try {
						String result = response.getString("result");
						if (result.equals("1")) {
							// already a friend (or blacklisted): the server's record is kept locally
							Friend friend = toFriend(response.getJSONObject("data"));
							DBHelper.getInstance(MsgFriendsAddActivity.this).getFriendDao().createOrUpdate(friend);
							// Group -10 is the blacklist. The record is stored locally first, then
							// the user is asked whether to apply anyway; for any other group only
							// a toast is shown.
							if (friend.getGroupId() == -10) {
								AlertDialogUtil.confirm(MsgFriendsAddActivity.this, new AlertDialogConfirmListener() {
									@Override
									public void onConfirm() {
										startConfirm(userId, userName);
									}
								}, new String[]{"该人员已经在你的黑名单中，是否继续添加好友？"});
							} else {
								toast("你们已经是好友");
							}
						} else if (result.equals("0")) {
							SeuLogUtil.error(TAG, response.optString("reason", "请求失败"));
						} else {
							startConfirm(userId, userName);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					} catch (SQLException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * get and getString make id, userId, groupId and userName required: a missing key throws
	 * JSONException. The numeric keys go through toString, so they may arrive as numbers or
	 * strings. Every other field defaults to an empty string, and the two flags are true only for
	 * the exact string "1".
	 */
	private Friend toFriend(JSONObject data) throws JSONException {
		Friend friend = new Friend();
		friend.setId(Long.parseLong(data.get("id").toString()));
		friend.setUserId(Long.parseLong(data.get("userId").toString()));
		friend.setLoginName(data.optString("loginName"));
		friend.setIconUrl(data.optString("iconUrl"));
		friend.setHasPhoto("1".equals(data.optString("hasPhoto")));
		friend.setSex(data.optString("sex"));
		friend.setMobilePhone(data.optString("mobilePhone"));
		friend.setTelephone(data.optString("telePhone"));
		friend.setEmail(data.optString("email"));
		friend.setPinyin(data.optString("pinyin"));
		friend.setRemark(data.optString("noteName"));
		friend.setUserName(data.getString("userName"));
		friend.setGroupId(Long.parseLong(data.get("groupId").toString()));
		friend.setField4(data.optString("field4"));
		friend.setActivated("1".equals(data.optString("isActivated")));
		friend.setOwnerId(myId);
		return friend;
	}

	/**
	 * The "from" extra tells the request screen which screen opened it.
	 */
	private void startConfirm(long userId, String userName) {
		Intent intent = new Intent(this, MsgFriendsAddConfirmActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("userName", userName);
		intent.putExtra("from", "MsgFriendsAddActivity");
		startActivity(intent);
	}

	/**
	 * Reads users directly from the activity; each row's item id is that person's user id.
	 */
	private class UserAdapter extends BaseAdapter {
		private Context ctx;
		private LayoutInflater inflater;

		UserAdapter(Context ctx) {
			this.ctx = ctx;
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return users.get(position).userId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, and every field is set on each bind, so a reused row shows no
			// stale data.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_friends_add, parent, false);
			}
			final FoundUser user = users.get(position);
			ShowHeadUtil.getInstance(ctx).showListHead(null, (ImageView) convertView.findViewById(R.id.friend_add_head), user.userId);
			((TextView) convertView.findViewById(R.id.friend_add_name)).setText(user.userName);
			((TextView) convertView.findViewById(R.id.friend_add_dept)).setText(user.deptName);
			View addView = convertView.findViewById(R.id.friend_add_btn);
			// the build may hide adding friends
			addView.setVisibility(Urls.RemoveAddFriend == 1 ? View.GONE : View.VISIBLE);
			// A new listener is set on each bind, so it captures this row's user rather than the
			// one the recycled view showed before.
			addView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkFriendById(user.userId, user.userName);
				}
			});
			return convertView;
		}
	}
}
