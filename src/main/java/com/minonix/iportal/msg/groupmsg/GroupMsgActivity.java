/*
 * Shows the current user's sent group messages as a paged list. Each page is fetched from the
 * server, cached in the local database, and then displayed from that cache. A load starts with
 * ReadGroupMsgTask; while queryOnNet is false, its result is ignored and getDataFromNet posts a
 * request, setting queryOnNet first. A successful response is parsed and handed to
 * InsertGroupMsgTask, which clears the table on a refresh, stores the rows, and starts
 * ReadGroupMsgTask again; this second read shows the page. The flags page, isRefresh and
 * queryOnNet are shared by all these steps, and onResume, onRefresh and onLoadMore each reset them
 * before a load.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SkinCornerButton;
import com.minonix.iportal.xlistview.XListView;
import com.minonix.iportal.xml.Dom;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMsgActivity extends SudyActivity implements XListView.IXListViewListener {
	private ImageView backImg;
	private TextView title;
	private GroupMessageAdapter groupMessageAdapter;
	private SkinCornerButton newConstructionBtn;
	private XListView groupMessageListView;
	/**
	 * Backing list of the shown messages. The adapter holds this same instance, so it must be
	 * changed in place and followed by notifyDataSetChanged.
	 */
	private List<GroupSendMessage> data = new ArrayList<GroupSendMessage>();
	private DBHelper dbHelper;
	private Dao<GroupSendMessage, String> groupMsgDao;
	/**
	 * The current user's id. It filters the cached rows and is sent to the server as opUserId.
	 */
	private long myId = 0;
	private String myName = "";
	/**
	 * 1-based page number. It is sent as the server's page parameter and also gives the local
	 * query offset, and it advances only after a non-empty page is shown.
	 */
	private long page = 1;
	/**
	 * False means the next ReadGroupMsgTask result is discarded and a network fetch starts
	 * instead; true means that result is displayed.
	 */
	private boolean queryOnNet = false;
	/**
	 * True when the current load replaces the list (both the cached table and the shown data);
	 * false when it appends a further page.
	 */
	private boolean isRefresh = true;
	/**
	 * Stops onRefresh from starting a second refresh while one is running. It is cleared when a
	 * load ends, whether it succeeded or not.
	 */
	private boolean isRefreshing = false;
	public static boolean needRefresh = false;
	private GifMovieView emptyView;

	/**
	 * Lazily fetches and caches the shared DBHelper, built from the application context.
	 */
	private DBHelper getDBHelper() {
		if (dbHelper == null)
			dbHelper = DBHelper.getInstance(getApplicationContext());
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_msg);
		
		backImg = (ImageView)findViewById(R.id.title_back);
		title = (TextView)findViewById(R.id.title_name);
		backImg.setOnClickListener(backListener);
		
		if(Urls.TargetType==901){
			title.setText("消息平台");
		}else{
			title.setText("群发");
		}
		
		newConstructionBtn = (SkinCornerButton)findViewById(R.id.btn_new_construction);
		newConstructionBtn.setOnClickListener(newConstructionListener);
		groupMessageListView = (XListView)findViewById(R.id.groupmessage_listView);
		groupMessageAdapter = new GroupMessageAdapter(GroupMsgActivity.this, data);
		groupMessageListView.setAdapter(groupMessageAdapter);
		groupMessageListView.setXListViewListener(this);
		groupMessageListView.setPullLoadEnable(true);
		groupMessageListView.setOnItemClickListener(itemClickListener);
		
		// Without a logged-in user there is nothing to query, so the activity closes before the
		// empty view is set up.
		User user = SeuMobileUtil.getCurrentUser();
		if (user != null) {
			myId = user.getId();
			myName = user.getUserName();
		} else {
			finish();
			return;
		}
		
		
		// The empty view starts with a loading animation; ReadGroupMsgTask swaps it for the
		// no-messages image when a page comes back empty.
		emptyView = SeuUtil.setListGrayEmptyView(getApplicationContext(), groupMessageListView, R.drawable.native_app_state_loading);
	}

	private View.OnClickListener newConstructionListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(GroupMsgActivity.this,
					GroupMsgSelectRolesActivity.class);
			// Request code 3012 tags this launch. When the user comes back, onResume reloads the
			// list anyway.
			startActivityForResult(intent, 3012);
		}
	};
	private View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			exitActivity();
		}
	};
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// List positions are offset by one: position 0 opens nothing, and position n opens
			// data[n-1]. For example, tapping position 3 passes the id of data[2] as "gid" to the
			// detail screen.
			if (position - 1 < data.size()) {
				Intent intent = new Intent(getApplicationContext(),
						GroupMsgDetailAcitivity.class);
				if (position != 0) {
					int index = position - 1;
					if (index < data.size()) {
						intent.putExtra("gid", data.get(index).getId());
						startActivity(intent);
					}
				}
			}
		}
	};

	private void initData() {
		(new ReadGroupMsgTask()).execute();
	}


	/**
	 * Writes every message in one ORMLite batch. createOrUpdate keys on the message id, so a
	 * message already cached is updated rather than duplicated. groupMsgDao must be set first,
	 * which InsertGroupMsgTask does.
	 */
	private void insertGroupSendMessageDB(final List<GroupSendMessage> groupMsgList) throws Exception {
		groupMsgDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				for (GroupSendMessage Group : groupMsgList) {
					groupMsgDao.createOrUpdate(Group);
				}
				return null;
			}

		});
	}

	class InsertGroupMsgTask extends AsyncTask<Object, Integer, List<GroupSendMessage>> {

		@Override
		protected List<GroupSendMessage> doInBackground(Object... params) {

			// params[0] is the list parsed in getDataFromNet.
			List<GroupSendMessage> groupMsgList = (List<GroupSendMessage>) params[0];
			try {
				groupMsgDao = getDBHelper().getGroupMsgDao();
				// On a refresh the whole table is emptied before inserting, so the cache then
				// holds only the freshly fetched first page. On load-more, rows are only added.
				if (isRefresh) {
					TableUtils.clearTable(getDBHelper()
							.getConnectionSource(), GroupSendMessage.class);
				}
				insertGroupSendMessageDB(groupMsgList);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			// Errors are only logged. The list is still returned and the cache is re-read, so a
			// failed insert shows whatever the table holds.
			return groupMsgList;
		}

		@Override
		protected void onPostExecute(List<GroupSendMessage> result) {
			(new ReadGroupMsgTask()).execute();
			super.onPostExecute(result);
		}

	}

	class ReadGroupMsgTask extends AsyncTask<Object, Integer, List<GroupSendMessage>> {

		@Override
		protected List<GroupSendMessage> doInBackground(Object... params) {
			List<GroupSendMessage> resultList = new ArrayList<GroupSendMessage>();

			try {
				groupMsgDao = getDBHelper().getGroupMsgDao();
				QueryBuilder<GroupSendMessage, String> queryBuilder = groupMsgDao
						.queryBuilder();
				// Newest first, then one page. For example, with a page size of 20, page 3 skips
				// 40 rows and reads the next 20.
				queryBuilder.orderBy("timeStamp", false);
				queryBuilder
						.limit(Long.valueOf(SettingManager.PageSize));
				queryBuilder.offset((page - 1)
						* SettingManager.PageSize);
				// Keeps only messages whose sender is the current user. getDataFromNet stamps each
				// fetched message with myId so that they match.
				queryBuilder.where().eq("fromUserId", myId);
				resultList = queryBuilder.query();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);

			}
			return resultList;
		}

		@Override
		protected void onPostExecute(List<GroupSendMessage> result) {
			// First pass of a load: the cached rows are ignored, and the server is asked for the
			// same page.
			if (!queryOnNet) {
				getDataFromNet();
			} else {
				if (isRefresh) {
					// A refresh replaces the list, so old items are dropped before the new page is
					// added.
					data.clear();
					groupMessageAdapter.notifyDataSetChanged();
				}
				if (result.size() > 0) {
					emptyView.setVisibility(View.GONE);
					data.addAll(result);
					// The page number advances only on a non-empty page, so the next load-more
					// asks for the same page again if this one was empty.
					page++;
				} else {
					emptyView.setMovieResource(R.drawable.no_chat);
				}
				// A short page means nothing follows it, so pull-to-load is switched off until the
				// next refresh or resume turns it back on. For example, 7 rows with a page size of
				// 20 ends paging.
				if (result.size() < SettingManager.PageSize) {
					groupMessageListView.setPullLoadEnable(false);
				}
				groupMessageAdapter.notifyDataSetChanged();
				groupMessageListView.stopLoadMore();
				groupMessageListView.stopRefresh();
				isRefreshing = false;

			}
			super.onPostExecute(result);
		}

	}

	private void getDataFromNet() {
		// Set before the request, so the read that follows the insert displays data instead of
		// calling this method again.
		queryOnNet = true;

		RequestParams params = new RequestParams();
		params.put("act", "list");
		params.put("pageSize", SettingManager.PageSize);
		params.put("page", page);
		params.put("opUserId", myId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GroupSend_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// On failure, the list's refresh and load-more indicators are stopped here.
						stopLoading();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						try {
							if (response != null) {
								String result = response.getString("result");
								// The server marks success with result "1". Any other value comes
								// with a reason, which is only logged.
								if (result.equals("1")) {
									JSONArray groupMsgArray = response
											.getJSONArray("data");

									List<GroupSendMessage> groupMsgList = new ArrayList<GroupSendMessage>();

									for (int i = 0; i < groupMsgArray
											.length(); i++) {
										JSONObject jsonobject = groupMsgArray
												.getJSONObject(i);
										GroupSendMessage groupMsg = new GroupSendMessage();
										groupMsg.setId(jsonobject
												.getString("messageId"));
										// Channels and recipients are kept as their JSON array
										// text.
										groupMsg.setChannels(jsonobject
												.getJSONArray("channels")
												.toString());
										groupMsg.setContent(jsonobject
												.getString("content"));
										groupMsg.setRecipients(jsonobject
												.getJSONArray("recipients")
												.toString());
										// The sender fields come from the current user, not from
										// the response, so the local fromUserId query finds these
										// rows.
										groupMsg.setFromUserId(myId + "");
										groupMsg.setFromUserName(myName);
										groupMsg.setSendAuthor(jsonobject
												.getString("sendAuthor"));
										groupMsg.setTimeStamp(jsonobject
												.getLong("timeStamp"));
										groupMsgList.add(groupMsg);
									}
									(new InsertGroupMsgTask())
											.execute(groupMsgList);
								} else {
									stopLoading();
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							}
						} catch (JSONException e) {
							// A missing or mistyped field in any item drops the whole page; only
							// the loading indicators are stopped.
							stopLoading();
							SeuLogUtil.error(e);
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
	 * 完成后退出当前Activity
	 */
	public void exitActivity() {
		finish();
	}

	/**
	 * Ends the list's pull indicators and allows onRefresh again, without touching the shown data.
	 */
	private void stopLoading() {
		groupMessageListView.stopLoadMore();
		groupMessageListView.stopRefresh();
		isRefreshing = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to this screen reloads page 1 from the server, replacing both the cache and
		// the list.
		page = 1;
		queryOnNet = false;
		isRefresh = true;
		groupMessageListView.setPullLoadEnable(true);
		initData();
		// Empties the static receiver selection held by GroupMsgSelectReceiverActivity each time
		// this screen is shown.
		GroupMsgSelectReceiverActivity.dataOption.clear();
	}

	public void onRefresh() {
		// Ignored while a refresh is running; otherwise it resets paging the same way onResume
		// does.
		if (!isRefreshing) {
			isRefreshing = true;
			page = 1;
			isRefresh = true;
			queryOnNet = false;
			groupMessageListView.setPullLoadEnable(true);
			initData();
		}
	}

	/**
	 * Keeps the current page number, so it fetches the page after the last one shown and appends
	 * it. Unlike onRefresh, it has no guard against a load already running.
	 */
	public void onLoadMore() {
		isRefresh = false;
		queryOnNet = false;
		initData();
	}

	private class GroupMessageAdapter extends BaseAdapter {
		private Context ctx;
		private List<GroupSendMessage> data;
		private LayoutInflater inflater;

		public GroupMessageAdapter(Context ctx,
				List<GroupSendMessage> data) {
			this.ctx = ctx;
			// The adapter keeps a reference to the activity's list, so the activity's changes to
			// data show up here.
			this.data = data;
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder groupMessageHolder;
			final GroupSendMessage item = (GroupSendMessage) getItem(position);
			// Each row is inflated once and its child views are cached in a ViewHolder tag, which
			// recycled rows reuse.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_msg_group_message, null);
				groupMessageHolder = new ViewHolder();
				groupMessageHolder.sendTime = (TextView) convertView
						.findViewById(R.id.send_time);
				groupMessageHolder.sender = (TextView) convertView
						.findViewById(R.id.sender);
				groupMessageHolder.receiver = (TextView) convertView
						.findViewById(R.id.receiver);
				groupMessageHolder.content = (TextView) convertView
						.findViewById(R.id.content);
				groupMessageHolder.stateView = (TextView)convertView.findViewById(R.id.view_group_msg_state);
				groupMessageHolder.sendAgain = (TextView) convertView.findViewById(R.id.send_group_msg_again);
				convertView.setTag(groupMessageHolder);
			} else {
				groupMessageHolder = (ViewHolder) convertView.getTag();
			}
			groupMessageHolder.sendTime.setText(DateUtil.getDateStr2(DateUtil.convertLongToDate(item.getTimeStamp())));

			groupMessageHolder.receiver.setText(item.getNamesFromAddress());
			String content = item.getContent();
			// Content beginning with "<html>" is parsed as markup and shown as its plain text;
			// anything else is treated as URL-encoded.
			if (content.startsWith("<html>")) {
				Dom dom = new Dom();
				// The decoded text is kept local, so the item keeps its original content.
				content = dom.domParser(content).getTextContent();
			} else {
				try {
					// escape stray '%' signs so URLDecoder does not reject them
					if (content.contains("%")&&!content.contains("%25"))
						content = content.replaceAll(
								"%(?![0-9a-fA-F]{2})", "%25");
					// For example, "100%" became "100%25" above and decodes back to "100%". As
					// with any URLDecoder call, a '+' is shown as a space.
					content = URLDecoder.decode(content,
							"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
			groupMessageHolder.content.setText(content);
			// The two names are joined with no separator.
			groupMessageHolder.sender.setText(item.getNameFromAddress()
					+ item.getFromUserName());
			groupMessageHolder.stateView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			groupMessageHolder.stateView.setVisibility(View.GONE);
			// The listener is bound again on every getView, so a recycled row resends its current
			// item. It opens the editor with this message's author, its recipients as raw JSON,
			// and their display names, under request code 3013.
			groupMessageHolder.sendAgain.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ctx, GroupMsgEditContentActivity.class);
					intent.putExtra("fromType", "sendAgain");
					intent.putExtra("sender", item.getSendAuthor());
					intent.putExtra("receivers", item.getRecipients());
					intent.putExtra("receiversName", item.getNamesFromAddress());
					startActivityForResult(intent, 3013);
				}
			});
			return convertView;
		}

		private class ViewHolder {
			TextView sendTime;
			TextView sender;
			TextView receiver;
			TextView content;
			TextView stateView;
			TextView sendAgain;
		}

	}

	@Override
	    protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// MainActivity.isLogin is static, so it is saved here and put back in
			// onRestoreInstanceState, letting it survive the process being recreated.
			outState.putBoolean("isLogin", MainActivity.isLogin);
		}

		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
		}
}
