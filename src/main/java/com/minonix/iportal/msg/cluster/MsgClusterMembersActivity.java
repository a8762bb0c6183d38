/*
 * Lists the members of one group chat from the local database, with head images, and in mode 1
 * lets the user pick one member and return it to the caller. The startActivity helper passes the
 * mode and group id as extras, and onCreate reads them, then builds the views and the adapter.
 * Each onResume reloads rows into the datas list and head map that the adapter shares, then
 * refreshes it. The selection lives in the static dataSelect list: the adapter toggles it, the
 * title button returns it, and exitActivity empties it.
 */
package com.minonix.iportal.msg.cluster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群成员列表
 */
public class MsgClusterMembersActivity extends SudyActivity {

	private ListView listView;
	private DBHelper dbHelper;
	private LinearLayout searchLayout;
	private MsgClusterAdapter adapter;

	private List<ClusterMember> datas = new ArrayList<ClusterMember>();			// 群成员列表数据
	/**
	 * Keyed by numeric user id. initData refills this same instance and the adapter reads it per
	 * row, so it must be cleared and refilled in place, never replaced.
	 */
	@SuppressLint("UseSparseArrays") private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();	// 群成员头像用的

	/**
	 * Static, so it outlives a single screen; only exitActivity empties it, which keeps a stale
	 * pick from reaching the next opening.
	 */
	public static ArrayList<ClusterMember> dataSelect = new ArrayList<ClusterMember>();
	private TextView rightText;
	
	private int fromType = 0;					// 0 : 普通群成员列表		1：@选取群成员    	2：禁言选取群成员     界面区分
	private String clusterId;					// 群聊ID 

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_msg_cluster_member);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleName("群成员");
		setTitleBack(true, 0);
		setToolBarColor(R.color.primaryColor);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initIntent();
		initView();
		initEvent();
		
		rightText = (TextView) findViewById(R.id.title_rightTv);
		// Only mode 1 gets a confirm action; modes 0 and 2 show an empty title button with no
		// listener.
		if (fromType == 1) {
			rightText.setText("确定");
			rightText.setOnClickListener(rightListener);
		} else {
			rightText.setText("");
		}
		// The adapter holds the same datas and map instances, so initData's in-place updates
		// appear after notifyDataSetChanged. The adapter must exist before onResume calls
		// initData.
		adapter = new MsgClusterAdapter(MsgClusterMembersActivity.this,
				datas, fromType, clusterId, map);
		listView.setAdapter(adapter);
	}

	private void initEvent() {
		searchLayout.setOnClickListener(seachClusterMemberListener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the search screen (request 5011) closes this screen; every other
		// result is ignored.
		if (resultCode == RESULT_OK) {
			if(requestCode == 5011){
				exitActivity();
			}
		}
	}

	/**
	 * 自定义启动该Activity
	 * @param fromActivity 用户启动该界面的activity
	 * @param fragment 用户启动该界面的fragment，为空时使用fromActivity启动
	 * @param fromType 0：普通查看群成员    1：@  2：禁言 （均需要单选需求，@和禁言需有确定按钮）
	 * @param clusterId 群聊ID
	 */
	public static void startActivity(SudyActivity fromActivity,SudyFragment fragment, int fromType, String clusterId) {
		// Mode 1 uses request 5009 and mode 2 uses 5010, so the caller can tell which pick came
		// back; mode 0 expects no result, and any other mode starts nothing. A non-null fragment
		// receives the result instead of the activity.
		Intent intent = new Intent(fromActivity, MsgClusterMembersActivity.class);
		intent.putExtra("fromType", fromType);	
		intent.putExtra("clusterId", clusterId);
		if(fragment != null){
			if(fromType ==0){
				fragment.startActivity(intent);
			} else if(fromType == 1){
				fragment.startActivityForResult(intent, 5009);
			} else if(fromType == 2){
				fragment.startActivityForResult(intent, 5010);
			}
		}else{
			if(fromType ==0){
				fromActivity.startActivity(intent);
			} else if(fromType == 1){
				fromActivity.startActivityForResult(intent, 5009);
			} else if(fromType == 2){
				fromActivity.startActivityForResult(intent, 5010);
			}
		}
	}
	
	private void initIntent(){
		
		fromType = getIntent().getIntExtra("fromType", 0);
		clusterId = getIntent().getStringExtra("clusterId");
	}
	
	private void initData() {
		try{
			QueryBuilder<ClusterMember, String> qb = getDBHelper().getClusterMemberDao().queryBuilder();
			// The mute picker offers only members whose userLevel is 0.
			if(fromType == 2){					// 2：禁言 : 判断好用户级别
				qb.where().eq("boxId", clusterId).and().eq("userLevel", 0);
			} else {
				qb.where().eq("boxId", clusterId);
			}
			// Sorts userLevel descending, then pinyin ascending. For example, a level 1 member
			// sorts above every level 0 member, and ties are ordered alphabetically.
			qb.orderBy("userLevel", false).orderBy("pinyin", true);
			List<ClusterMember> clusterList = qb.query();
			// An empty query leaves the previous rows and heads on screen, since nothing is
			// cleared.
			if(clusterList.size() > 0){
				datas.clear();
				map.clear();
				datas.addAll(clusterList);
				
				// Collects the ids as strings for one batch head lookup, whose results are merged
				// into the shared map.
				String[] userids = new String[datas.size()];
				for(int i=0;i<datas.size();i++){
					userids[i] = datas.get(i).getUserId()+"";
				}
				map.putAll(ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(userids));

				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.cluster_listview);
		searchLayout = (LinearLayout) findViewById(R.id.search_layout);

		// The search entry is hidden in the @ picker.
		if (fromType == 1) {// 0.群聊中，查看群成员  1.@群成员选取界面
			searchLayout.setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.VISIBLE);
		}
	}

	private View.OnClickListener seachClusterMemberListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MsgClusterMembersActivity.this, MsgClusterMemberSearchActivity.class);
			intent.putExtra("fromType", fromType);
			intent.putExtra("clusterId", clusterId);
			// Request 5011 is the code that onActivityResult watches to close this screen after a
			// successful search.
			startActivityForResult(intent, 5011);
			overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
		}
	};

	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// Returns dataSelect, which the adapter keeps at zero or one member.
			intent.putExtra("dataSelect", dataSelect);
			setResult(RESULT_OK, intent);
			exitActivity();
		}
	};

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Reloads on every resume, so returning from the search screen shows fresh data.
		initData();
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	public void exitActivity() {
		// The shared selection is cleared right after finish so that the next opening starts with
		// nothing picked.
		finish();
		if (dataSelect != null && dataSelect.size() > 0)
			dataSelect.clear();
	}

	private DBHelper getDBHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(getApplicationContext());
		}
		return dbHelper;
	}

	/**
	 * Member rows: head and name. In the @ selection mode (fromType 1) a tap picks the member into
	 * dataSelect, or drops it when tapped again; the picked member is drawn in the primary colour.
	 */
	class MsgClusterAdapter extends BaseAdapter {

		private final Context context;
		private final List<ClusterMember> data;
		private final int fromType;
		private final Map<Long, ShowHeadResult> map;
		private final LayoutInflater inflater;

		MsgClusterAdapter(Context context, List<ClusterMember> data, int fromType, String clusterId,
				Map<Long, ShowHeadResult> map) {
			this.context = context;
			this.data = data;
			this.fromType = fromType;
			this.map = map;
			this.inflater = LayoutInflater.from(context);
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
			// A newly inflated row stores its name's original colours in the tag, so that a reused
			// row drawn in the primary colour can be reset.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_cluster, parent, false);
				TextView name = (TextView) convertView.findViewById(R.id.cluster_name);
				name.setTag(name.getTextColors());
			}
			final ClusterMember member = data.get(position);
			ImageView head = (ImageView) convertView.findViewById(R.id.cluster_img);
			TextView name = (TextView) convertView.findViewById(R.id.cluster_name);
			name.setText(member.getUserName());
			// The user id must be numeric to key the head map; a non-numeric id throws
			// NumberFormatException here.
			long uid = Long.parseLong(member.getUserId());
			ShowHeadUtil.getInstance(context).showListHead(map.get(uid), head, uid);
			// Outside mode 1, rows get no colour change and no click listener.
			if (fromType == 1) {
				if (dataSelect.contains(member)) {
					name.setTextColor(getResources().getColor(R.color.primaryColor));
				} else {
					name.setTextColor((ColorStateList) name.getTag());
				}
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing first keeps at most one pick. For example, with A picked,
						// tapping B gives [B]; tapping B again gives [].
						boolean picked = dataSelect.contains(member);
						dataSelect.clear();
						if (!picked) {
							dataSelect.add(member);
						}
						notifyDataSetChanged();
					}
				});
			}
			return convertView;
		}
	}
}
