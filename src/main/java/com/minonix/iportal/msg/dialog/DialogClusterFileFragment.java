/*
 * Shows the files shared in one group chat as a list and tracks their downloads. onCreateView
 * builds the list over the shared files list, then httpQueryFiles posts the group's boxId and
 * refills that same list from the JSON "data" array, so the adapter and the reply handler work on
 * one list object. Tapping a row opens DialogFileDetailActivity with request code 5008, and the
 * list is redrawn when that screen returns. While the fragment is resumed, progressChange is
 * registered with FileDownMngr and updates the progress bar and label of the row whose views carry
 * the download URL as a tag.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.msg.GroupFile;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.service.xmpp.Address;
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

public class DialogClusterFileFragment extends SudyFragment {
	
	/**
	 * Holds the most recent instance created by newInstance; each call overwrites it.
	 */
	private static DialogClusterFileFragment msgFragment;
	private String targetId;
	private String targetName;
	
	private SudyActivity mCtx;
	private DialogClusterFileAdapter adapter;
	private NewsListView listView;
	private GifMovieView emptyView;
	/**
	 * Passed to the adapter by reference, so rows added or cleared here show up after
	 * notifyDataSetChanged without handing over a new list.
	 */
	private List<GroupFile> files = new ArrayList<GroupFile>();
	
	/**
	 * The target is passed in the fragment arguments, so each instance keeps its own group. The
	 * chat id is reduced to its address path before it is sent as "boxId".
	 */
	public static DialogClusterFileFragment newInstance(String chatId,
			String chatName) {
		msgFragment = new DialogClusterFileFragment();
		Bundle args = new Bundle();
		args.putString("targetId", new Address(chatId).getPath());
		args.putString("targetName", chatName);
		msgFragment.setArguments(args);
		return msgFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host is cast to SudyActivity because the adapter and the intents below need it as
		// one; a host of any other type fails here with ClassCastException.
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

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_msg_file, null);
		listView = (NewsListView) rootView.findViewById(R.id.msg_group_notice_listview);
		// Pull refresh and load more are both off, so the single request sent from initData is the
		// only source of rows.
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);
		adapter = new DialogClusterFileAdapter(mCtx, files);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row positions run one ahead of list indexes: position 1 selects files[0], so
				// position 0 does not map to a file.
				GroupFile file = files.get(position - 1);
				Intent intent = new Intent(mCtx, DialogFileDetailActivity.class);
				// The detail screen gets the file id under the key "chatId" alongside the whole
				// GroupFile object.
				intent.putExtra("chatId", file.getFileId());
				intent.putExtra("file", file);
				startActivityForResult(intent, 5008);
			}
			
		});
		// The empty view starts with the loading animation and is swapped for the no-data image
		// only after a successful reply with no files.
		emptyView = SeuUtil.setListEmptyView(mCtx, listView, R.drawable.iportal_loading);
		initData();
		return rootView;
	}
	
	private void initData() {
		httpQueryFiles();
	}
	
	private void httpQueryFiles() {
		RequestParams params = new RequestParams();
		// Every request starts at index 0 with a count of 0; there is no paging.
		params.put("boxId", targetId);
		params.put("beginIndex", 0);
		params.put("count", 0);
		SeuHttpClient.getClient().post(Urls.GROUP_QUERY_FILE_LIST_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable e,
							JSONObject response) {
						super.onFailure(statusCode, headers, e, response);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// The list is cleared before the reply is checked, so a result other than
						// "1" or malformed JSON leaves the list empty rather than showing old
						// rows.
						files.clear();
						if (response != null) {
							try {
								// Only result "1" counts as success; any other value logs the
								// server's "reason" field and leaves the loading image in the
								// empty view.
								if (response.getString("result").equals("1")) {
									JSONArray array = response.getJSONArray("data");
									for (int i = 0; i < array.length(); i ++) {
										// Each array element is turned back into a JSON string and
										// mapped onto a GroupFile by reflection.
										GroupFile file = ReflectUtil.fromJsonString(array.getJSONObject(i).toString(), GroupFile.class);
										files.add(file);
									}
									if (files.size() == 0) {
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
						// Runs on every path, including a null response, so the cleared list is
						// always redrawn.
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
	public void onResume() {
		BusProvider.getInstance().register(this);
		ImageLoader.getInstance().resume();
		// Added here and removed in onPause, so download callbacks only touch the list while the
		// fragment is resumed and the listener is not left attached to FileDownMngr.
		FileDownMngr.getInstance().addListenner(progressChange);
		super.onResume();
	}

	@Override
	public void onPause() {
		BusProvider.getInstance().unregister(this);
		ImageLoader.getInstance().pause();
		FileDownMngr.getInstance().removeListenner(progressChange);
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
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from the detail screen redraws the rows, whatever its result code.
		if (requestCode == 5008) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Finds row views by tag: the progress bar is tagged with the file URL and the action label
	 * with the URL plus "_file". findViewWithTag searches only the list's current child views, so
	 * a row with no matching view is skipped.
	 */
	FileDownMngr.ProgressChange progressChange = new FileDownMngr.ProgressChange() {

		@Override
		public void onSuccess(String fileUrl) {
			// Hides the bar once the download completes; the label is left as it is.
			ProgressBar pb = (ProgressBar) listView.findViewWithTag(fileUrl);
			if (pb != null) {
				pb.setVisibility(View.GONE);
			}
		}

		@Override
		public void onFailure(String fileUrl) {
			toast("无法连接到服务器，下载失败");
		}

		@Override
		public void onProgressChange(String fileUrl, int progress) {
			// Each progress event shows the bar, sets its value and switches the label to the
			// cancel text.
			ProgressBar pb = (ProgressBar) listView.findViewWithTag(fileUrl);
			if (pb != null) {
				pb.setVisibility(View.VISIBLE);
				pb.setProgress(progress);
			}
			TextView tv = (TextView) listView.findViewWithTag(fileUrl + "_file");
			if (tv != null) {
				tv.setText("取消");
			}
		}
	};

}
