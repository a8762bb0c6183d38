/*
 * Shows the signed-in user's conversation list, read from the local ORMLite database, and keeps it
 * up to date. Creating or resuming the view asks the server for conversations through
 * ChatOperationUtil. The list is reloaded from the database on resume and whenever an
 * HttpQueryConvsEvent arrives on the Otto bus. MainActivity.From_Type chooses which conversations
 * are queried and which pushed ones are accepted. The list fcons is shared by the adapter, the bus
 * handlers and the delete path, and each change is followed by render(). A conversation is deleted
 * on the server first; the local rows and list entry go only after the server answers result "1".
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.ConversationDeleEvent;
import com.minonix.iportal.event.HttpQueryConvsEvent;
import com.minonix.iportal.event.ReceiveChatMsgEvent;
import com.minonix.iportal.event.RefreshMainActivityEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.MsgListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "UseSparseArrays", "InflateParams" })
public class ConversationFragment extends SudyFragment {

	// Set on each newInstance call, so it refers to the last fragment created.
	private static ConversationFragment msgFragment;
	private SudyActivity mCtx;
	private DBHelper dbHelper;
	private Dao<Conversation, Long> conDao;

	private MsgListView listview;

	private List<Conversation> fcons = new ArrayList<Conversation>();

	// Static, so it is shared by all instances; it is created only for TargetType 901 and is
	// dismissed through cancleDialogProgress().
	private static ProgressDialog progressDialog;

	// When the loading dialog is cancelled, this handle is cancelled if it is not null.
	public static RequestHandle getMsgnHandler;

	// Static cache of head results keyed by Long and shared with the adapter. onPostExecute fills
	// it and onPause empties it.
	public static Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

	private ConversationAdapter convAdapter;
	private GifMovieView emptyView;
	private LinearLayout emptyLayout;
	// Stays 0 until onCreateView finds a logged-in user. Queries and push filters build the owner
	// Address from it.
	private long userId = 0;
	private LinearLayout searchLayout;

	public static ConversationFragment newInstance() {
		msgFragment = new ConversationFragment();
		return msgFragment;
	}

	// Creates the helper lazily from mCtx, so it needs onAttach to have run first.
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}

	private View.OnClickListener seachFriendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent it = new Intent(mCtx,
					MsgConversationSearchActivity.class);
			startActivity(it);
			mCtx.overridePendingTransition(R.anim.push_bottom_in,
					R.anim.hold);
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a SudyActivity, or this cast throws ClassCastException.
		mCtx = (SudyActivity) activity;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

		User user = SeuMobileUtil.getCurrentUser();
		// With no current user, no view is created and login is started. emptyLayout then stays
		// null, which render() checks for.
		if (user == null) {
			toast("非正常登录，请先登录");
			MainActivity.isLogin = false;
			SeuMobileUtil.startLoginActivityForResult(mCtx);
			return null;
		} else {
			userId = user.getId();
			View view = inflater.inflate(R.layout.fragment_msg, null);
			listview = (MsgListView) view.findViewById(R.id.msgListView);
			convAdapter = new ConversationAdapter(mCtx,
					fcons, map);
			listview.setAdapter(convAdapter);
			listview.setOnItemClickListener(onItemClickListener);
			listview.setOnItemLongClickListener(onLongItemClickListener);
			emptyView = (GifMovieView) view.findViewById(R.id.msg_empty_view);
			// Only target type 901 shows a blocking progress dialog; every other type shows a
			// loading animation in the empty view.
			if (Urls.TargetType == 901) {
				progressDialog = CommonProgressDialog
						.createCommonProgressDialog(activity, progressDialog,
								"正在加载...", getMsgnHandler);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (getMsgnHandler != null) {
									getMsgnHandler.cancel(true);
								}
							}
						});
			} else {
				emptyView.setMovieResource(R.drawable.iportal_loading);
			}
			emptyLayout = (LinearLayout) view.findViewById(R.id.msg_empty_layout);
			searchLayout = (LinearLayout) view
					.findViewById(R.id.search_layout);
			// The search bar is hidden for target types 241 and 901, or when Urls.SendMsg is 0.
			// Its click listener is still attached.
			if (Urls.TargetType == 241 || Urls.TargetType == 901
					|| Urls.SendMsg == 0) {
				searchLayout.setVisibility(View.GONE);
			}
			searchLayout.setOnClickListener(seachFriendListener);
			// onResume, which follows, issues a second request of its own.
			getMsgFromNet();
			return view;
		}

	}

	private void initData() {
		// On API 16 and above the read runs on a new cached thread pool instead of the default
		// serial AsyncTask executor.
		if (Build.VERSION.SDK_INT >= 16) {
			new MyReadConversationTask()
					.executeOnExecutor(Executors.newCachedThreadPool());
		} else {
			new MyReadConversationTask().execute();
		}
	}

	@Override
	public void onResume() {
		// The bus and receiver registered here are released in onPause. The two must stay paired:
		// registering twice, or unregistering something not registered, throws
		// IllegalArgumentException.
		getMsgFromNet();
		initData();
		MNotification.clearNotification(mCtx);
		MessageSaveUtil.setCurrentConversation("", "");
		BusProvider.getInstance().register(this);
		IntentFilter intentFilter = new IntentFilter(
				"com.minonix.iportal.service.xmpp.MessageReceiver_receive_new_msg");
		getActivity().registerReceiver(pushReceiver, intentFilter);
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	public void onPause() {
		// Dropping the cached head results means the next onPostExecute rebuilds them.
		map.clear();
		getActivity().unregisterReceiver(pushReceiver);
		BusProvider.getInstance().unregister(this);
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Cancels the requests the shared HTTP client has tied to this activity context.
		SeuHttpClient.getClient().cancelByContext(mCtx);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Resets the mode to 1, so later queries and push filters fall into the all-conversations
		// case.
		MainActivity.From_Type = 1;
		super.onDestroyView();
	}

	@Subscribe
	public void onReciveChat(ReceiveChatMsgEvent event) {
		Conversation conv = event.conv;
		// For mode 2, targets starting with "u:" and the target "b:0" are dropped. For mode 3,
		// targets starting with "b:" are dropped. In both modes, conversations owned by anyone
		// other than the current user are dropped. Other modes accept every pushed conversation.
		if (MainActivity.From_Type == 2) {

			if (conv.getTargetId().startsWith("u:")
					|| conv.getTargetId().equals("b:0")) {
				return;
			} else if (conv.getUserId().equals(
					new Address("u", userId + "").toString())) {

			} else {
				return;
			}
		} else if (MainActivity.From_Type == 3) {

			if (conv.getTargetId().startsWith("b:")) {
				return;
			} else if (conv.getUserId().equals(
					new Address("u", userId + "").toString())) {

			} else {
				return;
			}
		}

		// Finds an existing entry with the same target and owner, removes it, and puts the pushed
		// one first. Example: [A, B, C] with B pushed gives n = 1, so B is removed and the list
		// becomes [B', A, C] with no duplicate.
		boolean un = false;
		int n = 0;
		for (Conversation c : fcons) {
			if (c.getTargetId().equals(conv.getTargetId())
					&& c.getUserId().equals(conv.getUserId())) {
				un = true;
				break;
			}
			n++;
		}
		if (un) {
			fcons.remove(n);
		}
		fcons.add(0, conv);
		render();
	}

	@Subscribe
	public void onReciveChat(HttpQueryConvsEvent event) {
		// Uses the default serial executor, unlike initData().
		new MyReadConversationTask().execute();
	}

	@Subscribe
	public void onReciveChat(ConversationDeleEvent event) {
		// Only type 1 refreshes the view; the list itself is not changed here.
		if (event.type == 1) {
			render();
		}
	}

	// Reads the current user's conversations from the database, newest timeStamp first, and loads
	// them into fcons.
	class MyReadConversationTask extends
			AsyncTask<Object, Integer, List<Conversation>> {

		@Override
		protected List<Conversation> doInBackground(Object... ps) {
			// This local list shadows the field. On any exception it comes back empty, so
			// onPostExecute clears the shown list and displays the empty view.
			List<Conversation> fcons = new ArrayList<Conversation>();
			try {
				conDao = getHelper().getConversationDao();
				QueryBuilder<Conversation, Long> convQb = conDao
						.queryBuilder();
				convQb.orderBy("timeStamp", false);
				//根据不同的态类型来查询对话
				if (MainActivity.From_Type == 2) {
					// Mode 2 keeps targets matching "b:%" except Address("b", "0"). Mode 3 keeps
					// targets matching "u:%". Modes 1 and any others keep every conversation of
					// the current user.
					convQb.where()
							.like("targetId", "b:%")
							.and()
							.ne("targetId",
									new Address("b", "0")
											.toString())
							.and()
							.eq("userId",
									new Address("u", userId
											+ "").toString());
				} else if (MainActivity.From_Type == 1) {
					convQb.where().eq(
							"userId",
							new Address("u", userId + "")
									.toString());
				} else if (MainActivity.From_Type == 3) {
					convQb.where()
							.like("targetId", "u:%")
							.and()
							.eq("userId",
									new Address("u", userId
											+ "").toString());
				} else {
					convQb.where().eq(
							"userId",
							new Address("u", userId + "")
									.toString());
				}

				fcons = convQb.query();
			} catch (Exception e) {
				e.printStackTrace();

				SeuLogUtil.error(e);
			}

			return fcons;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Conversation> result) {
			// Runs on the UI thread. The contents are replaced in place because the adapter holds
			// this same list object.
			fcons.clear();
			for (Conversation conv : result) {
				fcons.add(conv);
			}

			// Each target id is turned into an Address path so the head results can be looked up
			// in one batch. putAll keeps older entries until onPause clears the map.
			String[] paths = new String[fcons.size()];
			for (int i = 0; i < fcons.size(); i++) {
				paths[i] = new Address(fcons.get(i).getTargetId()).getPath();
			}
			map.putAll(ShowHeadUtil.getInstance(mCtx).queryShowHeadResult(
					paths));
			render();
			super.onPostExecute(result);
		}
	}

	// Coalesces new-message broadcasts. After one fetch is posted, further broadcasts are ignored
	// until that runnable has run.
	private boolean isRequesting = false;

	private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (isRequesting == false) {
				isRequesting = true;
				mCtx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ConversationFragment.this.getMsgFromNet();
						isRequesting = false;
					}
				});
			}
		}
	};

	// May be called from any thread, because it posts its work to the UI thread.
	public void render() {
		mCtx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The view was never built, for example when no user was logged in.
				if (emptyLayout == null) {
					return;
				}
				if (fcons == null || fcons.size() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
					emptyView.setMovieResource(R.drawable.no_conv);
					cancleDialogProgress();
				} else {
					emptyLayout.setVisibility(View.GONE);
					cancleDialogProgress();
				}
				// The adapter is notified in both branches, so rows stay in step with fcons.
				convAdapter.notifyDataSetChanged();
			}
		});
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view,
				final int position, long id) {
			// A click at a position with no conversation is ignored.
			if (fcons.size() <= position) {
				return;
			}
			Conversation conv = fcons.get(position);
			// Target "b:1" opens the request dialog, group boxes open the cluster dialog, and all
			// others open the person dialog. All three receive the same three extras.
			if (conv.getTargetId().equals("b:1")) {
				Intent cit = new Intent(mCtx, DialogRequestActivity.class);
				cit.putExtra("userId", conv.getUserId());
				cit.putExtra("targetId", conv.getTargetId());
				cit.putExtra("targetName", conv.getTargetName());
				startActivity(cit);
			} else if (conv.getIsGroupBox() == 1) {
				Intent cit = new Intent(mCtx, DialogClusterActivity.class);
				cit.putExtra("userId", conv.getUserId());
				cit.putExtra("targetId", conv.getTargetId());
				cit.putExtra("targetName", conv.getTargetName());
				startActivity(cit);
			} else {
				Intent cit = new Intent(mCtx, DialogPersonActivity.class);
				cit.putExtra("userId", conv.getUserId());
				cit.putExtra("targetId", conv.getTargetId());
				cit.putExtra("targetName", conv.getTargetName());
				startActivity(cit);
			}
		}
	};

	AdapterView.OnItemLongClickListener onLongItemClickListener = new AdapterView.OnItemLongClickListener() {

		// Kept on the listener, so it carries over between dialogs. It starts at 0, the only item.
		private int chooseItem;

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
			builder.setTitle("操作");
			builder.setSingleChoiceItems(new String[] { "删除聊天" }, 0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// For target type 241 a tap only records the choice and the confirm
							// button deletes. Other types delete as soon as the item is tapped.
							if (Urls.TargetType == 241) {
								chooseItem = which;
							} else {

								if (which == 0) {
									// Bounds are checked again because fcons may have changed
									// while the dialog was open.
									if (fcons != null && fcons.size() > 0) {
										if (fcons.size() > position) {
											Conversation conv = fcons
													.get(position);
											deleteMsgFromNet(conv.getUserId(),
													conv.getTargetId());
										}
									}
								}
								dialog.dismiss();
							}

						}
					});

			// The confirm button exists only for target type 241.
			if (Urls.TargetType == 241) {
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (chooseItem == 0) {
									if (fcons != null && fcons.size() > 0) {
										if (fcons.size() > position) {
											Conversation conv = fcons
													.get(position);
											deleteMsgFromNet(conv.getUserId(),
													conv.getTargetId());
										}
									}
								}
								dialog.dismiss();
							}
						});
			}
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
			return true;
		}
	};

	// 网路删除聊天记录
	private void deleteMsgFromNet(final String _userId, final String _targetId) {
		// Posts ownerId and targetId. Only a result of "1" removes the conversation locally; any
		// other result logs the reason. A failure leaves everything as it was.
		RequestParams params = new RequestParams();
		params.put("ownerId", _userId);
		params.put("targetId", _targetId);
		SeuHttpClient.getClient().post(Urls.DELETE_SESSION_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					};

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								// getString throws JSONException when "result" or "reason" is
								// missing, and that is logged.
								if (response.getString("result").equals("1")) {
									deleteConFromLocal(_userId, _targetId);
								} else {
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					};

					@Override
					public void onFinish() {
						super.onFinish();
					};

				});
	}

	// 本地删除聊天
	private void deleteConFromLocal(String _userId, String _targetId) {
		try {
			// Removes the conversation rows, then their chat messages, then the entry in fcons,
			// and finally re-renders.
			conDao = getHelper().getConversationDao();
			conDao.executeRaw(
					"delete from t_m_conversation where userId=? and targetId=? ",
					_userId, _targetId);
			deleteMsgFromLocal(_userId, _targetId);

			// n holds index + 1, so 0 means no match. Example: a match at index 2 gives n = 3 and
			// removes index 2.
			int n = 0;
			for (int i = 0; i < fcons.size(); i++) {
				Conversation conv = fcons.get(i);
				if (conv.getUserId().equals(_userId)
						&& conv.getTargetId().equals(_targetId)) {
					n = i + 1;
					break;
				}
			}

			if (fcons.size() > 0 && n > 0) {
				fcons.remove(n - 1);
			}
			render();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

	}

	// 删除相对应的消息
	private void deleteMsgFromLocal(String _userId, String _targetId) {
		try {
			Dao<Chat, String> chatDao = getHelper().getChatDao();
			conDao = getHelper().getConversationDao();
			// The target id goes to chatterId and the owner id goes to myId.
			chatDao.executeRaw("delete from t_m_chat where chatterId=? and myId=?",
							_targetId, _userId);

			// After the chat rows are deleted, subscribers are told to refresh the main activity.
			BusProvider.getInstance().post(new RefreshMainActivityEvent());
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}



	// 从网络请求会话列表
	private void getMsgFromNet() {
		// Hands the request to ChatOperationUtil with the user id as text. This class gets no
		// direct callback from it.
		ChatOperationUtil.httpQueryCons(mCtx, "" + userId);
	}

	private void cancleDialogProgress() {
		// The dialog may never have been created, or may already be dismissed.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
