/*
 * Shows the notices of one group chat and keeps the list in step with the screens that add or open
 * them. onCreateView wires the list and the add button, then httpQueryNotices posts the group's
 * boxId and refills the shared notices list from the JSON reply. The add button is visible only
 * when ClusterUtil reports the current user as manager or master of the group, and it opens
 * DialogClusterNoticeAddActivity with request code 5005; tapping a notice opens
 * DialogClusterNoticeDetailActivity with code 5006. onActivityResult puts a notice returned from
 * the add screen at the top and removes a notice whose id the detail screen returns, without
 * asking the server again.
 */
package com.minonix.iportal.msg.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.msg.GroupNotice;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.cluster.notice.DialogClusterNoticeAdapter;
import com.minonix.iportal.msg.cluster.notice.DialogClusterNoticeAddActivity;
import com.minonix.iportal.msg.cluster.notice.DialogClusterNoticeDetailActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.NewsListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogClusterNoticeFragment extends SudyFragment {
	
	/**
	 * Holds the most recent instance from newInstance; each call replaces it.
	 */
	private static DialogClusterNoticeFragment msgFragment;
	private String targetId;
	private String targetName;
	
	private ImageView addNoticeView;
	private SudyActivity mCtx;
	private DialogClusterNoticeAdapter adapter;
	private NewsListView listView;
	private GifMovieView emptyView;
	/**
	 * The same list object the adapter reads, so edits here appear after notifyDataSetChanged.
	 */
	private List<GroupNotice> notices = new ArrayList<GroupNotice>();
	
	/**
	 * The target is passed in the fragment arguments, so each instance keeps its own group.
	 */
	public static DialogClusterNoticeFragment newInstance(String chatId,
			String chatName) {
		msgFragment = new DialogClusterNoticeFragment();
		Bundle args = new Bundle();
		args.putString("targetId", new Address(chatId).getPath());
		args.putString("targetName", chatName);
		msgFragment.setArguments(args);
		return msgFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SudyActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			targetId = args.getString("targetId");
			targetName = args.getString("targetName");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_msg_notice, null);
		listView = (NewsListView) rootView.findViewById(R.id.msg_group_notice_listview);
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);
		addNoticeView = (ImageView) rootView.findViewById(R.id.msg_group_notice_add);
		// Unlike the file list, this adapter also receives the group's boxId.
		adapter = new DialogClusterNoticeAdapter(mCtx, notices, targetId);
		listView.setAdapter(adapter);
		addNoticeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mCtx,
						DialogClusterNoticeAddActivity.class);
				intent.putExtra("boxId", targetId);
				startActivityForResult(intent, 5005);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions run one ahead of indexes, so position 1 selects notices[0].
				GroupNotice notice = notices.get(position - 1);
				Intent intent = new Intent(mCtx, 
						DialogClusterNoticeDetailActivity.class);
				// The detail screen gets the notice's id, author and creation time rather than the
				// whole object, and reports a removal back through the "noticeId" extra handled in
				// onActivityResult.
				intent.putExtra("boxId", targetId);
				intent.putExtra("noticeId", notice.getNoticeId());
				intent.putExtra("createrId", notice.getCreaterId());
				intent.putExtra("createrName", notice.getCreaterName());
				intent.putExtra("createTime", notice.getCreateTime());
				startActivityForResult(intent, 5006);
			}
		});
		initData();
		// The role check runs once per view creation, so a change of role takes effect the next
		// time the view is built.
		if (ClusterUtil.checkClusterManagerOrMaster(mCtx, targetId)) {
			addNoticeView.setVisibility(View.VISIBLE);
		} else {
			addNoticeView.setVisibility(View.GONE);
		}
		// Assigned after the request is sent; the reply handler reads emptyView when the list
		// comes back empty.
		emptyView = SeuUtil.setListEmptyView(mCtx, listView, R.drawable.iportal_loading);
		return rootView;
	}
	
	private void initData() {
		httpQueryNotices();
	}
	
	private void httpQueryNotices() {
		RequestParams params = new RequestParams();
		params.put("boxId", targetId);
		params.put("beginIndex", 0);
		// Always asks from index 0 with a count of 0; pull refresh and load more are off, so this
		// is the only fetch.
		params.put("count", 0);
		SeuHttpClient.getClient().post(Urls.GROUP_QUERY_NOTICE_LIST_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable e,
							JSONObject response) {
						super.onFailure(statusCode, headers, e, response);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// Cleared first, so a failed result or bad JSON leaves an empty list
						// instead of stale notices.
						notices.clear();
						if (response != null) {
							try {
								// Any result other than "1" logs the server's "reason" and leaves
								// the loading image in place.
								if (response.getString("result").equals("1")) {
									JSONArray array = response.getJSONArray("data");
									for (int i = 0; i < array.length(); i ++) {
										GroupNotice notice = ReflectUtil.fromJsonString(array.getJSONObject(i).toString(), GroupNotice.class);
										notices.add(notice);
									}
									if (notices.size() == 0) {
										emptyView.setMovieResource(R.drawable.no_data);
									}
									adapter.notifyDataSetChanged();
								} else {
									SeuLogUtil.error(TAG, response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						// Redraws on every path, including a null response.
						adapter.notifyDataSetChanged();
						super.onSuccess(statusCode, headers, response);
					}
					
					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK returns are used; a cancelled add or detail screen changes nothing.
		if (resultCode == Activity.RESULT_OK && requestCode == 5005) {
			if (data != null && data.getExtras().get("notice") != null) {
				GroupNotice notice = (GroupNotice) data.getExtras().get("notice");
				// Index 0 puts the new notice at the top of the list, ahead of those loaded from
				// the server.
				notices.add(0, notice);
				adapter.notifyDataSetChanged();
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode == 5006) {
			if (data != null && data.getExtras().get("noticeId") != null) {
				String id = data.getStringExtra("noticeId");
				int index = -1;
				// The loop does not stop at the first match, so index ends on the last notice with
				// that id: with ids A, B, A and a returned id A, index is 2 and only that entry is
				// removed.
				for (int i = 0; i < notices.size(); i ++) {
					if (notices.get(i).getNoticeId().equals(id)) {
						index = i;
					}
				}
				// An id that is not in the list leaves index at -1, and nothing is removed.
				if (index != -1) notices.remove(index);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onResume() {
		BusProvider.getInstance().register(this);
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	public void onPause() {
		BusProvider.getInstance().unregister(this);
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
