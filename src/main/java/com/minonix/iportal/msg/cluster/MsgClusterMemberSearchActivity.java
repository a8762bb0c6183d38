/*
 * Runs one local ClusterMember query for each edit of the search box and shows the matches in a
 * list. search refills the shared list and head map, then switches between the list and the empty
 * view. The inner adapter reads those same collections, so they must be refilled before
 * notifyDataSetChanged. A tap hands the member to the user card screen and closes this one.
 */
package com.minonix.iportal.msg.cluster;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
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

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群成员搜索: members of one group ("clusterId") whose name or pinyin contains the typed text.
 * "fromType" 2 (mute) lists only ordinary members (userLevel 0), as the member list does. A tap
 * opens the member's card and answers RESULT_OK, which closes the member list too.
 */
public class MsgClusterMemberSearchActivity extends SudyActivity {

	private EditText searchEditText;
	private ListView listView;
	private TextView emptyView;
	private LinearLayout clearsell;
	private MemberAdapter adapter;
	/**
	 * Shared with MemberAdapter and the click listener; positions index straight into it.
	 */
	private List<ClusterMember> list = new ArrayList<ClusterMember>();
	/**
	 * Head results for the listed members, keyed by numeric user id; refilled together with the
	 * list.
	 */
	@SuppressLint("UseSparseArrays") private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	private int fromType;
	private String clusterId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_cluster2member_search);
		fromType = getIntent().getIntExtra("fromType", 0);
		clusterId = getIntent().getStringExtra("clusterId");

		searchEditText = (EditText) findViewById(R.id.search_editText);
		listView = (ListView) findViewById(R.id.friend_search_listview);
		emptyView = (TextView) findViewById(R.id.empty_friend_search);
		clearsell = (LinearLayout) findViewById(R.id.clear_sc);
		// Hidden until the box has text; afterTextChanged keeps it in step.
		clearsell.setVisibility(View.GONE);
		adapter = new MemberAdapter();
		listView.setAdapter(adapter);

		((ImageView) findViewById(R.id.cancel_search_img)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		clearsell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEditText.setText("");
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The button follows the raw length but the search uses trimmed text, so typing
				// only spaces shows the button and an empty result.
				clearsell.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				search(s.toString().trim());
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ClusterMember member = list.get(position);
				Intent intent = new Intent(MsgClusterMemberSearchActivity.this, ContactUserDetailActivity.class);
				intent.putExtra("fromType", "user");
				intent.putExtra("userName", member.getUserName());
				// Member ids are stored as strings; a non-numeric one throws here.
				intent.putExtra("user", Long.parseLong(member.getUserId()));
				startActivity(intent);
				// RESULT_OK tells the caller that a member was opened.
				setResult(RESULT_OK);
				finish();
			}
		});
		// Starts with an empty query, which shows the empty view and no rows.
		search("");
	}

	/**
	 * An empty text shows nothing; the search runs on the stored members of the group.
	 */
	private void search(String name) {
		// Both are cleared first, so a failed or empty search leaves no stale rows or heads.
		list.clear();
		map.clear();
		if (name.length() > 0) {
			try {
				QueryBuilder<ClusterMember, String> qb = DBHelper.getInstance(this).getClusterMemberDao().queryBuilder();
				Where<ClusterMember, String> where = qb.where();
				// fromType 2 adds userLevel 0 to the group filter; both forms match the text
				// anywhere in userName or pinyin, so "zh" finds pinyin "zhangsan". A typed % or _
				// acts as a LIKE wildcard.
				if (fromType == 2) {
					where.and(where.eq("boxId", clusterId), where.eq("userLevel", 0),
							where.or(where.like("userName", "%" + name + "%"), where.like("pinyin", "%" + name + "%")));
				} else {
					where.and(where.eq("boxId", clusterId),
							where.or(where.like("userName", "%" + name + "%"), where.like("pinyin", "%" + name + "%")));
				}
				// Higher userLevel first, then pinyin from A to Z within each level.
				qb.orderBy("userLevel", false).orderBy("pinyin", true);
				list.addAll(qb.query());
			} catch (Exception e) {
				// On a query error the list stays empty, since addAll never ran.
				SeuLogUtil.error(e);
			}
			String[] userIds = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				userIds[i] = list.get(i).getUserId();
			}
			// All heads are fetched in one call for the whole result.
			map.putAll(ShowHeadUtil.getInstance(this).queryShowHeadResult(userIds));
		}
		emptyView.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
		listView.setVisibility(list.size() == 0 ? View.GONE : View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	private class MemberAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// No holder: the two child views are looked up again on every bind.
				convertView = LayoutInflater.from(MsgClusterMemberSearchActivity.this).inflate(R.layout.item_msg_cluster, parent, false);
			}
			ClusterMember member = list.get(position);
			((TextView) convertView.findViewById(R.id.cluster_name)).setText(member.getUserName());
			// Boxed to Long, matching the map's keys built from the same user ids.
			long uid = Long.parseLong(member.getUserId());
			ShowHeadUtil.getInstance(MsgClusterMemberSearchActivity.this).showListHead(map.get(uid),
					(ImageView) convertView.findViewById(R.id.cluster_img), uid);
			return convertView;
		}
	}
}
