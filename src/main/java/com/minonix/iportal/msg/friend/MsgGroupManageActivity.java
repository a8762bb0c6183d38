/*
 * Lists the current user's friend groups from the local table, sorted by sort ascending, and
 * returns the tapped one. loadGroups moves -1 to the top and -10 to the bottom, and leaves out -10
 * when needBlack is false; the other groups keep their sort order. Tapping the group already in
 * currentGroupId closes the screen without setting a result, so the caller keeps its old choice.
 */
package com.minonix.iportal.msg.friend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择分组：picks the friend group a friend goes to, from the local t_m_group rows of the current
 * user (the default group -1 first, the blacklist -10 last). Extras: "groupId" (the friend's
 * current group, marked and not returned) and "needBlack" ("0" leaves the blacklist out). The
 * chosen group comes back as "groupId" (long) and "groupName".
 */
public class MsgGroupManageActivity extends SudyActivity {

	private long currentGroupId;
	private boolean needBlack;
	private List<Group> groups = new ArrayList<Group>();
	private GroupAdapter adapter;

	@Override
	protected void setRootView() {
		setContentView(R.layout.activity_msg_group_select);
	}

	@Override
	protected void initWidght() {
		setTitleName("选择分组");
		setTitleBack(true, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Defaults to 0 when absent, which matches no group, so no row is marked.
		currentGroupId = intent.getLongExtra("groupId", 0);
		// Any value other than "0", including a missing extra, shows the blacklist.
		needBlack = !"0".equals(intent.getStringExtra("needBlack"));

		ListView listView = (ListView) findViewById(R.id.group_select_listview);
		adapter = new GroupAdapter(this);
		listView.setAdapter(adapter);
		SeuUtil.setListEmptyView(this, listView, R.drawable.no_data);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes groups directly, the same list the adapter shows.
				Group group = groups.get(position);
				// the friend is in this group already: nothing to move
				if (group.getId() == currentGroupId) {
					// No setResult is called, so the caller receives RESULT_CANCELED and changes
					// nothing.
					finish();
					return;
				}
				Intent data = new Intent();
				data.putExtra("groupId", group.getId());
				data.putExtra("groupName", group.getName());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		loadGroups();
	}

	private void loadGroups() {
		// Cleared first, so a failed query leaves the list empty and the empty view shows.
		groups.clear();
		try {
			List<Group> all = DBHelper.getInstance(this).getGroupDao().queryBuilder().orderBy("sort", true)
					.where().eq("ownerId", SeuMobileUtil.getCurrentUserId()).query();
			Group defaultGroup = null;
			Group blackList = null;
			for (Group group : all) {
				if (group.getId() == -1) {
					defaultGroup = group;
				} else if (group.getId() == -10) {
					blackList = group;
				} else {
					groups.add(group);
				}
			}
			if (defaultGroup != null) {
				// If the sorted rows are [-10, 3, -1, 5], the shown list becomes [-1, 3, 5, -10],
				// or [-1, 3, 5] when the blacklist is left out.
				groups.add(0, defaultGroup);
			}
			if (blackList != null && needBlack) {
				groups.add(blackList);
			}
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}
		// Runs after a failure too, so the cleared list is redrawn.
		adapter.notifyDataSetChanged();
	}

	private class GroupAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		GroupAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return groups.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_group_select, parent, false);
			}
			Group group = groups.get(position);
			((TextView) convertView.findViewById(R.id.group_select_name)).setText(group.getName());
			// INVISIBLE keeps the mark's space, so names line up whether or not a row is checked.
			convertView.findViewById(R.id.group_select_check)
					.setVisibility(group.getId() == currentGroupId ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
