/*
 * Lists the current user's groups and opens a group chat on tap, or, when a chat is passed in as
 * refChat, forwards it after a confirmation. A background task first reads the user's cached rows
 * from t_m_cluster. Back on the UI thread, it keeps them when offline or when the last fetch time
 * passes DateUtil.isInTwentyMinutes, and otherwise posts to the group list service. A successful
 * reply stamps clusters_time, replaces the shown list and rewrites the local group and member
 * tables. Each group keeps its msgToggle and msgTop settings from its previous row. The adapter
 * and both loading paths share the datas list.
 */
package com.minonix.iportal.msg.cluster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.cluster.Cluster;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.CircleImageView;
import com.minonix.iportal.view.GifMovieView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * @Description 信息中心的群组界面
 */
public class MsgClusterActivity extends SudyActivity {

	private ListView listView;
	/**
	 * Shared with the adapter; the cache path and the network path both replace its contents in
	 * place and then notify.
	 */
	private List<Cluster> datas = new ArrayList<Cluster>();
	private MsgClusterAdapter adapter;
	/**
	 * Current user's id, read once in onCreate and sent as ownerId.
	 */
	private long userId;
	
	private DBHelper dbHelper;
	private Chat refChat;
	private GifMovieView emptyView;

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_msg_cluster); 
	}
	
	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleName("我的群组");
		setTitleBack(true, 0);
		setToolBarColor(R.color.primaryColor);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userId = SeuMobileUtil.getCurrentUserId();
		initView();
		adapter = new MsgClusterAdapter(this, datas);
		listView.setAdapter(adapter);
		
		initData();
		
		Intent it = getIntent();
		// refChat is optional; when present, tapping a group asks to forward it instead of just
		// opening the chat.
		if(it.getExtras() != null && it.getExtras().get("refChat") != null){
			refChat = (Chat)it.getExtras().get("refChat");
		}
		// 分享
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Nothing opens without a logged-in user, because the intent needs that user's id.
				if(SeuMobileUtil.getCurrentUser()==null){
					return;
				}
				final Cluster cluster = datas.get(position);
				if(refChat !=null ){
					// The strings handed to AlertDialogUtil.confirm; the first one names the
					// target group.
					final String[] str = new String[]{"发送到  "+cluster.getGroupName() ,"","发送"};
					AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
						@Override
						public void onConfirm() {
							Intent intent = new Intent(MsgClusterActivity.this, DialogClusterActivity.class);
							//将此群的ID  目标名称传入
							intent.putExtra("userId",  "u:"+SeuMobileUtil.getCurrentUser().getId());
							intent.putExtra("targetId", "b:"+cluster.getBoxId());
							intent.putExtra("targetName", cluster.getGroupName());
							// The forwarded chat goes along with the same extras that a plain open
							// uses.
							intent.putExtra("refChat", refChat);
							MsgClusterActivity.this.startActivity(intent);
						}
					} , str);
				}else{
					//用户自发的消息
					Intent intent = new Intent(MsgClusterActivity.this, DialogClusterActivity.class);
					//将此群的ID  目标名称传入
					intent.putExtra("userId",  "u:"+SeuMobileUtil.getCurrentUser().getId());
					intent.putExtra("targetId", "b:"+cluster.getBoxId());
					intent.putExtra("targetName", cluster.getGroupName());
					MsgClusterActivity.this.startActivity(intent);
				}
			}
		});
		
		//listView为空时候的提示
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView, R.drawable.iportal_loading);
	}

	private void initData(){
		
		new ReadClusterTask().execute();

	}

	private void initView() {
		listView = (ListView) findViewById(R.id.cluster_listview);
	}

	@Override
	protected void onPause() {
		// 该功能是暂停加载图片，用户快速的上下滑动
		ImageLoader.getInstance().pause();
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		ImageLoader.getInstance().resume();
		
		super.onResume();
	}
	
	
	/**
	 * Linear scan that returns the first entry with the same boxId, or null; boxId must not be
	 * null, since equals is called on it.
	 */
	private Cluster findCluster(List<Cluster> list, String boxId) {
		for (Cluster c : list) {
			if (boxId.equals(c.getBoxId())) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Created lazily from the application context and reused by the read task and the network
	 * callback.
	 */
	private DBHelper getDBHelper() {
		if (this.dbHelper == null){
			this.dbHelper = DBHelper.getInstance(getApplicationContext());
		}
		return this.dbHelper;
	}

	/**
	 * Posts ownerId to the group list service. On failure the no-data image appears only if
	 * nothing is on screen, so cached rows stay visible.
	 */
	private void getDataFromNet(){
		RequestParams params = new RequestParams();
		params.put("ownerId", userId);
		SeuHttpClient.getClient().post(Urls.GROUP_QUERY_LIST_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable e, JSONObject response) {
						super.onFailure(statusCode, headers, e, response);
						if(datas.size() == 0) {
							emptyView.setMovieResource(R.drawable.no_data);
						}
					}
					
					/**
					 * 将返回的群组json转成群组对象
					 */
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						// The fetch time is stamped before the reply is checked. Any successful
						// HTTP reply, even one whose result is not "1", therefore starts a new
						// cache window for ReadClusterTask.
						PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser("clusters_time" , System.currentTimeMillis());
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONArray array = response.getJSONArray("data");
									List<Cluster> groupList = new ArrayList<Cluster>();
									List<ClusterMember> memberList = new ArrayList<ClusterMember>();
									for (int i = 0; i < array.length(); i++) {
										JSONObject object = array.getJSONObject(i);
										Cluster cluster = new Cluster();
										cluster.setBoxId(object.getString("boxId"));
										cluster.setGroupName(object.getString("groupName"));
										// type and createrId go through toString, so both a JSON
										// number and a JSON string are accepted; type must still
										// parse as an int.
										cluster.setType(Integer.parseInt(object.get("type").toString()));
										cluster.setCreateTime(object.getString("createTime"));
										cluster.setCreaterId(object.get("createrId").toString());
										cluster.setCreaterName(object.getString("createrName"));
										cluster.setUserId(""+SeuMobileUtil.getCurrentUserId());
										groupList.add(cluster);
										// 群成员随群组一起返回，存入t_m_cluster_member
										JSONArray memberArray = object.optJSONArray("members");
										// members is optional: optJSONArray gives null when it is
										// missing or not an array, and the group is then stored
										// without members.
										for (int j = 0; memberArray != null && j < memberArray.length(); j++) {
											JSONObject m = memberArray.getJSONObject(j);
											ClusterMember member = new ClusterMember();
											// The member key joins group and user. For example,
											// boxId g7 and userId 15 give g7:15, so one user can
											// belong to several groups without key clashes.
											member.setId(cluster.getBoxId() + ":" + m.get("userId"));
											member.setBoxId(cluster.getBoxId());
											member.setBoxName(cluster.getGroupName());
											member.setUserId(m.get("userId").toString());
											member.setUserName(m.getString("userName"));
											member.setPinyin(m.optString("pinyin"));
											member.setUserLevel(m.optInt("userLevel"));
											memberList.add(member);
										}
									}
									// Parsing finishes before datas is touched, so a JSONException
									// partway through the array leaves the shown list unchanged.
									datas.clear();
									datas.addAll(groupList);
									if(datas.size() == 0) {
										emptyView.setMovieResource(R.drawable.no_data);
									}
									adapter.notifyDataSetChanged();
									//下载回来删数据库
									List<Cluster> oldClusters = new ArrayList<Cluster>();
									try {
										// The stored rows, with those the login saves for no user,
										// are read first so their toggles can be kept, then only the
										// current user's rows are cleared.
										oldClusters = getDBHelper().getClusterDao().queryForAll();
										getDBHelper().getClusterDao().executeRaw("delete from t_m_cluster where userId = ?", ""+SeuMobileUtil.getCurrentUserId());
										// The member table is cleared for every user and refilled
										// from this reply alone; the member search screen queries
										// this table.
										getDBHelper().getClusterMemberDao().executeRaw("delete from t_m_cluster_member");
										for (ClusterMember member : memberList) {
											getDBHelper().getClusterMemberDao().createOrUpdate(member);
										}
									} catch (SQLException e) {
										// If reading the old rows failed, oldClusters is still
										// empty and the loop below stores the groups without
										// carrying their settings over.
										e.printStackTrace();
									}
									// Each group is written on its own, so a failing row is logged
									// and the rest are still stored. Rows of this user that the
									// reply no longer lists were already removed by the delete
									// above.
									for(Cluster ref :groupList){
										try{
											//根据ID获取群组对象
											Cluster oldCluster = findCluster(oldClusters, ref.getBoxId());
											//本地已有此记录时保留免打扰和置顶设置
											if(oldCluster != null){
												ref.setMsgToggle(oldCluster.getMsgToggle());
												ref.setMsgTop(oldCluster.getMsgTop());
											}
											//创建或更新
											getDBHelper().getClusterDao().createOrUpdate(ref);
										}catch (SQLException e) {
											e.printStackTrace();
											SeuLogUtil.error(e);
										}
									}
								} else {
									SeuLogUtil.error(TAG, response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						// Covers a null reply or a result other than "1", where datas was not
						// refilled.
						if(datas.size() == 0) {
							emptyView.setMovieResource(R.drawable.no_data);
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
	 * Shows each group's name and round icon by boxId, falling back to the user drawable while
	 * loading or on failure.
	 */
	class MsgClusterAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<Cluster> data;
		private DisplayImageOptions options;

		public MsgClusterAdapter(Context context, List<Cluster> data) {
			this.data = data;
			inflater = LayoutInflater.from(context);
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.user)
					.showImageOnFail(R.drawable.user).cacheInMemory(true)
					.cacheOnDisk(true)
					.displayer(new SimpleBitmapDisplayer())
					.build();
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

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup par) {
			Cluster cluster = (Cluster) getItem(position);
			ViewHolder holdView;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_cluster, null);
				holdView = new ViewHolder();
				holdView.headImg = (CircleImageView) convertView.findViewById(R.id.cluster_img);
				holdView.name = (TextView) convertView.findViewById(R.id.cluster_name);
				convertView.setTag(holdView);
			} else {
				holdView = (ViewHolder) convertView.getTag();
			}
			
			holdView.name.setText(cluster.getGroupName());
			ImageUtil.showNetWorkRoundImage(Urls.GET_MESSAGE_BOX_URL+"?type=icon&boxId="+cluster.getBoxId(), holdView.headImg, options);

			return convertView;
		}
		
		private class ViewHolder {
			CircleImageView headImg;
			TextView name;
		}
	}
	
	
	/**
	 * 采取异步方式读入群聊
	 */
	class ReadClusterTask extends AsyncTask<Object, Integer, List<Cluster>> {

		@Override
		protected List<Cluster> doInBackground(Object... params) {
			List<Cluster> readClusters = new  ArrayList<Cluster>();
			try {
				Dao<Cluster, String> clusterDao = getDBHelper().getClusterDao();
				QueryBuilder<Cluster, String> queryBuilder = clusterDao.queryBuilder();
				queryBuilder.where().eq("userId", ""+SeuMobileUtil.getCurrentUserId());
				readClusters = queryBuilder.query();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return readClusters;
		}

		@Override
		protected void onPostExecute(List<Cluster> result) {
			
			long time = PreferenceUtil.getInstance(getApplicationContext()).queryCacheUserLong("clusters_time");
			// The cache is used when offline or when isInTwentyMinutes accepts the last fetch
			// time. Otherwise the server is asked even when cached rows exist, and those rows are
			// not shown while the request runs.
			if(!NetWorkHelper.isNetworkAvailable(getApplicationContext()) || DateUtil.isInTwentyMinutes(time)) {
				if(result.size() > 0) {
					datas.clear();
					datas.addAll(result);
					adapter.notifyDataSetChanged();
				} else { 
					//不从服务器重取 并且 没有缓存
					emptyView.setMovieResource(R.drawable.no_data);
				}
			} else {
				getDataFromNet();
			}
			super.onPostExecute(result);
		}
	
	} 
		
}
