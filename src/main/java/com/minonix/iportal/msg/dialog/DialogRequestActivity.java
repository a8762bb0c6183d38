/*
 * Lists the friend-verification messages between the logged-in user and one chatter, newest first,
 * and opens the matching accept, deal or state screen for each. Loading runs in a loop.
 * MyReadChatTask reads one page older than lastMsgTime from the local database. When the network
 * is up and no network fetch has run for this load, it calls getMsgDataFromNet instead of showing
 * the rows. That method parses the server page into Chat objects, and MyInsertChatDBTask replaces
 * the matching local rows and then runs MyReadChatTask again. This second read shows the rows,
 * because useNetMethod is now true. The fields messageId, lastMsgTime and useNetMethod are the
 * paging state shared by these steps, and bus events add new chats to the top while the screen is
 * resumed.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.ReceiveChatMsgEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.friend.AcceptFriendRequestActivity;
import com.minonix.iportal.msg.friend.DealFriendRequestActivity;
import com.minonix.iportal.msg.friend.FriendRequestStateActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.CircleImageView;
import com.minonix.iportal.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 看到别人加你为好友，然后你同意或者不同意的页面。
 */
@SuppressLint({ "UseSparseArrays", "InflateParams" })
public class DialogRequestActivity extends SudyActivity implements XListView.IXListViewListener{
	
	// Filled in lazily by getHelper, which the background tasks call.
	private DBHelper dbHelper;
	// The adapter holds this same list, so clear, addAll and add in this activity show on screen
	// after notifyDataSetChanged.
	private List<Chat> friendChats = new ArrayList<Chat>();
	private XListView listView;
	private FriendRequestAdapter adapter;
	// Both background tasks set this before use, and insertChatDB relies on MyInsertChatDBTask
	// having set it.
	private Dao<Chat, String> chatDao;
	// The chatter address from the "targetId" intent extra, matched against chatterId in the
	// query, in bus events and in the delete.
	private String targetId="";
	// An empty value makes getMsgDataFromNet return without sending a request.
	private String userId="";
	// Local paging cursor: only rows strictly older than this are read. It is reset to now on
	// resume and moved to the oldest loaded row after each page.
	private long lastMsgTime=System.currentTimeMillis();
	// True once the network fetch has started for the current load. Without it, the read, fetch,
	// insert and read steps would repeat forever.
	private boolean useNetMethod=false;
	// The id of the oldest loaded message, sent to the server as its cursor. An empty value marks
	// the first page and makes the list clear before refilling.
	private String messageId="";
	// Head display results keyed by the numeric user id taken from the address path. onPostExecute
	// fills it and getView reads it.
	private Map<Long,ShowHeadResult> map=new HashMap<Long,ShowHeadResult>();
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};
	
	// This is called from background threads; the helper is fetched once and then cached.
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}
	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_dialog_request);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleName("新朋友");
		setTitleBack(true, 0);
		this.setToolBarColor(R.color.primaryColor);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		
        // getStringExtra gives null when the extra is absent.
        targetId=getIntent().getStringExtra("targetId");
        
        User loginUser = SeuMobileUtil.getCurrentUser();
        // With no logged-in user the screen closes, and the return skips the list setup that needs
        // userId.
        if(loginUser == null){
        	finish();
        	return;
        }
		userId=new Address("u", loginUser.getId()+"").toString();
		
		
		listView=(XListView) this.findViewById(R.id.dialog_request_listview);
        adapter=new FriendRequestAdapter(friendChats,this.getApplicationContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
        listView.setXListViewListener(this);
        
        // Only load-more paging is used, which is why onRefresh is empty.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(true);
        
	}
	/**
	 * 退出当前Activity
	 */
	public void exitActivity(){
		finish();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Resetting the cursors makes every resume reload from the newest message and clear the
		// old list.
		messageId="";
		lastMsgTime=System.currentTimeMillis();
		useNetMethod=false;
		initData();	
		ImageLoader.getInstance().resume();
		// Registered only while resumed and paired with unregister in onPause, so events never
		// arrive while paused.
		BusProvider.getInstance().register(this);
		
	}
	
	private void initData(){
		new MyReadChatTask().execute();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
	}
	@Subscribe
	public void onReciveChat(ReceiveChatMsgEvent event){
		Chat chat = event.chat;
		if(chat.getMyId().equals(userId)&&chat.getChatterId().equals(targetId)){
			friendChats.add(0,chat);
			adapter.notifyDataSetChanged();
			//将未读消息标记为已读
			MessageSaveUtil.updateCurrentConversation(userId, targetId, getApplicationContext());
		}
		
	}
	
	
	// Holds the activity's list by reference rather than a copy.
	class FriendRequestAdapter extends BaseAdapter {
		private List<Chat> friendChats;
		private LayoutInflater inflater;
		private Context ctx;
		private DisplayImageOptions options;
		

		public FriendRequestAdapter(List<Chat> friendChats, Context ctx) {
			this.friendChats = friendChats;
			this.ctx = ctx;
			inflater = LayoutInflater.from(ctx);
			this.options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.user)
			.showImageOnFail(R.drawable.user)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new SimpleBitmapDisplayer())
			.build();
		}

		public int getCount() {
			return friendChats.size();
		}

		public Object getItem(int position) {
			return friendChats.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Views are recycled through the ViewHolder stored as the tag. The tag is set again at the
		 * end for both new and reused views.
		 */
		public View getView(int position, View contentView, ViewGroup parent) {
			ViewHolder holder = null;
			final Chat chat = friendChats.get(position);
			if (contentView == null) {
				holder = new ViewHolder();
				contentView = inflater.inflate(
						R.layout.item_dialog_request, null);
				holder.headView = (CircleImageView) contentView
						.findViewById(R.id.item_dialog_request_head);
				
				holder.nameView = (TextView) contentView
						.findViewById(R.id.item_dialog_request_name);
				holder.reasonView=(TextView) contentView.findViewById(R.id.item_dialog_request_reason);
				holder.acceptView=(TextView) contentView.findViewById(R.id.item_dialog_request_accept);
				holder.stateyView=(TextView) contentView.findViewById(R.id.item_dialog_request_state_yes);
				holder.statenView=(TextView) contentView.findViewById(R.id.item_dialog_request_state_no);
				
				
				
			} else {
				holder = (ViewHolder) contentView.getTag();
			}
			
			String targetName = chat.getImFromUserName();
			String targetAddress = chat.getImFromUserId();
			// The reason and state are set only for im_friendVerify rows.
			if(chat.getImSysSubtype().equals("im_friendVerify")){
				// A non-empty reason is added in parentheses, for example content "hi" with reason
				// "class" gives "hi(class)".
				holder.reasonView.setText(chat.getContent()+(chat.getImMyReason().equals("")? "" : "("+chat.getImMyReason()+")"));
				 if (chat.getImFriendVerifyCommand().equals("disagree")) {
				 	//命令为拒绝
				 	holder.statenView.setVisibility(View.GONE);
                    holder.stateyView.setVisibility(View.GONE);
                    holder.acceptView.setVisibility(View.GONE);
                    // The empty listeners replace any listener left on a recycled view, so a
                    // hidden accept button from an older row cannot open the accept screen.
                    holder.acceptView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
						}
					});
				 } else if (chat.getImFriendVerifyState().equals("0")) {
                        holder.stateyView.setVisibility(View.GONE);
                        holder.statenView.setVisibility(View.GONE);
                        holder.acceptView.setVisibility(View.VISIBLE);
                        holder.acceptView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(DialogRequestActivity.this,AcceptFriendRequestActivity.class);
								//fromUserId:对方的id，fromUserName:对方的昵称，chatId：对象的id
								intent.putExtra("fromUserId", chat.getImFromUserId());
								intent.putExtra("fromUserName", chat.getImFromUserName());
								intent.putExtra("chatId", chat.getId());
								intent.putExtra("targetCategoryId", chat.getImCategoryId());
								intent.putExtra("targetNoteName", chat.getImNoteName());
								
								DialogRequestActivity.this.startActivity(intent);
							}
						});
					} else if (chat.getImFriendVerifyState().equals("1")) {
					    holder.statenView.setVisibility(View.GONE);
                        holder.stateyView.setVisibility(View.VISIBLE);
                        holder.acceptView.setVisibility(View.GONE);
                        holder.acceptView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
							}
						});
					} else if (chat.getImFriendVerifyState().equals("2")) {
                        holder.statenView.setVisibility(View.VISIBLE);
                        holder.stateyView.setVisibility(View.GONE);
                        holder.acceptView.setVisibility(View.GONE);
                        holder.acceptView.setOnClickListener(new View.OnClickListener() {	
							@Override
							public void onClick(View v) {
								
							}
						});
					}
				
			}
			
			holder.nameView.setText(targetName);
			// A sender address containing ":" is parsed with Address, and its path must be numeric
			// or parseLong throws. Any other address gets a fixed drawable resource as its head.
			if(targetAddress.indexOf(":")!=-1){
				Address address = new Address(targetAddress);
				long targetId = Long.parseLong(address.getPath());
				ShowHeadUtil.getInstance(ctx).showListHead(map.get(targetId), holder.headView, targetId);
			}else{
				ImageUtil.showNetWorkRoundImage("drawable://2130838073", holder.headView,options);
			}
			
			contentView.setTag(holder);
			return contentView;
			
		}
		
		class ViewHolder {
			CircleImageView headView;
			TextView nameView;
			TextView reasonView;
			TextView acceptView;
			TextView stateyView;
			TextView statenView;
		}
		
	}
	
	
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The one is subtracted because the XListView header row takes position 0.
			Chat chat = friendChats.get(position-1);
			if(chat.getImSysSubtype().equals("im_friendVerify")){//如果是加好友的回调事件
				Intent intent = null;
				// The command "apply" opens DealFriendRequestActivity, and any other command opens
				// FriendRequestStateActivity.
				if(chat.getImFriendVerifyCommand().equals("apply")){//如果自己为被添加的人，
					intent=new Intent(DialogRequestActivity.this,DealFriendRequestActivity.class);
				}else{//如果为请求人
					intent = new Intent(DialogRequestActivity.this,FriendRequestStateActivity.class);
				}
				intent.putExtra("fromUserId",chat.getImFromUserId());
				intent.putExtra("fromUserName",chat.getImFromUserName());
				intent.putExtra("myReason",chat.getImMyReason());
				intent.putExtra("chatId", chat.getId());
				intent.putExtra("categoryId",chat.getImCategoryId());
				intent.putExtra("noteName", chat.getImNoteName());
				startActivity(intent);
			
			}

		}
	};
	
	
	
	
	
	// Reads one local page and then either shows it or starts the network fetch.
	class MyReadChatTask extends AsyncTask<Object, Integer, List<Chat>> {

		@Override
		protected List<Chat> doInBackground(Object... params) {
			List<Chat> result = new ArrayList<Chat>();
			try {
				chatDao = getHelper().getChatDao();
				QueryBuilder<Chat, String> qb = chatDao.queryBuilder();
				// The query gets rows newest first, strictly older than lastMsgTime, at most
				// PageSize of them. For example, with a PageSize of 10 and timestamps 1000 down to
				// 910, the next page is read below 910.
				qb.limit(Long.valueOf(SettingManager.PageSize));
				qb.orderBy("timeStamp", false);
				qb.where().lt("timeStamp", lastMsgTime).and().eq("myId", userId).and()
						.eq("chatterId", targetId);
				result = qb.query();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(List<Chat> result) {
			// Rows are shown if the network fetch already ran for this load or if no network is
			// available; otherwise the server is asked first.
			if (useNetMethod
					|| !NetWorkHelper
							.isNetworkAvailable(getApplicationContext())) {
					// An empty messageId means the first page, so a reload on resume replaces the
					// list instead of adding duplicates.
					if(messageId.equals("")){
						/* 清空原来的显示内容 */
						friendChats.clear();
					}
					friendChats.addAll(result);
					
					/* 显示结果 */
					String[] addressSet=new String[friendChats.size()];
					for(int i=0;i<friendChats.size();i++){
						addressSet[i] = new Address(friendChats.get(i).getImFromUserId()).getPath();
					}
					map.putAll(ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(addressSet));
					adapter.notifyDataSetChanged();
					// 将未读消息标记为已读
					MessageSaveUtil.updateCurrentConversation(userId,
							targetId, getApplicationContext());
					// The last row is the oldest because of the descending order, so it sets both
					// the server cursor and the local cursor.
					if(result.size()>0){
						messageId=result.get(result.size()-1).getId();
						lastMsgTime=result.get(result.size()-1).getTimeStamp();
					}
					// A short page means the data has run out, so load-more is turned off. A full
					// page keeps it on.
					if(result.size()<SettingManager.PageSize){
						//消息已经没有，不需要再加载。
						listView.setPullLoadEnable(false);
					}else{
						listView.setPullLoadEnable(true);
					}
			}else{
				//使用网络方法获取
				
				getMsgDataFromNet();
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * 从网络查询数据
	 */
	private void getMsgDataFromNet() {
		// This is set before any early return or request, so every later MyReadChatTask (the
		// failure fallback or the reload after insert) shows local rows.
		useNetMethod = true;
		if (userId.equals(""))
			return;
		RequestParams params = new RequestParams();
		params.put("ownerId", userId);
		params.put("targetId", targetId);
		params.put("count", SettingManager.PageSize);
		// Empty on the first page of a load, otherwise the id of the oldest loaded message.
		params.put("messageId", messageId);
				
		SeuHttpClient.getClient().post(Urls.QUERY_MSG_LIST_URL,
				params, new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						//离线模式
						new MyReadChatTask().execute();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								String result = response.getString("result");
								// Only "1" counts as success. Otherwise the server reason is
								// logged and no reload starts for this load.
								if (result.equals("1")) {

									JSONArray messageArray = response
											.getJSONArray("data");
									List<Chat> chatList = new ArrayList<Chat>();
									
									for (int i = 0; i < messageArray.length(); i++) {
										Chat chat = new Chat();
										JSONObject msgItem = messageArray
												.getJSONObject(i);
										chat.setContent(msgItem.getString("content"));
										chat.setContentType(Integer
												.parseInt(msgItem
														.getString("contentType")));
										// Messages from the server are always stored with delivery
										// status 2.
										chat.setDeliverStatus(2);
										chat.setId(msgItem.getString("messageId"));
										// A missing businessType or the literal text "null"
										// becomes 0.
										chat.setBusinessType(msgItem.has("businessType")&&!msgItem.getString("businessType").equals("null")?Integer.parseInt(msgItem
												.getString("businessType")):0);
										if(msgItem.has("businessTypeName")){
											chat.setBusinessTypeName(msgItem.getString("businessTypeName"));
										}
										if(msgItem.has("messageType")){
											chat.setMessageType(msgItem.getInt("messageType"));
										}else{
											chat.setMessageType(0);
										}
										// Deal is true only when isRecent is present and equals
										// "0".
										if(msgItem.has("isRecent")&&msgItem.getString("isRecent").equals("0")){
											chat.setDeal(true);
										}else{
											chat.setDeal(false);
										}
										
										int inout = Integer.parseInt(msgItem
												.getString("inout"));
										chat.setInOut(inout);
										// When inout is 0 the message is incoming: myId is the
										// recipient and the chatter is the sender. Otherwise the
										// roles swap, so stored rows match the myId and chatterId
										// query keys.
										if (inout == 0) {
											// 发件人
											chat.setMyId(msgItem
													.getString("toUserId"));
											chat.setChatterId(msgItem
													.getString("fromUserId"));
											chat.setChatterName(msgItem
													.getString("fromName"));
										} else {
											// 收件人
											chat.setMyId(msgItem
													.getString("fromUserId"));
											chat.setChatterId(msgItem
													.getString("toUserId"));
											chat.setChatterName(msgItem
													.getString("toUserName"));
										}
										chat.setTimeStamp(Long
												.parseLong(msgItem
														.getString("timeStamp")));
										if(msgItem.has("attributes")){
											chat.setAttributes(msgItem.getString("attributes"));
										}

										chatList.add(chat);

									}
									// 插入数据库
									MyInsertChatDBTask dbTask = new MyInsertChatDBTask();
									// The database write runs off the UI thread, and its task
									// reloads the list when it finishes.
									dbTask.execute(chatList);

								} else {
									String reason = response.getString("reason");
									SeuLogUtil.error(TAG, reason);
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
	 * 往数据库中插入聊天数据
	 * 
	 * @param chatList
	 * @throws Exception
	 */
	private void insertChatDB(final List<Chat> chatList) throws Exception {
		// callBatchTasks runs the delete and all the writes as one ORMLite batch.
		chatDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				// The batch removes the stored rows for this owner and chatter within the time range
				// of the fetched page before writing it. Rows outside that range are kept.
				if (!chatList.isEmpty()) {
					// Min and max start from the first item. For timestamps 500, 300 and 400, the
					// range becomes 300 to 500 inclusive.
					long minTime = chatList.get(0).getTimeStamp();
					long maxTime = minTime;
					for (Chat chat : chatList) {
						minTime = Math.min(minTime, chat.getTimeStamp());
						maxTime = Math.max(maxTime, chat.getTimeStamp());
					}
					chatDao.executeRaw("delete from t_m_chat where myId=? and chatterId=? and timeStamp>=? and timeStamp<=?","" +userId,"" +targetId,"" +minTime,"" +maxTime);
				}
				for (Chat chat : chatList) {
					// The DAO is keyed by the String id, so a message fetched again updates its
					// row instead of adding a new one.
					chatDao.createOrUpdate(chat);
				}
				return null;
			}

		});
	}

	/**
	 * 插入数据库数据异步任务
	 *
	 */
	class MyInsertChatDBTask extends AsyncTask<Object, Integer, List<Chat>> {

		@SuppressWarnings("unchecked")
		@Override
		protected List<Chat> doInBackground(Object... params) {
			// params[0] must be the List<Chat> passed to execute.
			List<Chat> chatList = (List<Chat>) params[0];
			try {
				chatDao = getHelper().getChatDao();
				insertChatDB(chatList);

			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			// The list is returned even if the write failed, so the reload below still runs.
			return chatList;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Chat> result) {
			//刷新界面数据
			new MyReadChatTask().execute();

			super.onPostExecute(result);
		}
	}
	
	@Override
	public void onLoadMore() {
		// Clearing the flag lets each older page also try the network first when it is available,
		// while the cursors carry over from the last page.
		useNetMethod=false;
		initData();      // 获取更多通知
		}
	
	@Override
	public void onRefresh() {
		
	}
	
}
