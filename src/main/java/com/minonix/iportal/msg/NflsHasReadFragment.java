/*
 * Loads the message history between the logged-in user and a target given in the fragment
 * arguments from Urls.QUERY_MSG_LIST_URL, one page at a time, into a pull-to-refresh list. Each
 * response is parsed into Chat objects and appended to chatData, which backs the list adapter. The
 * id of the last parsed message is kept as the cursor for the next page. A pull down clears the
 * list and starts again from an empty cursor. If no user id can be read from the stored login
 * JSON, no request is ever sent.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.NewsListView;
import com.minonix.iportal.xlistview.XListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NflsHasReadFragment extends SudyFragment implements XListView.IXListViewListener {

	private NewsListView hasReadListView;
	private GifMovieView emptyView;

	private SudyActivity mCtx;

	private List<Chat> chatData = new ArrayList<Chat>();
	private long lastMsgTime = System.currentTimeMillis();
	private String targetId = "";

	/**
	 * messageId is the paging cursor: the id of the last message in the most recent non-empty
	 * page, sent by onLoadMore.
	 */
	private String userId = "", userName = "", targetName = "", messageId = "";

	private HasReadListViewAdapter hasReadListViewAdapter;
	/**
	 * Label text for the last refresh time; "刚刚" is used when no earlier refresh was saved.
	 */
	private String lastRefershTime = "刚刚";

	private static final long timeout = 50 * 1000L;

	public static NflsHasReadFragment newInstance() {
		return new NflsHasReadFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SudyActivity) activity;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_nfls_has_read, null);
		hasReadListView = (NewsListView) view.findViewById(R.id.listview_nfls_has_read_msg);
		emptyView = (GifMovieView) view.findViewById(R.id.empty_gif_view);
		emptyView.setMovieResource(R.drawable.iportal_loading);
		emptyView.setVisibility(View.VISIBLE);

		Bundle bundle = getArguments();
		// Arguments are required: getArguments returning null would throw here.
		targetId = bundle.getString("targetId");
		targetName = bundle.getString("targetName");

		String userInfo = PreferenceUtil.getInstance(getActivity()).queryPersistSysString("login_user");
		// userId is set only when the stored login JSON parses. On a parse failure it stays empty,
		// getMsgDataFromNet returns at once, and the loading animation stays up.
		if (userInfo != null && userInfo.length() > 1) {
			JSONObject info;
			try {
				info = new JSONObject(userInfo);

				userId = new Address("u", info.get("userId").toString()).toString();
				userName = info.getString("username").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		chatData.clear();
		// The response handler uses hasReadListViewAdapter, which is assigned on the next line.
		// This relies on the callback running after onCreateView has finished.
		getMsgDataFromNet("");
		hasReadListViewAdapter = new HasReadListViewAdapter(mCtx, chatData);
		hasReadListView.setXListViewListener(this);
		// Loading more stays off until a page arrives, because a load before that would resend an
		// empty cursor.
		hasReadListView.setPullLoadEnable(false);
		hasReadListView.setPullRefreshEnable(true);

		hasReadListView.setAdapter(hasReadListViewAdapter);
		lastRefershTime = PreferenceUtil.getInstance(mCtx).queryCacheSysString(SettingManager.RefershMsg_nfls);
        // The cached value "0" is treated as never refreshed; any other value is formatted by
        // DateUtil.getDateStr.
        if (lastRefershTime.equals("0")) {
			lastRefershTime = "刚刚";
		} else {
			lastRefershTime = DateUtil.getDateStr(lastRefershTime);
		}
		Log.e("sss", "fffffff +onCreateView");
		return view;
	}

	/**
	 * An empty messageId asks for the first page; a message id asks for the page after that
	 * message. count limits the size of each page.
	 */
	private void getMsgDataFromNet(String messageId) {
		if (userId.equals("")) {
			return;
		}
		RequestParams params = new RequestParams();
		params.put("ownerId", userId);
		params.put("targetId", targetId);
		params.put("count", SettingManager.PageSize);
		params.put("messageId", messageId);
		params.put("isRecent", "0");

		SeuHttpClient.getClient().post(Urls.QUERY_MSG_LIST_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Both refresh and load-more spinners are stopped because either could have
				// started this request; no_data replaces the loading image only when nothing has
				// been loaded yet.
				hasReadListView.stopRefresh();
				hasReadListView.stopLoadMore();
				hasReadListViewAdapter.notifyDataSetChanged();
				if (chatData.isEmpty()) {
					emptyView.setMovieResource(R.drawable.no_data);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// Any result other than "1" only logs the reason, and the list is left as
						// it was.
						if (!response.getString("result").equals("1")) {
							SeuLogUtil.error(TAG, response.getString("reason"));
						} else {
							JSONArray json = response.getJSONArray("data");
							List<Chat> list = new ArrayList<Chat>();
							JSONObject jObject;
							for (int i = 0; i < json.length(); i++) {
								Chat chat = new Chat();
								jObject = json.getJSONObject(i);
								// 每条消息的preMessageId取列表中下一条消息的messageId
								int preLength = i + 1;
								String preMessageId = "";
								// For example, page ids [m9, m8, m7] give preMessageIds m8, m7 and
								// an empty string for the last entry.
								if (preLength < json.length()) {
									preMessageId = json.getJSONObject(preLength).getString("messageId");
								}
								chat.setPreMessageId(preMessageId);
								chat.setContent(jObject.getString("content"));
								chat.setContentType(Integer.parseInt(jObject.getString("contentType")));
								// Messages fetched from the server are fixed as delivered (2) and
								// uploaded (1).
								chat.setDeliverStatus(2);
								chat.setId(jObject.getString("messageId"));
								// A missing businessType, or the literal text "null", becomes 0,
								// and anything else must parse as an integer.
								chat.setBusinessType((jObject.has("businessType") && !jObject.getString("businessType").equals("null") ? Integer.parseInt(jObject
										.getString("businessType")) : 0));
								if (jObject.has("businessTypeName")) {
									chat.setBusinessTypeName(jObject.getString("businessTypeName"));
								}
								if (jObject.has("messageType")) {
									chat.setMessageType(jObject.getInt("messageType"));
								} else
									chat.setMessageType(0);
								// deal is true only when isRecent is present and equal to "0".
								chat.setDeal(jObject.has("isRecent") && jObject.getString("isRecent").equals("0"));
								int inout = Integer.parseInt(jObject.getString("inout"));
								chat.setInOut(inout);
								if (inout == 0) { // 0在这里是表示别人发给我的消息，1表示我自己发给别人的消息
									// Both branches leave myId as the local user and chatterId as
									// the other party, whichever way the message went.
									chat.setMyId(jObject.getString("toUserId"));
									chat.setChatterId(jObject.getString("fromUserId"));
									if (jObject.has("fromName")) {
										chat.setChatterName(jObject.getString("fromName"));
									}
								} else {
									chat.setMyId(jObject.getString("fromUserId"));
									chat.setChatterId(jObject.getString("toUserId"));
									if (jObject.has("toUserName")) {
										chat.setChatterName(jObject.getString("toUserName"));
									}
								}

								if (jObject.has("attributes")) {
									chat.setAttributes(jObject.getString("attributes"));
								}
								if (jObject.has("contentVersion")) {
									chat.setVersion(jObject.get("contentVersion").toString());
								}
								chat.setUploadState(1);
								chat.setTimeStamp(Long.parseLong(jObject.getString("timeStamp")));

								list.add(chat);
							}

							if (list.size() > 0) {
								// Used as the cursor in the next onLoadMore request.
								NflsHasReadFragment.this.messageId = list.get(list.size() - 1).getId();
								chatData.addAll(list);
								hasReadListView.setPullLoadEnable(true);
							} else {
								hasReadListView.stopLoadMore();
							}
							// 返回数量不足一页时不再允许加载更多
							if (list.size() < SettingManager.PageSize) {
								// With SettingManager.PageSize of 20, for example, a full page of
								// 20 keeps load-more on, while 13 turns it off. This check
								// overrides the enabling done above.
								hasReadListView.setPullLoadEnable(false);
							} else {
								hasReadListView.setPullLoadEnable(true);
							}
							hasReadListView.stopRefresh();
							hasReadListViewAdapter.notifyDataSetChanged();
							// An empty page switches the image to no_data; the view stays hidden
							// if an earlier page already hid it.
							if (list.size() > 0) {
								emptyView.setVisibility(View.GONE);
							} else {
								emptyView.setMovieResource(R.drawable.no_data);
							}
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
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

	@Override
	public void onResume() {
		super.onResume();
		Log.e("sss", "fffffff +onResume");
		// Paired with the pause in onPause, so image loading and bus delivery happen only while
		// the fragment is resumed.
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	// 下拉刷新
	@Override
	public void onRefresh() {
		// The list is cleared before the request, so it shows empty until the response triggers
		// notifyDataSetChanged. The refresh time is saved to the cache before the fetch starts.
		chatData.clear();
		lastRefershTime = DateUtil.convertDateToString(Calendar.getInstance().getTime());
		PreferenceUtil.getInstance(mCtx).saveCacheSys(SettingManager.RefershMsg_nfls, lastRefershTime);
		hasReadListView.setRefreshTime(DateUtil.getDateStr(lastRefershTime));
		getMsgDataFromNet("");
	}

	@Override
	public void onLoadMore() {
		// If no page has loaded yet, messageId is still empty and this requests the first page
		// again.
		getMsgDataFromNet(messageId);
	}
}
