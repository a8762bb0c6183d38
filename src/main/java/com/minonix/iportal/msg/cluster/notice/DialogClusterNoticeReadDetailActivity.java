/*
 * Shows which members of a group have read a notice and which have not, and lets an authorised
 * user send a reminder to those who have not. onCreate reads noticeId and boxId from the launching
 * intent, binds each grid to an adapter over one of the two user lists, then posts a status query.
 * The success handler refills both lists in place, loads head data for every listed user into the
 * shared map, sets the counts and the reminder button, and only then notifies the adapters.
 * getView reads both the lists and the map at draw time. The reminder button posts a second
 * request for the same notice.
 */
package com.minonix.iportal.msg.cluster.notice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.xlistview.SimpleScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class DialogClusterNoticeReadDetailActivity extends SudyActivity {
	private TextView unreadView;//未读
	private TextView readView; //已读
	private SimpleScrollGridView unreadGridView;
	private SimpleScrollGridView readGridView;
	private MsgNoticeReadAdapter unreadAdapter;
	private MsgNoticeReadAdapter readAdapter;
	
	private String noticeId;
	private String boxId;
	private TextView warnView; //催一下
	/**
	 * Keyed by numeric user id; filled from the batch head lookup in onSuccess and read by
	 * getView. putAll adds to it, so entries from earlier responses stay.
	 */
	private Map<Long,ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	/**
	 * These list instances are handed to the adapters, which keep the reference; the handler
	 * clears and refills them in place, so reassigning either field would leave its grid on the
	 * old list.
	 */
	private List<UserInfo> unreadData = new ArrayList<>();//未读消息
	private List<UserInfo> readData = new ArrayList<>();//已读
	
	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_msg_group_notice_read_detail);
	}
	
	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleName("消息接收情况");
		setTitleBack(true, 0);setToolBarColor(R.color.primaryColor);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		noticeId = intent.getStringExtra("noticeId");
		boxId = intent.getStringExtra("boxId");
		
		unreadView = (TextView)findViewById(R.id.msg_notice_unread_tip);
		warnView = (TextView)findViewById(R.id.msg_notice_warn);
		unreadGridView = (SimpleScrollGridView)findViewById(R.id.msg_notice_unread_gridview);
		readView = (TextView)findViewById(R.id.msg_notice_read_tip);
		readGridView = (SimpleScrollGridView)findViewById(R.id.msg_notice_read_gridview);
		
		// The last argument only picks the name colour: unread names use red_tip, read names use
		// dialog_text_bg.
		unreadAdapter = new MsgNoticeReadAdapter(unreadData,getApplicationContext(),false);
		readAdapter = new MsgNoticeReadAdapter(readData,getApplicationContext(),true);
		unreadGridView.setAdapter(unreadAdapter);
		readGridView.setAdapter(readAdapter);
		initData();
		// Stays hidden until a query response shows unread users and the current user passes the
		// manager check.
		warnView.setVisibility(View.INVISIBLE);
	}

	private void initData(){
		httpQueryUsers();
	}
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
	public void onResume() {
		// Image loading is paused in onPause and resumed here, so no heads load while the screen
		// is in the background.
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}
	
	private void httpQueryUsers(){
		RequestParams params = new RequestParams();
		params.put("boxId", boxId);
		params.put("noticeId", noticeId);
		params.put("readersCount", -1);
		params.put("unReadersCount", -1);
		SeuHttpClient.getClient().post(Urls.GROUP_QUERY_NOTICE_READER_STATUS_URL,params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int i, Header[] headers, JSONObject response) {
				// Cleared before the response is checked, so a null body or a result other than
				// "1" leaves both lists empty; the adapters are only notified on the success path.
				readData.clear();
				unreadData.clear();
				if(response != null){
					try {
						// A result of "1" means success; otherwise the server's reason is logged.
						// A missing key throws JSONException, which is caught and logged below.
						if(response.getString("result").equals("1")){
							JSONObject data = (JSONObject)response.getJSONObject("data");
							int readersCount = data.getInt("readersCount");
							int unReadersCount = data.getInt("unReadersCount");
							JSONArray readers = data.getJSONArray("readers");
							JSONArray unreaders = data.getJSONArray("unreaders");
							for(int j = 0; j < readers.length(); j++){
								JSONObject mObj = (JSONObject)readers.getJSONObject(j);
								UserInfo fi = ReflectUtil.fromJsonString(mObj.toString(), UserInfo.class);
								readData.add(fi);
							}
							for(int k = 0; k < unreaders.length(); k++){
								JSONObject mObj = (JSONObject)unreaders.getJSONObject(k);
								UserInfo fi = ReflectUtil.fromJsonString(mObj.toString(), UserInfo.class);
								unreadData.add(fi);
							}
							
							// Readers fill the front of the array and unreaders follow, so with 2
							// readers and 3 unreaders the array has length 5, readers at 0–1 and
							// unreaders at 2–4.
							String[] arr = new String[readData.size()+unreadData.size()];
							for(int t = 0; t < readData.size(); t++){
								arr[t] = readData.get(t).getUserId();
							}
							for(int s = 0; s < unreadData.size(); s++){
								arr[readData.size()+s] = unreadData.get(s).getUserId();
							}
							
				
							// One lookup covers every id in both lists; getView later parses each
							// userId with Long.parseLong, so ids must be numeric strings or
							// drawing throws NumberFormatException.
							Map<Long, ShowHeadResult> maps = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(arr);
							map.putAll(maps);

							// The titles show the server's count fields, not the sizes of the
							// parsed lists.
							unreadView.setText("未读  (" + unReadersCount + ")");
							readView.setText("已读  (" + readersCount + ")");
							
							//判断是不是管理员 或者群主，不是就不显示
							if(unReadersCount == 0 || !ClusterUtil.checkClusterManagerOrMaster(getApplicationContext(), boxId)){
								warnView.setVisibility(View.INVISIBLE);
							}else{
								warnView.setVisibility(View.VISIBLE);
								warnView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										//催一下
										httpWarnUsers();
									}
								});
							}
							
							// Called after the map is filled, so the redraw can find head data for
							// the new users.
							unreadAdapter.notifyDataSetChanged();
							readAdapter.notifyDataSetChanged();
							
						}else{
							SeuLogUtil.error(TAG,response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(i, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * 催一下
	 */
	private void httpWarnUsers(){
		// Only boxId and noticeId are sent; a result of "1" gives a toast, otherwise the reason is
		// logged.
		RequestParams params = new RequestParams();
		params.put("boxId", boxId);
		params.put("noticeId", noticeId);
		SeuHttpClient.getClient().post(Urls.GROUP_WARN_UNREADERS_URL,params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int i, Header[] headers, JSONObject response) {
				if(response != null){
					try {
						if(response.getString("result").equals("1")){
							toast("提醒成功");
						}else{
							SeuLogUtil.error(TAG,response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(i, headers, response);
			}
			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	
	
	@SuppressLint("InflateParams")
	/**
	 * 适配器
	 */
	class MsgNoticeReadAdapter extends BaseAdapter{
		private List<UserInfo> users = new ArrayList<>();
		private Context mCtx;
		private LayoutInflater inflater;
		private boolean read ;
		
		public MsgNoticeReadAdapter(List<UserInfo> users, Context mCtx,boolean read){
			// Keeps the caller's list reference, not a copy, so changes the activity makes show
			// after notifyDataSetChanged.
			this.users = users;
			this.mCtx = mCtx;
			this.read = read;
			inflater = LayoutInflater.from(mCtx);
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
			// The id is the position itself.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final UserInfo fi = users.get(position);
			ViewHolder holder = null;
			// A new cell gets a fresh holder; a recycled cell brings back the holder stored in its
			// tag, which is set on every call below.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_msg_notice_read_user, null);
				holder.iconView = (ImageView)convertView.findViewById(R.id.item_msg_notice_read_user_icon);
				holder.nameView = (TextView)convertView.findViewById(R.id.item_msg_notice_read_user_name);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}

			// map.get yields null for an id the batch lookup did not return, and that null is
			// passed on to showListHead as is.
			ShowHeadUtil.getInstance(getApplicationContext()).showListHead(map.get(Long.parseLong(fi.getUserId())), holder.iconView, Long.parseLong(fi.getUserId()));
			if(read){
				holder.nameView.setTextColor(mCtx.getResources().getColor(R.color.dialog_text_bg));
			}else{
				holder.nameView.setTextColor(mCtx.getResources().getColor(R.color.red_tip));
			}
			
			holder.nameView.setText(fi.getUserName());
			convertView.setTag(holder);
			return convertView;
		}
		
		class ViewHolder{
			ImageView iconView;
			TextView nameView;
		}
		
		
	}
	
}
