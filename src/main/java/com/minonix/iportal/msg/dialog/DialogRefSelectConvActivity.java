/*
 * Lets the user pick where to send the chat passed in as "refChat". In onCreate it reads the
 * extras, wires up the friends, clusters and search entries, and starts a background task that
 * loads the current user's conversations newest first. The task's result refills the list the
 * adapter shares and merges avatar lookups into the static map. Confirming a row opens a group or
 * person dialog screen with refChat and isNative. Every other entry point forwards refChat too,
 * and leaving with back deletes refChat from the chat table.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.msg.cluster.MsgClusterActivity;
import com.minonix.iportal.msg.friend.SelectFriendFromGroupActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.xlistview.SimpleScrollListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

@SuppressLint("UseSparseArrays")
public class DialogRefSelectConvActivity extends SudyActivity {
	private SimpleScrollListView convListView;
	private Dao<Conversation, Long> conDao;
	private DialogRefSelectConvAdapter msgMainAdapter;
	private List<Conversation> fcons = new ArrayList<Conversation>();
	/**
	 * Static, so it outlives this screen and is shared by every instance; onPostExecute only
	 * merges into it with putAll and nothing here clears it, so entries pile up across visits.
	 */
	public static Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	private DBHelper dbHelper; 
	private String userId;
	private int isNative;
	private LinearLayout friendsLayout;
	private LinearLayout clustersLayout;
	private LinearLayout searchLayout;
	
	/**
	 * The chat being sent on, passed to every next screen and deleted from the database in
	 * exitActivity.
	 */
	private Chat refChat;
	/**
	 * Lazily caches the DBHelper singleton; the background task calls this off the UI thread.
	 */
	private DBHelper getHelper() {
		if(dbHelper == null){
			dbHelper = DBHelper.getInstance(this) ;
		}
		return dbHelper;
	}
	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_select_conv_ref_msg);
	}
	
	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleName("发送到");
		setTitleBack(true, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		//取得对象
		refChat = (Chat)intent.getExtras().get("refChat");
		isNative=intent.getExtras().getInt("isNative");
		
		searchLayout = (LinearLayout) findViewById(R.id.search_layout);
		searchLayout.setOnClickListener(seachFriendListener);
		
		convListView = (SimpleScrollListView) findViewById(R.id.ref_msg_select_conv_listview);
		friendsLayout = (LinearLayout) findViewById(R.id.ref_msg_select_my_friends_layout) ;
		clustersLayout=(LinearLayout)findViewById(R.id.ref_msg_select_my_clusters_layout);
		String value = PreferenceUtil.getInstance(this).queryPersistSysString(
				"clusterIsOpen");
		// Only the exact string "1" shows the clusters entry; null or any other value hides it.
		if (value!=null && value.equals("1")) {
			clustersLayout.setVisibility(View.VISIBLE);
		}else{
			clustersLayout.setVisibility(View.GONE);
		}
		
		// The adapter keeps this same fcons list, so the task refills it in place and then calls
		// notifyDataSetChanged instead of building a new adapter.
		msgMainAdapter = new DialogRefSelectConvAdapter(this, fcons, map);
		convListView.setAdapter(msgMainAdapter);
		convListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// 点击消息的哪一条？跳到哪个聊天窗口
				final Conversation con = fcons.get(position);
				AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {

					@Override
					public void onConfirm() {
						// A conversation with isGroupBox 1 opens the group dialog and any other
						// value opens the person dialog; both get the same five extras.
						if(con.getIsGroupBox()==1){
							Intent convActivity = new Intent(DialogRefSelectConvActivity.this, DialogClusterActivity.class);
							convActivity.putExtra("userId", con.getUserId());
							convActivity.putExtra("targetId", con.getTargetId());
							convActivity.putExtra("targetName", con.getTargetName());
							convActivity.putExtra("refChat", refChat);
							convActivity.putExtra("isNative", isNative);
							startActivity(convActivity);
						}else{
							Intent convActivity = new Intent(DialogRefSelectConvActivity.this, DialogPersonActivity.class);
							convActivity.putExtra("userId", con.getUserId());
							convActivity.putExtra("targetId", con.getTargetId());
							convActivity.putExtra("targetName", con.getTargetName());
							convActivity.putExtra("refChat", refChat);
							convActivity.putExtra("isNative", isNative);
							startActivity(convActivity);
						}
					}
				}, new String[] {"发送到  " + con.getTargetName(),"","发送"});
			}
		});
		
		// Must be set before initData, because the task builds its "u:" + userId filter from this
		// field.
		userId = "" + SeuMobileUtil.getCurrentUserId();
		
		initData();
		
		
		
		friendsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts a network refresh of the friend list before the friend picker opens.
				FriendUtil.initFriendFomeNet(getApplicationContext());
				Intent convActivity = new Intent(DialogRefSelectConvActivity.this, SelectFriendFromGroupActivity.class);
				convActivity.putExtra("refChat", refChat);
				startActivity(convActivity);
			}
		});
		
		clustersLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent convActivity = new Intent(DialogRefSelectConvActivity.this, MsgClusterActivity.class);
				convActivity.putExtra("refChat", refChat);
				startActivity(convActivity);
			}
		});
	}
	
	View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};
	
	//跳转到搜索好友界面
	private View.OnClickListener seachFriendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Hidden while the search screen is on top; onResume shows it again on return.
			searchLayout.setVisibility(View.GONE);
			Intent intent = new Intent(DialogRefSelectConvActivity.this,
					DialogRefSearchActivity.class);
			intent.putExtra("refChat", refChat);
			startActivity(intent);
			overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
		}
	};
	
	@Override
	public void onBackPressed() {
		// exitActivity already calls finish; super.onBackPressed then runs the default back
		// handling on the finishing activity.
		exitActivity();
		super.onBackPressed();
	}
	
	private void exitActivity() {
		try {
			// Removes the referenced chat row; if it throws SQLException, the error is logged and
			// finish still runs.
			DBHelper.getInstance(this).getChatDao().delete(refChat);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		finish();
	}
	
	private void initData() {
		// From API 16 the task runs on a newly made cached thread pool instead of the default
		// AsyncTask executor; older versions fall back to plain execute.
		if(Build.VERSION.SDK_INT>=16){
			new MyReadConversationTask().executeOnExecutor(Executors
					.newCachedThreadPool());
		}else{
			new MyReadConversationTask().execute();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // Resumes the image loading that onPause paused while the screen was hidden.
        ImageLoader.getInstance().resume();
        
        searchLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        ImageLoader.getInstance().pause();
	}
	
	class MyReadConversationTask extends AsyncTask<Object, Integer, List<Conversation>>{
		@Override
		protected List<Conversation> doInBackground(Object... params) {
			// Starts empty so that a failed query returns an empty list and onPostExecute shows no
			// rows rather than crashing.
			List<Conversation> contlist = new ArrayList<Conversation>();
			try {
				conDao = getHelper().getConversationDao();
				QueryBuilder<Conversation, Long> queryBuilder = conDao.queryBuilder();
				// Descending timeStamp puts the newest conversations first.
				queryBuilder.orderBy("timeStamp",false);
				// Combines the current user's "u:"-prefixed id, user targets whose targetId starts
				// with "u:", and the isGroupBox flag in a single where chain.
				queryBuilder.where().eq("userId", "u:"+ userId).and().like("targetId", "u:%").or().eq("isGroupBox","1").and().eq("userId", "u:"+ userId);
				contlist = queryBuilder.query();
			} catch(Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return contlist;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(List<Conversation> result) {
			// 加载默认会话
			fcons.clear();
			for (Conversation con : result) {
				fcons.add(con);
			}

			// Each target id is parsed as an Address, and its path is collected in list order for
			// one batch avatar lookup.
			String[] idStrs = new String[fcons.size()];
			for (int index = 0; index < fcons.size(); index++) {
				Address address = new Address(fcons.get(index).getTargetId());
				String idStr = address.getPath();
				idStrs[index] = idStr;
			}

			// Merges the lookup results into the static map, so earlier entries stay and matching
			// keys are replaced.
			map.putAll(ShowHeadUtil.getInstance(
					DialogRefSelectConvActivity.this).queryShowHeadResult(idStrs));
			
			msgMainAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}
}
