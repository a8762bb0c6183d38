/*
 * Lets a user write a group notice with a subject, a body and an optional picture, then sends it
 * to the server and hands the created notice back to the screen that opened this one. A send with
 * no picture goes straight to createNotice. A send with a picture first runs the network check,
 * then the limit and space check, then uploadPhoto, whose returned resId is passed into
 * createNotice. The picture path, subject and content are fields shared between the listeners and
 * these request methods. Picking a picture goes through request code 1000 and onActivityResult,
 * and a long press clears the picture again.
 */
package com.minonix.iportal.msg.cluster.notice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.GroupNotice;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.publication.SelectArticlePicWindow;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加群公告
 *
 */
public class DialogClusterNoticeAddActivity extends SudyActivity {
	
	private ImageView backImg;
	private TextView title;
	private TextView righttext;
	/**
	 * Holds the local file path of the chosen picture, taken from the "realUrl" result extra; an
	 * empty string means no picture, and the send listener branches on its length.
	 */
	private String noticeImagePath = "";
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private ImageView noticeImage;
	private TextView editView;
	/**
	 * Subject and content are copied from the edit fields on each send, so createNotice uses the
	 * validated text even when it runs later, after the upload finishes.
	 */
	private String subject = "";
	private String content = "";
	private EditText subjectView;
	private EditText contentView;
	/**
	 * Used only to display the chosen thumbnail in onActivityResult.
	 */
	private DisplayImageOptions options;
	/**
	 * Group id from the launching intent; it is sent bare in the notice request and member lookup,
	 * and with a "b:" prefix for the upload target and quota check.
	 */
	private String boxId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_group_notice_add);
		boxId = getIntent().getStringExtra("boxId");

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg) // 设置图片在下载期间显示的图片
				.showImageOnFail(R.drawable.app_icon_bg) // 设置图片加载/解码过程中错误时候显示的图片
				.displayer(new SimpleBitmapDisplayer()) // 加载完成后直接显示图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		subjectView = (EditText) findViewById(R.id.msg_notice_subject);
		contentView = (EditText) findViewById(R.id.msg_notice_content);
		noticeImage = (ImageView) findViewById(R.id.msg_notice_photo);
		editView = (TextView) findViewById(R.id.msg_notice_photo_edit);
		// Confirming removal resets the image, the path and the label together, so the next send
		// skips the upload branch.
		noticeImage.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {

					@Override
					public void onConfirm() {
						noticeImage.setImageResource(R.drawable.photo_add);
						noticeImagePath = "";
						editView.setText("添加照片");
					}
				}, "您确定要移除该图片吗？");
				
				return true;
			}
		});
		noticeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DialogClusterNoticeAddActivity.this,SelectArticlePicWindow.class);
				// Request code 1000 is the only case onActivityResult handles.
				startActivityForResult(intent, 1000);
			}
		});
		initActionBar();
	}
	private void initActionBar() {
		backImg = (ImageView) findViewById(R.id.title_back);
		title = (TextView) findViewById(R.id.title_name);
		righttext = (TextView) findViewById(R.id.title_rightTv);
		backImg.setOnClickListener(backListener);
		title.setText("添加群公告");
		righttext.setText("发送");
		righttext.setOnClickListener(rightListener);
		
	}

	/**
	 * Blocks repeat sends while a request is in flight. It is set only after validation passes and
	 * is cleared in the response callbacks of the upload and notice requests. The checkFail
	 * handlers below clear it as well.
	 */
	private boolean isClicking = false;
	/**
	 * Bounds are inclusive: a 3-character subject is rejected and 4 to 40 characters pass, while
	 * content must be 15 to 500 characters; each failure shows a toast and leaves isClicking
	 * unchanged.
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(isClicking){
				return;
			}
			subject = subjectView.getText().toString();
			content = contentView.getText().toString();
			if(subject.length() < 4){
				toast("标题字数太少");
				return;
			}
			if(subject.length() > 40){
				toast("标题字数太多");
				return;
			}
			if(content.length() < 15){
				toast("内容字数太少");
				return;
			}
			if(content.length() > 500){
				toast("内容字数太多");
				return;
			}
			// Set only after all length checks pass, so rejected input leaves the button usable.
			isClicking = true;
			if(noticeImagePath.length() == 0){//没有选择图片，只有标题内容

				createNotice("");
			}else{//有选择的图片
				final File file = new File(noticeImagePath);
				String fileSizeKb = SeuUtil.changeBtoKb(file.length());
				
				SeuMobileUtil.checkNet(DialogClusterNoticeAddActivity.this , new SeuMobileUtil.CheckNetListener() {
					@Override
					public void checkDone() {
						// Writes the same "b:"-prefixed id used as toUserId in uploadPhoto into
						// the shared static SeuMobileUtil.boxId before the limit and space check
						// runs.
						SeuMobileUtil.boxId = "b:"+boxId;
						SeuMobileUtil.checkLimitAndSpace(file.length(), new SeuMobileUtil.CheckLimitSpaceListener() {
							@Override
							public void checkDone() {
								uploadPhoto();
							}
							@Override
							public void checkFail() {
								isClicking = false;
							
							}
						});
					}
					@Override
					public void checkFail() {
						isClicking = false;
					}
				}, fileSizeKb);
			
			}
		}
	};
	
	/**
	 * An empty pictureResId means no picture. Otherwise the pictures value is a one-element array
	 * whose "pic" entry is the inner object serialized as a string, not a nested object. For
	 * example, resId "r1" yields
	 * [{"pic":"{\"format\":\"jpg\",\"width\":0,\"height\":0,\"resId\":\"r1\"}"}].
	 */
	private void createNotice(String pictureResId){
		final GroupNotice notice = new GroupNotice();
		notice.setContent(content);
		notice.setSubject(subject);
		notice.setIsTop(0);
		// Creation time is stored as a millisecond epoch string; the detail screen parses it back
		// with Long.parseLong.
		notice.setCreateTime(System.currentTimeMillis()+"");
		User currentUser = SeuMobileUtil.getCurrentUser();
		// Without a logged-in user the screen closes and no request is sent.
		if(currentUser == null){
			finish();
			return;
		}
		notice.setCreaterName(currentUser.getUserName());
		notice.setCreaterId(currentUser.getId()+"");
		// The unread count starts at the group's member count.
		notice.setUnReadersCount(ClusterUtil.getClusterMembers(DialogClusterNoticeAddActivity.this, boxId));
		if(pictureResId.equals("")){
			notice.setPictures("[]");
		}else{
			JSONArray jsonArray = new JSONArray();
			JSONObject object = new JSONObject();
			JSONObject object2 = new JSONObject();
			try {
				object2.put("format", "jpg");
				object2.put("width", 0);
				object2.put("height", 0);
				object2.put("resId", pictureResId);
				object.put("pic", object2.toString());
				jsonArray.put(object);
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			notice.setPictures(jsonArray.toString());
		}
		
		
		RequestParams params = new RequestParams();
		params.put("boxId", boxId);
		params.put("isTop", 0);
		params.put("subject", subject);
		params.put("content", content);
		// Sends the same pictures string that is kept on the local notice, so the returned object
		// matches what the server received.
		params.put("pictures", notice.getPictures());
		SeuHttpClient.getClient().post( Urls.GROUP_CREATE_NOTICE_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject responseString) {
				super.onFailure(statusCode, headers, throwable, responseString);
				isClicking = false;
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseString) {
				isClicking = false;
				if(responseString!=null){
					try {
						// A result of "1" means created, and "data" holds the new notice id. The
						// notice is filled in with that id and returned to the caller in the
						// "notice" extra with RESULT_OK.
						if(responseString.getString("result").equals("1")){
							toast("创建成功");
							String noticeId = responseString.getString("data");
							notice.setNoticeId(noticeId);
							Intent intent =new Intent();
							intent.putExtra("notice", notice );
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
	/**
	 * Posts the picture as a multipart "upload" part, addressed from "u:" plus the current user id
	 * to "b:" plus the group id.
	 */
	private void uploadPhoto(){
		final File file = new File(noticeImagePath);
		RequestParams params = new RequestParams();
		try {
			params.put("upload", file,"application/octet-stream");
			params.put("format", "jpg");
			params.put("fileName", file.getName());
			params.put("toUserId", "b:"+boxId);
			params.put("fromUserId", "u:"+SeuMobileUtil.getCurrentUserId());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		SeuHttpClient.getClient().post(Urls.MSG_FILE_UPLOAD_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject responseString) {
				isClicking = false;
				super.onFailure(statusCode, headers, throwable, responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject responseString) {
				isClicking = false;
				if(responseString!=null){
					try {
						// On success the server's resId starts the second request, createNotice,
						// which attaches the uploaded picture to the notice.
						if(responseString.getString("result").equals("1")){
							JSONObject data = responseString.getJSONObject("data");
							String resId = data.getString("resId");
							createNotice(resId);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the current picture and path unchanged.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case 1000:{
			if (data == null)
				return;
			String thumbUrl = null;
			if(data.getStringExtra("thumbUrl")!=null){
				thumbUrl=data.getStringExtra("thumbUrl");
			}
			// The thumbnail path is used only for display, while realUrl is the file that is
			// uploaded, so the two may differ.
			noticeImagePath=data.getStringExtra("realUrl");
			ImageLoader.getInstance().displayImage("file:///" + thumbUrl, noticeImage,options);
			editView.setText("更改照片");
			break;
		}
		default:
			break;
		}
	}
	
	
	@Override
	public void onResume() {
		// Bus registration is paired with unregister in onPause, so bus events are only received
		// while this screen is in the foreground; image loading is paused and resumed the same
		// way.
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
}
