/*
 * Searches the locally stored groups for members whose name or pinyin contains the typed text, and
 * lists each matching group with its member count and one matching member. Every text change in
 * the search box runs initData. initData clears the list it shares with the adapter and refills it
 * through two raw SQL queries, and the watcher then calls notifyDataSetChanged. Tapping a result
 * opens DialogClusterActivity for that group. The clear button empties the box, which reruns the
 * search with empty text. Text passed in as searchContent prefills the box and so starts a search
 * at once.
 */
package com.minonix.iportal.msg.cluster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 群成员搜索
 *
 */
@SuppressLint("UseSparseArrays") public class MsgCluster2MemberSearchActivity extends SudyActivity{
	
	/**
	 * Result rows shown by the adapter. The adapter keeps this same list, so initData fills it in
	 * place and the watcher then calls notifyDataSetChanged.
	 */
	private List<ClusterMember> list = new ArrayList<ClusterMember>();
	
	private ListView listView;
	private MsgCluster2MemberSearch adapter;
	private EditText searchEditText;
	private DBHelper dbHelper;
	/**
	 * Used only as a handle for queryRaw; the SQL it runs reads the cluster tables, not the friend
	 * table.
	 */
	private Dao<Friend, Long> friendDao;
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	private Chat refChat;
	private ImageView cancelSearchImageView;
	private TextView emptyView;
	//清除搜索框
	private LinearLayout clearsell ;

	/**
	 * Fetched lazily once and reused by every search.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//不需要titleBar
		this.isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_msg_cluster2member_search);
        SeuUtil.hideActionBar(this);
        searchEditText = (EditText)findViewById(R.id.search_editText);
        listView = (ListView)findViewById(R.id.friend_search_listview);
        adapter = new MsgCluster2MemberSearch(this, list);
        listView.setAdapter(adapter);
        LinearLayout activityLinearLayout = (LinearLayout)findViewById(R.id.activity_msg_cluser_member_search);
        cancelSearchImageView = (ImageView)findViewById(R.id.cancel_search_img);
        cancelSearchImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        // Runs on each edit, including the setText calls from the prefill and the clear button, so
        // the clear button and the results always follow the current text.
        searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Uses the untrimmed length, so a box holding only spaces still shows the clear
				// button while the trimmed search below treats it as empty.
				if (s.toString().length() > 0) {
					clearsell.setVisibility(View.VISIBLE);
				}else{
					clearsell.setVisibility(View.GONE);
				}
				
				initData(searchEditText.getText().toString().trim());
				adapter.notifyDataSetChanged();
			}
		});
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
        	public void onItemClick(AdapterView<?> parent, View view, int position,
        			long id) {
        		//找到一个讨论组的时候，跳入页面
        			Intent intent = new Intent(MsgCluster2MemberSearchActivity.this, DialogClusterActivity.class);
        			// The current user and the group are passed with u: and b: prefixes. The
        			// position indexes list directly because the adapter shows that list
        			// unchanged.
        			intent.putExtra("userId", "u:"+ SeuMobileUtil.getCurrentUserId());
        			intent.putExtra("targetId", "b:"+list.get(position).getBoxId());
        			intent.putExtra("targetName", list.get(position).getBoxName());
        			startActivity(intent);
  			
        	}
        });
        
        emptyView = (TextView)findViewById(R.id.empty_friend_search);
        emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
        
        
        // Assigned before the searchContent prefill below, because that setText fires the watcher,
        // which touches both clearsell and emptyView.
        clearsell = (LinearLayout)findViewById(R.id.clear_sc);
        clearsell.setOnClickListener(clearListener );
        // 设置x可见度
        clearsell.setVisibility(View.GONE);
        SeuUtil.setListEmptyView(getApplicationContext(), listView, R.drawable.no_person);
    
        refChat = (Chat)this.getIntent().getExtras().get("refChat");
        
		if(this.getIntent().getStringExtra("searchContent") != null){
			searchEditText.setText(this.getIntent().getStringExtra("searchContent"));
			// EditText text is normally an Editable, which is Spannable, so the cursor lands after
			// the last prefilled character.
			CharSequence charSequence = searchEditText.getText();
			if (charSequence instanceof Spannable) {
				Spannable spanText = (Spannable) charSequence;
				Selection.setSelection(spanText, charSequence.length());
			}
		}
		
		
	}
	
	/**
	 * Empty text (after trim) shows only the empty view. When nothing matches, only the empty view
	 * is made visible; the list keeps its visibility but has no rows after the clear.
	 */
	private void initData(String name){
		list.clear();
		if(name.equals("")){
			listView.setVisibility(View.GONE); 
			emptyView.setVisibility(View.VISIBLE);
    	} else {
        	List<ClusterMember> rstList1 = initFriendData1(name);
				
				if (rstList1 != null &&  rstList1.size() > 0) {
					list.addAll(rstList1);
					listView.setVisibility(View.VISIBLE); 
					emptyView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.VISIBLE);
				}
        }
	}
	
	
	/**
	 * Returns one ClusterMember per group that has a matching member, carrying boxId, group name,
	 * one matching member name and the group's total member count. On a SQLException it returns
	 * whatever it had gathered, possibly nothing.
	 */
	private List<ClusterMember> initFriendData1(String name) {
		List<ClusterMember> rstList = new  ArrayList<ClusterMember>();
		try {
			dbHelper =getHelper();
			friendDao = dbHelper.getFriendDao();
			if(!name.equals("")){
				//根据姓名 获得相应结果
				String sql = "SELECT c.boxId,c.groupName,cm.userName"
						 + " FROM t_m_cluster c , t_m_cluster_member cm"
						 + " WHERE c.boxId=cm.boxId "
						 + " AND (cm.userName LIKE ? OR cm.pinyin LIKE ?) "
				 		 + " GROUP BY c.boxId ";
				// The text is wrapped in % on both sides and bound twice, once for userName and
				// once for pinyin; a % or _ typed by the user also acts as a LIKE wildcard.
				GenericRawResults<String[]>  resultSets = friendDao.queryRaw(sql, "%"+name+"%","%"+name+"%");
				
				// GROUP BY boxId yields one row per group, and userName comes from one of that
				// group's matching rows.
				for (String[] result  : resultSets) {
					ClusterMember cluster = new ClusterMember();
					cluster.setBoxId(result[0]);
					cluster.setBoxName(result[1]);
					cluster.setUserName(result[2]);
					rstList.add(cluster);
				}
				//统计包含该姓名成员的群的成员个数
				String sql2 = "SELECT c.boxId,COUNT(c.boxId)"
						 + " FROM t_m_cluster c , t_m_cluster_member cm"
						 + " WHERE c.boxId=cm.boxId "
						 + " AND c.boxId IN"
						 + "(SELECT c.boxId "
						 + " FROM t_m_cluster c , t_m_cluster_member cm"
						 + " WHERE c.boxId=cm.boxId "
						 + " AND (cm.userName LIKE ? OR cm.pinyin LIKE ?) )"
						 + " GROUP BY c.boxId";
				GenericRawResults<String[]>  resultSets2 = friendDao.queryRaw(sql2, "%"+name+"%","%"+name+"%");
				Iterator<String[]> resultIterator = resultSets2.iterator();
				// each count row is matched to its group by boxId
				while (resultIterator.hasNext()) {
					String[] result = resultIterator.next();
					for(ClusterMember cRef : rstList){
						if(cRef.getBoxId().equals(result[0])){
						// COUNT arrives as a string in the raw results and is parsed here; a group
						// with no count row keeps whatever count ClusterMember starts with.
						cRef.setCount(Integer.parseInt(result[1]));
						}
					}
				}
			}
		
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return rstList;
	}
	 @Override
		protected void onResume() {
			super.onResume();
			// Resumes the shared ImageLoader paused in onPause so the result icons load again.
			ImageLoader.getInstance().resume();
		}
		@Override
		protected void onPause() {
			super.onPause();
			ImageLoader.getInstance().pause();
		}
		
	
	private View.OnClickListener clearListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Setting empty text fires the watcher, which hides this button and empties the
			// results.
			searchEditText.setText("");	
		}
	};
	

	
	@SuppressLint("InflateParams") 
	public class MsgCluster2MemberSearch extends BaseAdapter {
		private DisplayImageOptions options;
	 	private LayoutInflater inflater;
		private List<ClusterMember> data;
		
		public MsgCluster2MemberSearch(Context context, List<ClusterMember> data) {
			this.data = data;
			inflater = LayoutInflater.from(context);
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.nologon_my)
			.showImageOnFail(R.drawable.nologon_my)
			.cacheInMemory(true)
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClusterMember cl = (ClusterMember) getItem(position);
			ViewHolder holdView;
			// A row and its holder are inflated only when no recycled view is offered; a recycled
			// view brings its holder in its tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_cluster_search, null);
				holdView = new ViewHolder();
			
				holdView.clusterImg = (ImageView) convertView.findViewById(R.id.cluster_img);
				holdView.groupName = (TextView) convertView.findViewById(R.id.group_name);	
				holdView.memberName = (TextView)convertView.findViewById(R.id.member_name);
			} else {
				holdView = (ViewHolder) convertView.getTag();
			}
			
			// A group named Team with 3 members reads Team(3).
			holdView.groupName.setText(cl.getBoxName()+"("+cl.getCount()+")");
			holdView.memberName.setText("包含："+cl.getUserName());
			// The icon is requested by boxId from the message box URL with type=icon.
			ImageUtil.showNetWorkRoundImage(Urls.GET_MESSAGE_BOX_URL+"?type=icon&boxId="+cl.getBoxId(), holdView.clusterImg, options);
			// The tag is set on every call, which also stores the holder of a newly inflated row.
			convertView.setTag(holdView);
			return convertView;
		}
		private class ViewHolder {
			ImageView clusterImg;
			TextView groupName;
			TextView memberName;
		}
	}
	
	
	
}
