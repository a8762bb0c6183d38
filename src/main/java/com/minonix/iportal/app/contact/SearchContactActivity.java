/*
 * Shows a searchable list of contacts, loaded on a worker thread from the local user tables
 * (either every user or one department and its subtree) and fed row by row into a SearchHelper
 * index. Typing switches the adapter into search mode, where the listener's name and phone hit
 * arrays are translated into indexes of the shared searchUsers list. A remote search can replace
 * that list with server results, and any later edit restores the locally loaded users.
 * handleSearch does nothing until loadAllData has published searchHelper, and the adapter is bound
 * to the list only when the load message reaches the handler or remote results arrive. Row buttons
 * post add-friend and general-contact requests and store the returned state.
 */
package com.minonix.iportal.app.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.msg.friend.MsgFriendsAddConfirmActivity;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.MyAzView;
import com.minonix.iportal.view.SkinCornerTextView;
import com.zbiti.ec4.util.SearchHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class SearchContactActivity extends SudyActivity {

	private ListView listView;
	private EditText textView;
	/**
	 * Indexes into searchUsers of users matched by name, set by the search listener; in search
	 * mode these rows come first, before the phone hits.
	 */
	private int[] nameHitsArr = {};
	/**
	 * Indexes into searchUsers matched through the extra search columns (phones and login name);
	 * they are listed after all name hits.
	 */
	private int[] phoneHitsArr = {};
	/**
	 * Matched display text for each searchUsers index; getItem copies it into
	 * SearchSimpleUser.substr for the row being drawn.
	 */
	private Hashtable<Integer, String> subStringHash = new Hashtable<Integer, String>();
	/**
	 * Character positions to highlight within the matched text, keyed by searchUsers index like
	 * subStringHash.
	 */
	private Hashtable<Integer, int[]> matchPosHash = new Hashtable<Integer, int[]>();
	private DBHelper dbhelper;
	/**
	 * Backing list for every row, holding either the local users after loading or the remote
	 * results after a remote search; all hit arrays index into it.
	 */
	private ArrayList<SearchSimpleUser> searchUsers;
	private SearchResultAdapter srAdapter;
	/**
	 * True while the search box holds non-blank text; switches getCount, getItem, getFirstLetter
	 * and getView between hit rows and the full list.
	 */
	private boolean isSearching = false;
	private TextView azLabel;
	private OverlayThread overlayThread = new OverlayThread();
	private TextView remoteSearchLayout;
	private ImageView searchBack;
	private LinearLayout clearsell;
	/**
	 * Set when a remote search starts and cleared on any text change; only while it is set can a
	 * row show the add-friend button.
	 */
	private boolean remoteSearchTag = false;
	private DBHelper dbHelper = null;
	ViewHolderUser holder = null;
	/**
	 * Local users from the last load, kept so afterTextChanged can put them back after remote
	 * results replaced searchUsers.
	 */
	ArrayList<SearchSimpleUser> tmpUsers = null;
	/**
	 * False once remote results replace searchUsers; item clicks then use the row position
	 * directly.
	 */
	private boolean isLocal = true;
	/**
	 * Department from the intent extra; 0 loads all users, any other value loads that department
	 * and those whose path contains it.
	 */
	private long deptId;
	private long myId;

	private TextView totalView;
	private MyAzView azView;
	private RequestHandle reqHanlder;
	private SearchHelper searchHelper;

	/**
	 * JSON array text of the saved general contacts; each object's id is compared with a row's
	 * user id to choose between the add and added views.
	 */
	private String idsNames;
	private Dao<Friend, Long> friendDao;

	private static ProgressDialog progressDialog;

	/**
	 * Handler message codes sent by the loading thread; both also apply any searchContent extra,
	 * only the OK code binds the adapter.
	 */
	private static final int MSG_LOADDATA_OK = 0;
	private static final int MSG_LOADDATA_FAIL = 1;


	/**
	 * Data for one list row; substr and matchPos are only set by getItem while searching and are
	 * read by getView for highlighting.
	 */
	public class SearchSimpleUser {
		public Long userId;
		public String userName;
		public String phoneStr;
		public String loginName;
		public String deptName;
		public String telephone;

		public String pinyin;
		public String substr;
		public int[] matchPos;
	}

	/**
	 * Stores SearchHelper results for the adapter and refreshes the count. The hit values are used
	 * as searchUsers indexes, which holds because loadAllData adds each helper row in the same
	 * order it adds the user to tmpUsers.
	 */
	private SearchHelper.OnSearchResultListener searchResultListener = new SearchHelper.OnSearchResultListener() {

		@Override
		public void onSearchResult(int[] nameHits, int[] phoneHits, Hashtable<Integer, String> nameStr,
				Hashtable<Integer, int[]> POSHash) {
			nameHitsArr = nameHits;
			phoneHitsArr = phoneHits;
			subStringHash = nameStr;
			matchPosHash = POSHash;
			srAdapter.notifyDataSetChanged();
			totalView.setText(srAdapter.getCount() + "");

			// Same value getCount returns; e.g. 3 name hits and 2 phone hits give 5 rows and the
			// list jumps to the top, while zero hits leave the scroll position alone.
			int listSize = (isSearching == true ? nameHitsArr.length + phoneHitsArr.length : searchUsers.size());
			if (listSize > 0)
				listView.setSelection(0);
		}

	};

	/**
	 * Lazily fetches the shared DBHelper instance into dbHelper; checkFriend uses it to reach the
	 * friend table.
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
		setContentView(R.layout.search_contact_activity);
		// Keeps the keyboard hidden on entry and resizes the layout when it does open.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		deptId = getIntent().getLongExtra("deptId", 0);
		PreferenceUtil pu = PreferenceUtil.getInstance(getApplicationContext());
		idsNames = pu.queryPersistUserString("general_contact");
		remoteSearchLayout = (TextView) findViewById(R.id.remote_search_layout);
		// The remote search entry is shown only for fromType 0 and when both Urls flags allow it;
		// when gone, remoteSearchListener cannot be triggered.
		if (ContactActivity.fromType == 0 && Urls.NeedMsg != 0 && Urls.NanWaiTeacher != 1) {
			remoteSearchLayout.setVisibility(View.VISIBLE);
		} else {
			remoteSearchLayout.setVisibility(View.GONE);
		}
		searchBack = (ImageView) findViewById(R.id.search_back);
		searchBack.setOnClickListener(new View.OnClickListener()

		{
			@Override
			public void onClick(View v) {
				finish();
			}

		});
		LinearLayout layout = (LinearLayout) findViewById(R.id.search_contact);
		remoteSearchLayout.setOnClickListener(remoteSearchListener);
		clearsell = (LinearLayout) findViewById(R.id.clear_sc);
		clearsell.setOnClickListener(clearListener);
		clearsell.setVisibility(View.GONE);
		textView = (EditText) findViewById(R.id.searchtext_sc);
		textView.addTextChangedListener(textWatcher);
		listView = (ListView) findViewById(R.id.listView_sc);
		totalView = (TextView) findViewById(R.id.total_searchcontact);
		dbhelper = DBHelper.getInstance(this);
		searchUsers = new ArrayList<SearchSimpleUser>();
		User user = SeuMobileUtil.getCurrentUser();
		// Without a current user there is no id to exclude from results, so the screen closes
		// before the adapter and list are set up.
		if (user == null) {
			finish();
			return;
		}
		myId = user.getId();
		// Created here but bound to the list only by the handler on a successful load or by a
		// successful remote search.
		srAdapter = new SearchResultAdapter(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {

				// In local search mode the row is translated through the hit arrays; e.g. with 2
				// name hits, row 3 becomes phoneHitsArr[1]. The id extra comes from getItemId,
				// which is the row's userId.
				if (isLocal && isSearching) {
					// map the list row back to its index in searchUsers
					if (position < nameHitsArr.length) {
						position = nameHitsArr[position];
					} else if (position - nameHitsArr.length < phoneHitsArr.length)
						position = phoneHitsArr[position - nameHitsArr.length];
					Intent i = new Intent(SearchContactActivity.this, ContactUserDetailActivity.class);
					i.putExtra("fromType", "user");
					i.putExtra("fromActivity", "SearchContactActivity");
					i.putExtra("userName", searchUsers.get(position).userName);
					i.putExtra("user", id);
					// Request code 3030 makes onActivityResult reload the saved general contacts
					// on return.
					startActivityForResult(i, 3030);
				} else {
					Intent i = new Intent(SearchContactActivity.this, ContactUserDetailActivity.class);
					i.putExtra("fromType", "user");
					i.putExtra("fromActivity", "SearchContactActivity");
					i.putExtra("userName", searchUsers.get(position).userName);
					i.putExtra("user", id);
					startActivityForResult(i, 3030);
				}

			}
		});
		azLabel = (TextView) findViewById(R.id.az_letter);
		azView = (MyAzView) findViewById(R.id.myaz_view);
		azLabel.setVisibility(View.INVISIBLE);
		// Shows the touched letter in an overlay, re-arms a 500 ms timer that hides it through
		// OverlayThread, and scrolls to the first row whose pinyin starts with that letter.
		azView.setOnTouchingLetterChangedListener(new MyAzView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				azLabel.setText(s);
				azLabel.setVisibility(View.VISIBLE);
				handler.removeCallbacks(overlayThread);
				handler.postDelayed(overlayThread, 500);
				int pos = findItemPositionStartWithLetter(s);
				// findItemPositionStartWithLetter returns 0 both for no match and for a match in
				// row 0, so only matches further down scroll the list.
				if (pos > 0) {
					listView.setSelection(pos);
				}
			}

		});
		SeuUtil.setListEmptyView(getApplicationContext(), listView, R.drawable.no_person);

		// Loading continues in the background; until it finishes searchHelper stays null and
		// handleSearch ignores input.
		loadAllData();
	}

	/**
	 * Blank or whitespace-only keys leave search mode and show the full list with its count; any
	 * other key enters search mode and goes to SearchHelper, whose listener later refreshes the
	 * list.
	 */
	public void handleSearch(String key) {

		if (srAdapter == null || searchHelper == null) {
			return;
		}
		if (key.trim().length() == 0) {
			isSearching = false;
			srAdapter.notifyDataSetChanged();
			totalView.setText(srAdapter.getCount() + "");
		} else {
			isSearching = true;
			searchHelper.search(key);
		}


	}

	/**
	 * Guards against overlapping remote searches; it is reset when a request fails, when a result
	 * is handled, when parsing fails and on any text change.
	 */
	private boolean isSearchingOnNet = false;

	/**
	 * Posts the keyword to the server. On result 1 it builds rows from uid, uname and oname,
	 * skipping the current user, and swaps them in as searchUsers with isLocal false and search
	 * mode off, so all remote rows show unfiltered. Phones, pinyin and login name stay null for
	 * these rows.
	 */
	private void remoteSearch(String keyword) {
		RequestParams params = new RequestParams();
		params.put("keyword", keyword);
		params.setNeedLogin(true);
		reqHanlder = SeuHttpClient.getClient().post(Urls.RemoteContactSearch, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int errorCode, Header[] headers, Throwable error, JSONObject errorResponse) {
						isSearchingOnNet = false;
						super.onFailure(errorCode, headers, error, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									// The tmpUsers declared below is a local list, so the field
									// holding the loaded local users is untouched and can still
									// restore them later.
									searchUsers.clear();
									JSONArray jA = response.getJSONArray("data");
									if (jA != null) {

										ArrayList<SearchSimpleUser> tmpUsers = new ArrayList<SearchSimpleUser>();
										for (int i = 0; i < jA.length(); i++) {
											JSONObject jo = jA.getJSONObject(i);
											String uid = jo.getString("uid");
											String uname = jo.getString("uname");
											String oname = jo.getString("oname");
											SearchSimpleUser user = new SearchSimpleUser();
											user.userId = Long.parseLong(uid);
											if (myId != user.userId) {
												user.userName = uname;
												user.deptName = oname;
												tmpUsers.add(user);
											}
										}

										isLocal = false;
										searchUsers = tmpUsers;

										isSearching = false;
										// Binding here lets remote results appear even when local
										// loading failed and the handler never bound the adapter.
										listView.setAdapter(srAdapter);
										srAdapter.notifyDataSetChanged();
										totalView.setText(srAdapter.getCount() + "");
										isSearchingOnNet = false;
									}
								} else {
									SeuLogUtil.error(TAG, response.getString("reason"));
									isSearchingOnNet = false;
								}
							} catch (JSONException e) {
								isSearchingOnNet = false;
								SeuLogUtil.error(e);
							}

						}

						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	/**
	 * Clears the list, then on a new thread queries the users, builds the rows and a fresh
	 * SearchHelper, and publishes them: searchHelper and searchUsers are assigned from the worker
	 * thread, the count is set through runOnUiThread, and the handler binds the adapter.
	 */
	@SuppressLint("DefaultLocale")
	private void loadAllData() {
		searchUsers.clear();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Gives the worker thread its own Looper; no loop is started on it afterwards.
				Looper.prepare();

				try {

					tmpUsers = new ArrayList<SearchSimpleUser>();
					Dao<User, Long> userDao = dbhelper.getUserDao();
					String contactUserSql;
					GenericRawResults<String[]> rawResults = null;
					// without a department all users are listed, otherwise the department and its subtree
					if (deptId == 0) {
						// group by u.id keeps one row per user even when they sit in several
						// departments, and ordering by pinyin gives the alphabetical order the A-Z
						// jump relies on.
						contactUserSql = "select u.id,u.userName,u.mobilePhone,u.pinyin,d.name,u.telephone," + "u.loginName"
								+ " from t_m_user u join t_m_dept_user du on du.userId=u.id join t_m_department d on d.id=du.deptId group by u.id order by u.pinyin";
					} else {
						contactUserSql = "select u.id,u.userName,u.mobilePhone,u.pinyin,d.name,u.telephone,"
								+ "u.loginName"
								+ " from t_m_user u join t_m_dept_user du on du.userId=u.id join t_m_department d on d.id=du.deptId "
								+ "where d.id=? or d.path like ? group by u.id order by u.pinyin";
					}
					if (deptId == 0)
						rawResults = userDao.queryRaw(contactUserSql);
					else
						rawResults = userDao.queryRaw(contactUserSql, deptId + "", "%/" + deptId + "/%");


					String[] resultColumns = null;
					SearchHelper helper = new SearchHelper(searchResultListener);
					for (String[] rst : rawResults) {

						SearchSimpleUser user = new SearchSimpleUser();
						user.userId = Long.parseLong(rst[0]);
						// The current user is left out only when fromType is nonzero; with
						// fromType 0 they stay in the local list.
						if (!(ContactActivity.fromType != 0 && user.userId == myId)) {
							user.userName = rst[1];
							// When NanWaiTeacher is 1, mobile, telephone and login name are all
							// stored as returned by getMobileHideStyle, so both display and search
							// use those values.
							if (Urls.NanWaiTeacher == 1) {
								user.phoneStr = SeuUtil.getMobileHideStyle(rst[2]);
							} else {
								user.phoneStr = rst[2];
							}
							user.pinyin = rst[3];
							user.deptName = rst[4];
							if (Urls.NanWaiTeacher == 1) {
								user.telephone = SeuUtil.getMobileHideStyle(rst[5]);
							} else {
								user.telephone = rst[5];
							}
							if (Urls.NanWaiTeacher == 1) {
								user.loginName = SeuUtil.getMobileHideStyle(rst[6]);
							} else {
								user.loginName = rst[6];
							}
							// Login names are searched in lower case, and a null login becomes an
							// empty string.
							String lowerLogin = user.loginName == null ? "" : user.loginName.toLowerCase();
							// The extra search columns depend on which phones exist: mobile only
							// gives [mobile, login], telephone only gives [telephone, login], both
							// give [mobile, telephone, login], and neither gives just the
							// lowercased login name.
							if (user.phoneStr != null && user.telephone == null) {
								resultColumns = new String[] { user.phoneStr, lowerLogin };
							} else if (user.phoneStr == null && user.telephone != null) {
								resultColumns = new String[] { user.telephone, lowerLogin };
							} else if (user.phoneStr != null && user.telephone != null) {
								resultColumns = new String[] { user.phoneStr, user.telephone, lowerLogin };
							} else if (user.loginName != null) {
								resultColumns = new String[] { user.loginName.toLowerCase() };
							}
							// Rows enter tmpUsers and the helper in the same order, so helper hit
							// values double as indexes into tmpUsers and later into searchUsers.
							tmpUsers.add(user);
							helper.addRow(user.userName, resultColumns);
						}
					}
					rawResults.close();
					// Assigned only after every row has been added, so handleSearch never runs
					// against a partly built index.
					searchHelper = helper;

					searchUsers.addAll(tmpUsers);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							totalView.setText(searchUsers.size() + "");
						}
					});

					// Sent after the list is filled; the handler on the main thread binds the
					// adapter and applies any searchContent extra.
					handler.sendEmptyMessage(MSG_LOADDATA_OK);

				} catch (SQLException sqlE) {
					// On failure the adapter is not bound here, so the list stays empty unless a
					// remote search binds it.
					handler.sendEmptyMessage(MSG_LOADDATA_FAIL);
					SeuLogUtil.error(sqlE);
				}
			}

		}).start();

	}


	/**
	 * Scans rows in list order, testing the lowercased letter as a prefix of each row's pinyin;
	 * e.g. touching C returns the first row whose pinyin starts with c, or 0 when none does.
	 */
	private int findItemPositionStartWithLetter(String s) {
		s = s.toLowerCase();
		int position = 0;
		for (int i = 0; i < listView.getCount(); i++) {
			if (srAdapter.getFirstLetter(i).startsWith(s)) {
				position = i;
				break;
			}
		}
		return position;
	}


	@Override
	public void onDestroy() {
		textView.removeTextChangedListener(textWatcher);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the shared login flag in the saved state; onRestoreInstanceState writes it back
		// into MainActivity.isLogin.
		outState.putBoolean("isLogin", MainActivity.isLogin);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK)
			return;
		// Returning from the detail screen with RESULT_OK may have changed the general contacts,
		// so they are reloaded and rows redrawn to update the add and added views.
		if (requestCode == 3030) {
			PreferenceUtil pu = PreferenceUtil.getInstance(getApplicationContext());
			idsNames = pu.queryPersistUserString("general_contact");
			srAdapter.notifyDataSetChanged();

		}


	}

	// fills in the initial search text and binds the adapter once local data is loaded
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for both load messages: a searchContent extra is written into the box, which
			// fires afterTextChanged and a search, and the cursor is moved to the end of the text.
			if (getIntent().getStringExtra("searchContent") != null) {
				textView.setText(getIntent().getStringExtra("searchContent"));
				CharSequence charSequence = textView.getText();
				if (charSequence instanceof Spannable) {
					Spannable spanText = (Spannable) charSequence;
					Selection.setSelection(spanText, charSequence.length());
				}
			}
			if (MSG_LOADDATA_OK == msg.what) {
				listView.setAdapter(srAdapter);
				srAdapter.notifyDataSetChanged();

			}

			super.handleMessage(msg);
		}
	};


	/**
	 * Serves either the full searchUsers list or, in search mode, name-hit rows followed by
	 * phone-hit rows, translating every row position into a searchUsers index.
	 */
	public class SearchResultAdapter extends BaseAdapter {

		boolean isClicking = false;

		private Activity ctx;

		public SearchResultAdapter(Activity ctx) {
			mInflater = ctx.getLayoutInflater();
			this.ctx = ctx;
		}

		@Override
		public int getCount() {
			int size = 0 ;
			if (isSearching) {
				size = nameHitsArr.length + phoneHitsArr.length;
			} else {
				size = searchUsers.size();
			}
			
			return size;
		}

		/**
		 * Returns the whole pinyin string for row i, mapped through the hit arrays while
		 * searching; callers test it as a prefix.
		 */
		public String getFirstLetter(int i) {
			int sPosition = 0;
			if (isSearching) {
				if (i < nameHitsArr.length) {
					sPosition = nameHitsArr[i];
				} else {
					sPosition = phoneHitsArr[i - nameHitsArr.length];
				}
				return searchUsers.get(sPosition).pinyin;
			} else {
				return searchUsers.get(i).pinyin;
			}

		}

		/**
		 * While searching it also copies the matched text and highlight positions for that index
		 * onto the shared user object for getView; e.g. with nameHitsArr {4,7} and phoneHitsArr
		 * {2}, row 2 returns searchUsers.get(2).
		 */
		@Override
		public Object getItem(int position) {
			if (isSearching) {
				int keystr;

				if (position < nameHitsArr.length) {
					keystr = nameHitsArr[position];
				} else {
					keystr = phoneHitsArr[position - nameHitsArr.length];
				}
				SearchSimpleUser user = searchUsers.get(keystr);

				user.substr = subStringHash.get(keystr);
				user.matchPos = matchPosHash.get(keystr);

				return user;
			} else
				return searchUsers.get(position);
		}

		/**
		 * The row id is the user id, which onItemClick receives as its id argument and passes on
		 * as the user extra.
		 */
		@Override
		public long getItemId(int position) {
			SearchSimpleUser user = (SearchSimpleUser) getItem(position);
			return user.userId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is built on each call but replaced by the tagged one when a view is
			// recycled; the tag is set at the end so new views carry their holder.
			holder = new ViewHolderUser();
			final SearchSimpleUser su = (SearchSimpleUser) getItem(position);

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_searchresult_contact, parent, false);
				holder.txtUsername = (TextView) convertView.findViewById(R.id.name_searchresult);
				holder.txtUserPhone = (TextView) convertView.findViewById(R.id.mobile_searchresult);
				holder.txtAddFriendView = (SkinCornerTextView) convertView.findViewById(R.id.user_conncat_add_friend_view);
				holder.txtAddedFriendView = (TextView) convertView.findViewById(R.id.user_conncat_added_friend_view);
				holder.txtAddView = (SkinCornerTextView) convertView.findViewById(R.id.txt_user_conncat_search_add);
				holder.txtAddedView = (TextView) convertView.findViewById(R.id.txt_user_conncat_search_added);
				holder.deptNameView = (TextView) convertView.findViewById(R.id.deptname_searchresult);

			} else {

				holder = (ViewHolderUser) convertView.getTag();
			}

			holder.txtUsername.setText(su.userName);

			holder.deptNameView.setText(su.deptName);

			if (isSearching) {
				// highlight the matched characters in red
				String sub = su.substr;
				// Slashes become spaces without changing length, so matchPos offsets still line
				// up; each position colours exactly one character.
				sub = sub.replaceAll("/", " ");
				SpannableStringBuilder foo = new SpannableStringBuilder(sub);
				for (int i = 0; i < su.matchPos.length; i++) {
					int pos = su.matchPos[i];
					foo.setSpan(
							new ForegroundColorSpan(0xffff0000), pos, pos + 1,
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				holder.txtUserPhone.setVisibility(View.VISIBLE);
				holder.txtUserPhone.setText(foo);
			} else {
				// Outside search only the mobile phone is shown, and the phone line is hidden when
				// it is null, empty or blank.
				String phone = "";
				if (su.phoneStr != null) {
					phone = su.phoneStr;
				}
				phone = phone.replaceAll("/", " ");
				if (phone.trim().equals(""))
					holder.txtUserPhone.setVisibility(View.GONE);
				else {
					holder.txtUserPhone.setVisibility(View.VISIBLE);
					holder.txtUserPhone.setText(phone);
				}
			}

			// Attached on every bind even when the button is hidden; isClicking blocks another
			// request until the current one succeeds or fails.
			holder.txtAddFriendView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isClicking == true) {
						return;
					}
					isClicking = true;
					checkFriendById(su.userId, su.userName);

				}
			});

			// With fromType 0 only the add-friend views apply, shown only for remote results other
			// than the current user; otherwise only the general-contact add and added views apply.
			if (ContactActivity.fromType == 0) {
				holder.txtAddView.setVisibility(View.GONE);
				holder.txtAddedView.setVisibility(View.GONE);

				if (remoteSearchTag) {
					if (su.userId == myId) {
						holder.txtAddFriendView.setVisibility(View.GONE);
						holder.txtAddedFriendView.setVisibility(View.GONE);
					} else {
						holder.txtAddFriendView.setVisibility(View.VISIBLE);
						holder.txtAddedFriendView.setVisibility(View.GONE);
					}
				} else {
					holder.txtAddFriendView.setVisibility(View.GONE);
					holder.txtAddedFriendView.setVisibility(View.GONE);
				}

			} else {
				holder.txtAddFriendView.setVisibility(View.GONE);
				holder.txtAddedFriendView.setVisibility(View.GONE);

				if (su.userId == myId) {
					holder.txtAddedView.setVisibility(View.GONE);
					holder.txtAddView.setVisibility(View.GONE);
				} else if (idsNames == null || idsNames.length() == 0) {
					holder.txtAddView.setVisibility(View.VISIBLE);
					holder.txtAddView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ContactItem contactItem = new ContactItem();
							contactItem.setId(su.userId);
							contactItem.setName(su.userName);
							addGeneralContactToNet(contactItem);
						}
					});

					holder.txtAddedView.setVisibility(View.GONE);
				} else {
					// check whether the user is already among the general contacts
					boolean isAdded = false;
					try {
						JSONArray names = new JSONArray(idsNames);
						for (int i = 0; i < names.length(); i++) {
							JSONObject nameObj = names.getJSONObject(i);
							// Ids are read as text, trimmed and parsed, so numeric and string ids
							// in the saved JSON both match.
							if (Long.parseLong(nameObj.get("id").toString().trim()) == su.userId) {
								isAdded = true;
								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}

					if (isAdded == true) {
						holder.txtAddView.setVisibility(View.GONE);
						holder.txtAddedView.setVisibility(View.VISIBLE);
					} else {
						holder.txtAddView.setVisibility(View.VISIBLE);
						holder.txtAddView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ContactItem contactItem = new ContactItem();
								contactItem.setId(su.userId);
								contactItem.setName(su.userName);
								addGeneralContactToNet(contactItem);
							}
						});

						holder.txtAddedView.setVisibility(View.GONE);
					}
				}
			}

			// Checked last, so either global flag hides every action view regardless of the
			// choices above.
			if (Urls.IndexBarType == 0 || Urls.RemoveAddFriend == 1) {
				holder.txtAddView.setVisibility(View.GONE);
				holder.txtAddedView.setVisibility(View.GONE);
				holder.txtAddFriendView.setVisibility(View.GONE);
				holder.txtAddedFriendView.setVisibility(View.GONE);
			}

			convertView.setTag(holder);
			return convertView;
		}

		/**
		 * Asks the server about the relation to userId. Result 1 returns a friend record, which is
		 * stored locally and then either offers to continue adding (group -10) or shows a toast;
		 * result 0 is only logged; any other result opens the add-friend confirmation screen.
		 */
		private void checkFriendById(final long userId, final String userName) {
			RequestParams params = new RequestParams();
			params.put("userId", userId);
			params.setNeedLogin(true);
			SeuHttpClient.getClient().post(Urls.Check_Friend_By_Id_URL, params, new SudyJsonHttpResponseHandler() {

				@Override
				public void onFailure(int errorCode, Header[] headers, Throwable error, JSONObject errorResponse) {
					super.onFailure(errorCode, headers, error, errorResponse);
					isClicking = false;
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					isClicking = false;

					if (response != null) {
						try {
							String result = response.getString("result");
							if (result.equals("1")) {
								JSONObject data = response.getJSONObject("data");
								Friend friend = new Friend();
								friend.setId(Long.parseLong(data.get("id").toString()));
								friend.setUserId(Long.parseLong(data.get("userId").toString()));
								friend.setLoginName(data.getString("loginName"));
								friend.setIconUrl(data.getString("iconUrl"));
								// hasPhoto counts as true only for the string 1.
								friend.setHasPhoto((data.getString("hasPhoto") == null) ? false : data.getString("hasPhoto").equals(
										"1") ? true : false);
								friend.setSex(data.getString("sex"));
								friend.setMobilePhone(data.getString("mobilePhone"));
								friend.setTelephone(data.getString("telePhone"));
								friend.setEmail(data.getString("email"));
								friend.setPinyin(data.getString("pinyin"));
								String noteName = data.getString("noteName");
								if (noteName != null && !noteName.equals("")) {
									friend.setRemark(noteName);
								} else {
									friend.setRemark("");
								}
								friend.setUserName(data.getString("userName"));
								friend.setGroupId(Long.parseLong(data.get("groupId").toString()));
								friend.setField4(data.has("Field4") ? data.getString("Field4") : "");
								friend.setActivated((data.has("isActivated") && data.getString("isActivated").equals("1")) ? true
										: false);

								friend.setOwnerId(SeuMobileUtil.getCurrentUserId());
								// The database write runs in an AsyncTask, apart from the dialog
								// and toast shown below.
								new MyInsertArticleDBTask().execute(friend);

								// group -10 marks a blacklisted user
								if (friend.getGroupId() == -10) {

									// The dialog is posted through the adapter's activity so it is
									// built on the UI thread.
									ctx.runOnUiThread(new Runnable() {

										@Override
										public void run() {

											AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {

												@Override
												public void onConfirm() {
													Intent chatIntent = new Intent(activity, MsgFriendsAddConfirmActivity.class);
													chatIntent.putExtra("userId", userId);
													chatIntent.putExtra("userName", userName);
													chatIntent.putExtra("from", "SearchContactActivity");
													startActivity(chatIntent);
												}

											}, new String[] { "该人员已经在你的黑名单中，是否继续添加好友？" });

										}
									});

								} else {
									toast("你们已经是好友");
								}

							} else if (result.equals("0")) {
								SeuLogUtil.error(TAG, "请求失败");
							} else {

								Intent chatIntent = new Intent(ctx, MsgFriendsAddConfirmActivity.class);
								chatIntent.putExtra("userId", userId);
								chatIntent.putExtra("userName", userName);
								chatIntent.putExtra("from", "SearchContactActivity");
								chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								ctx.startActivity(chatIntent);

							}

						} catch (JSONException e) {
							SeuLogUtil.error(e);
						}

					}
					super.onSuccess(statusCode, headers, response);
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}

			});
		}

		/**
		 * Runs createOrUpdate inside callBatchTasks on friendDao, which doInBackground must assign
		 * before calling this.
		 */
		private void insertFriendDB(final Friend friend) throws Exception {
			friendDao.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					friendDao.createOrUpdate(friend);
					return null;
				}
			});

		}

		/**
		 * Shares the outer dbHelper field, so the adapter and activity use one helper.
		 */
		private DBHelper getHelper() {
			if (dbHelper == null) {
				dbHelper = DBHelper.getInstance(ctx);
			}
			return dbHelper;
		}

		/**
		 * Deletes the owner's existing row for the same friend user, then inserts the new record;
		 * errors are logged and the friend is still returned to onPostExecute.
		 */
		class MyInsertArticleDBTask extends AsyncTask<Object, Integer, Friend> {

			@Override
			protected Friend doInBackground(Object... param) {
				Friend friend = (Friend) param[0];
				try {
					friendDao = getHelper().getFriendDao();
					friendDao.executeRaw(" delete from t_m_friend where userId=? and ownerId=? ",
							friend.getUserId() + "", friend.getOwnerId() + "");
					insertFriendDB(friend);
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				return friend;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Friend friend) {
				super.onPostExecute(friend);
			}
		}

		private LayoutInflater mInflater;

	}

	public class ViewHolderUser {
		public TextView txtUsername;
		public TextView txtUserPhone;
		public SkinCornerTextView txtAddView;
		public TextView txtAddedView;
		public TextView deptNameView;
		public SkinCornerTextView txtAddFriendView;
		public TextView txtAddedFriendView;
	}

	/**
	 * Posted on the handler after the A-Z touch delay and hides the letter overlay; each new touch
	 * removes the pending run before posting again.
	 */
	private class OverlayThread implements Runnable {

		@Override
		public void run() {

			azLabel.setVisibility(View.GONE);
		}

	}

	/**
	 * Clearing the text goes through afterTextChanged, which hides this button and leaves search
	 * mode.
	 */
	private View.OnClickListener clearListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			textView.setText("");
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Each edit cancels a running remote search, restores the local users if remote results
		// were showing, shows the A-Z bar again and reruns the local search.
		@Override
		public void afterTextChanged(Editable s) {
			if (s.toString().length() > 0) {
				clearsell.setVisibility(View.VISIBLE);
			} else {
				clearsell.setVisibility(View.GONE);
			}

			if (reqHanlder != null) {
				SeuHttpClient.getClient().cancel(reqHanlder);
				isSearchingOnNet = false;

			}
			// restore the local list after a remote search
			if (isLocal == false) {
				// Refills from the tmpUsers field, the users kept from the last local load.
				searchUsers.clear();
				searchUsers.addAll(tmpUsers);
				srAdapter.notifyDataSetChanged();
			}
			isLocal = true;
			remoteSearchTag = false;
			azView.setVisibility(View.VISIBLE);
			handleSearch(s.toString());
		}
	};

	/**
	 * Refuses to start while a remote search runs and needs non-blank text; the flag is set before
	 * the text check and undone when the text is empty.
	 */
	private View.OnClickListener remoteSearchListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isSearchingOnNet) {
				toast(getResources().getString(R.string.tip_contact_http_searching));
				return;
			}

			isSearchingOnNet = true;
			String tmpName = textView.getText().toString().trim();
			if (tmpName.equals("")) {
				toast(getResources().getString(R.string.tip_contact_search_tip));
				isSearchingOnNet = false;
			} else {
				remoteSearchTag = true;
				// The A-Z bar is hidden because remote results are not sorted by pinyin.
				azView.setVisibility(View.INVISIBLE);
				remoteSearch(tmpName);
			}
		}
	};

	@Override
	public void onBackPressed() {

		// Sets RESULT_OK for the caller and finishes before the default back handling runs.
		exitActivity();
		super.onBackPressed();

	}

	private void exitActivity() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Posts act=add with the user id; on result 1 the returned list replaces both the saved
	 * general contacts and idsNames, and rows are redrawn so that user shows as added; other
	 * results toast and log the reason.
	 */
	private void addGeneralContactToNet(final ContactItem ci) {
		String url = Urls.FavoriteContacts_URL;
		RequestParams params = new RequestParams();
		params.put("act", "add");
		params.put("userId", ci.getId());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int errorCode, Header[] headers, Throwable error, JSONObject errorResponse) {

				super.onFailure(errorCode, headers, error, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				String msg = "";
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONArray items = response.getJSONArray("data");
							PreferenceUtil pu = PreferenceUtil.getInstance(SearchContactActivity.this);
							pu.savePersistUser("general_contact", items.toString());
							msg = "添加成功";
							idsNames = items.toString();
							srAdapter.notifyDataSetChanged();
						} else {
							msg = response.getString("reason");
							SeuLogUtil.error(TAG, msg);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
					toast(msg);
				}
				super.onSuccess(statusCode, headers, response);
			}

		});
	}

	/**
	 * Looks up the current user's local friend row for userId; returns true only when one exists
	 * and its group is not -10, and a query error is logged and counts as false.
	 */
	private boolean checkFriend(long userId) {
		Friend rstFriend = null;
		try {
			friendDao = getHelper().getFriendDao();
			rstFriend = friendDao.queryBuilder().where().eq("userId", userId).and().eq("ownerId", myId).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		if (rstFriend != null && rstFriend.getGroupId() != -10) {
			return true;
		} else {
			return false;
		}

	}

}
