/*
 * Shows one group notice in a web view and lets the user delete it. With a non-empty boxId extra,
 * the detail URL is built from boxId and noticeId, and the creator's avatar, name and publish time
 * are shown from intent extras. Without boxId, the "url" extra is loaded as is and the creator
 * views are hidden. Delete posts boxId and noticeId; on success it returns the noticeId to the
 * caller with RESULT_OK and closes.
 */
package com.minonix.iportal.msg.cluster.notice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuWebView;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群通知详情
 *
 */
public class DialogClusterNoticeDetailActivity extends SudyActivity {
	private SeuWebView webView;
	private String url;
	private TextView title;
	private TextView remarkView;
	private ImageView backImg;
	private String boxId;
	private ImageView headView;
	private TextView nameView;
	/**
	 * The notice id and creator fields come from intent extras and are used only when a boxId is
	 * present; noticeId is also sent by the delete request.
	 */
	private String noticeId;
	private String createrId;
	private String createTime;
	private String createrName;
	private GifMovieView rightView;
	private View.OnClickListener backListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_group_notice);
		webView = (SeuWebView) findViewById(R.id.msg_group_notice);
		
		Intent intent = getIntent();
		boxId = intent.getStringExtra("boxId");
		noticeId = intent.getStringExtra("noticeId");
		createrId = intent.getStringExtra("createrId");
		createrName = intent.getStringExtra("createrName");
		createTime = intent.getStringExtra("createTime");
		// For example, boxId "7" and noticeId "42" give GROUP_QUERY_NOTICE_DETAIL_URL +
		// "?boxId=7&noticeId=42"; both values are appended as they are, without encoding.
		if(boxId!=null&&boxId.length()>0){//群公告进入
			url = Urls.GROUP_QUERY_NOTICE_DETAIL_URL+"?boxId="+boxId+"&noticeId="+noticeId;
		}else{//无群信息，使用传入的url
			url = intent.getStringExtra("url");
		}
		webView.loadUrl(url);
		
		backImg = (ImageView)findViewById(R.id.title_back);
		title = (TextView)findViewById(R.id.title_name); 
		rightView = (GifMovieView)findViewById(R.id.title_rightTv); 
		backImg.setOnClickListener(backListener);
		title.setText("详情");
		rightView.setImageResource(R.drawable.delete_white);
		rightView.setOnClickListener(rightListener);
		headView = (ImageView) findViewById(R.id.msg_group_notice_image);
		nameView = (TextView) findViewById(R.id.msg_group_notice_name);
		remarkView = (TextView) findViewById(R.id.msg_group_notice_remark);
		if(boxId!=null&&boxId.length()>0){//群公告进入
			ShowHeadUtil.getInstance(DialogClusterNoticeDetailActivity.this).showNormalDetailHead(createrId,headView);
			nameView.setText(createrName);
			Date date = new Date();
			// createTime must be a millisecond epoch string, the form the add screen writes;
			// Long.parseLong throws NumberFormatException on null or non-numeric text.
			date.setTime(Long.parseLong(createTime));
			remarkView.setText("发布于  "+DateUtil.getDateStr2(date));
		}else{//无群信息，隐藏发布者信息
			headView.setVisibility(View.GONE);
			nameView.setVisibility(View.GONE);
			remarkView.setVisibility(View.GONE);
		}

	}
	/**
	 * The delete request is sent right away on tap, without a confirmation dialog.
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			httpDeleteNotice();
			
		}
	};
	private void httpDeleteNotice() {
		RequestParams params = new RequestParams();
		params.put("boxId", boxId);
		params.put("noticeId", noticeId);

		SeuHttpClient.getClient().post(Urls.GROUP_DELETE_NOTICE_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject responseString) {
				super.onFailure(statusCode, headers, throwable, responseString);
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseString) {
				if(responseString!=null){
					try {
						// A result of "1" means deleted, and the caller receives the deleted id in
						// the "noticeId" extra.
						if(responseString.getString("result").equals("1")){
							Intent intent =new Intent();
							intent.putExtra("noticeId", noticeId );
							setResult(RESULT_OK, intent);
							finish();
						}else{
							SeuLogUtil.error(TAG,responseString.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}

				super.onSuccess(statusCode, headers, responseString);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

		});
	
	}
	
	@Override
	public void onResume() {
		// Image loading is resumed here and paused in onPause, matching this screen's visibility.
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}
}
