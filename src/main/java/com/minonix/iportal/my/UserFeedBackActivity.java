/*
 * Collects feedback text, optional contact fields and photos, and posts them to the feedback
 * endpoint. The photo grid is backed by dataList, which the adapter shares. The list normally ends
 * in a marker entry whose thumb value is 2130838099 and which acts as the add tile: a click on it
 * opens the picker, a long click on a photo removes it, and picker results go in before it. On
 * submit, validated input goes to createFeedBack, which sends remote image URLs as a JSON array
 * and packs local files into one zip, and uploadMethod then posts everything. The clickable flag
 * blocks a second submit until a failed step or the request's outcome resets it.
 */
package com.minonix.iportal.my;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.publicarticle.PublishArticleCreatePhoto;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.image.ImageFile;
import com.minonix.iportal.publication.SelectArticlePicWindow;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ZipUtil;
import com.minonix.iportal.view.SkinCornerButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFeedBackActivity extends SudyActivity {

	/**
	 * Set false once a submit passes validation. It is set back to true when the zip cannot be
	 * opened, when the network check fails, and on the request's success, failure or cancel; while
	 * it is false, taps on submit do nothing.
	 */
	private boolean clickable = true;
	private DisplayImageOptions options;
	private SkinCornerButton subFeedBckTv;
	private LinearLayout newFeedbackLayout;
	private EditText phoneNumEt, wechatNumEt, qqNumEt, emailNumEt, feedContentEt;
	private UserFeedBackAddPidAdapter adapter;
	private GridView feedbackAddPhoto;
	/**
	 * Shared by reference with the adapter, so changes here show after notifyDataSetChanged. Photo
	 * entries come first and the add-tile marker, when present, is always last.
	 */
	private List<PublishArticleCreatePhoto> dataList = new ArrayList<PublishArticleCreatePhoto>();

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_user_feed_back);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleName("意见反馈");
		setTitleBack(true, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initPlus();
		initView();
	}

	private void initView() {
		newFeedbackLayout = (LinearLayout) findViewById(R.id.newback_layout);
		phoneNumEt = (EditText) findViewById(R.id.phone_number);
		wechatNumEt = (EditText) findViewById(R.id.wechat_number);
		qqNumEt = (EditText) findViewById(R.id.qq_number);
		emailNumEt = (EditText) findViewById(R.id.email_number);
		feedContentEt = (EditText) findViewById(R.id.feedback_my);
		subFeedBckTv = (SkinCornerButton) findViewById(R.id.submit_feed_back);
		// The contact block shows only when Urls.TargetType is 901; the same check decides in
		// sendFeedBack whether a phone is required and in uploadMethod whether contact fields are
		// sent.
		if (Urls.TargetType != 901) {
			newFeedbackLayout.setVisibility(View.GONE);
		}
		subFeedBckTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendFeedBack(v);
			}
		});
		feedbackAddPhoto = (GridView) findViewById(R.id.feedback_add_photo);
		adapter = new UserFeedBackAddPidAdapter(this, dataList, options);
		feedbackAddPhoto.setAdapter(adapter);

		feedbackAddPhoto.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
					long id) {
				if (!dataList.get(position).getThumbUrl()
						.equals("2130838099"))// 如果不是添加按钮
				{
					// Removal waits for the user's confirmation; position is captured as final so
					// the callback removes the cell that was pressed.
					AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {

						@Override
						public void onConfirm() {
							// When the grid was full (eight photos and no tile), removing one
							// leaves a last entry that is not the marker, so the tile is appended
							// again: 8 photos become 7 photos plus the tile.
							dataList.remove(position);
							// 判断有没有jia号
							if (!dataList.get(dataList.size() - 1).getThumbUrl()
									.equals("2130838099")) {
								PublishArticleCreatePhoto plus = new PublishArticleCreatePhoto();
								plus.setThumbUrl("2130838099");
								dataList.add(plus);
							}
							adapter.notifyDataSetChanged();
						}
					}, "您确定要移除该图片吗？");
				}
				// Returning true consumes the long press on every cell, the tile included, so a
				// long press never also counts as a click.
				return true;
			}
		});

		feedbackAddPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the last cell reacts, and only when it is the add tile.
				if (position == dataList.size() - 1
						&& dataList.get(dataList.size() - 1).getThumbUrl()
								.equals("2130838099")) {
					if (dataList.size() > 8) {
						toast("最多只能添加  8  张图片！");
						return;
					} else {
						// The current photos are passed to the picker in selectImages as ImageFile
						// entries (original path plus thumbnail path), with a limit of 8; the
						// answer comes back on request code 1000.
						ArrayList<ImageFile> selectImages = new ArrayList<ImageFile>();
						for (PublishArticleCreatePhoto imageFile : dataList) {
							if (!imageFile.getThumbUrl()
									.equals("2130838099")) {
								ImageFile less = new ImageFile(imageFile.getOriUrl());
								less.setThumbPath(imageFile.getThumbUrl());
								selectImages.add(less);
							}
						}
						Intent intent = new Intent(UserFeedBackActivity.this,
								SelectArticlePicWindow.class);
						intent.putExtra("limitCount", 8);
						intent.putExtra("selectImages", selectImages);
						startActivityForResult(intent, 1000);

					}
				}
			}
		});

	}

	/**
	 * Validates before locking. A phone is required only for TargetType 901, and content must be 1
	 * to 200 characters after trimming, so 201 characters is rejected. A failed check returns
	 * before clickable is touched, so the user can correct the input and retry.
	 */
	private void sendFeedBack(View v) {
		SoftInputUtil.hideSoftInput(v);
		// 手机的输入
		String phoneNum = phoneNumEt.getText().toString().trim();
		if (Urls.TargetType == 901 && (phoneNum == null || phoneNum.length() == 0)) {
			toast("请输入手机号");
			return;
		}
		String feedContent = feedContentEt.getText().toString().trim();
		if (feedContent == null || feedContent.length() == 0) {
			toast("内容不能为空");
			return;
		} else if (feedContent.length() > 200) {
			toast("输入的长度超过最大长度");
			return;
		}

		// Checked after validation, so a second tap while a submit is in flight is dropped without
		// a message.
		if (!clickable) {
			return;
		}
		clickable = false;

		createFeedBack(feedContent);
	}

	/**
	 * Appends the add-tile marker at the end; the grid code expects it to be the last entry.
	 */
	private void initPlus() {
		if (dataList == null) {
			return;
		}
		PublishArticleCreatePhoto p = new PublishArticleCreatePhoto();
		p.setThumbUrl("2130838099");
		dataList.add(p);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			boolean multi = false;
			String thumbUrl = null;
			String realUrl = null;
			String oriUrl = null;

			// A result can take two shapes. A selectImages list rebuilds the whole list, while
			// single thumbUrl and oriUrl extras append one photo.
			if (requestCode == 1000 && null != data) {
				ArrayList<ImageFile> selectImgPath = (ArrayList<ImageFile>) data.getExtras().get(
						"selectImages");
				if (selectImgPath != null && selectImgPath.size() > 0) {
					// Cleared and rebuilt with only the returned photos plus the tile. Each photo
					// goes in just before the tile, and once the list exceeds 8 entries the last
					// one, the tile, is dropped. For example, the eighth photo makes size 9 and
					// leaves eight photos with no tile. The thumbnail path is stored as realUrl,
					// which is the path createFeedBack later zips.
					dataList.clear();
					initPlus();
					multi = true;
					for (ImageFile path : selectImgPath) {
						PublishArticleCreatePhoto pac = new PublishArticleCreatePhoto();
						pac.setThumbUrl(path.getThumbPath());
						pac.setRealUrl(path.getThumbPath());
						pac.setOriUrl(path.getPath());
						dataList.add(dataList.size() - 1, pac);
						if (dataList.size() > 8) {
							dataList.remove(dataList.size() - 1);
						}
					}
				}
				if (!multi) {
					thumbUrl = data.getStringExtra("thumbUrl");
					realUrl = data.getStringExtra("realUrl");
					oriUrl = data.getStringExtra("oriUrl");
					PublishArticleCreatePhoto pac = new PublishArticleCreatePhoto();
					pac.setThumbUrl(thumbUrl);
					pac.setRealUrl(thumbUrl);
					pac.setOriUrl(oriUrl);
					dataList.add(dataList.size() - 1, pac);
					if (dataList.size() > 8) {
						dataList.remove(dataList.size() - 1);
					}
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the image loader in step with the screen: it is paused in onPause and resumed
		// here.
		ImageLoader.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	/**
	 * Splits the photos by realUrl. http and https values go into imageUrls, any other value is
	 * read as a local file and added to one zip, and entries with an empty realUrl, such as the
	 * tile, are skipped. The index i counts only entries that are not skipped, so for [remote,
	 * local, tile] the local file is stored as feedback2.jpg.
	 */
	private void createFeedBack(final String content) {
		final JSONArray imageUrls = new JSONArray();

		// The zip is written to the same fixed path on every submit, even when there is no local
		// photo; it is uploaded only when needsZip is true.
		final String path = SettingManager.DIALOG_OTHER_APK_PATH + "/tempZipFile.zip";
		final File zipFile = new File(path);
		File parentFile = zipFile.getParentFile();
		if (!parentFile.exists()) {
			parentFile.mkdirs();// 如果不存在，就先创建
		}
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new FileOutputStream(zipFile));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}
		int i = 0;
		long totalSize = 0;
		boolean needsZip = false;
		for (PublishArticleCreatePhoto pApc : dataList) {
			if (TextUtils.isEmpty(pApc.getRealUrl())) {
				continue;
			}
			if (pApc.getRealUrl().startsWith("http://") || pApc.getRealUrl().startsWith("https://")) {
				imageUrls.put(pApc.getRealUrl());
			} else {
				// Without the zip a local photo cannot be sent, so the submit stops here.
				if (zos == null) {
					clickable = true;
					return;
				}
				File target = new File(pApc.getRealUrl());
				// The byte sizes of all local files are summed for the network check.
				totalSize += target.length();
				ZipUtil.zipFiles(target, zos, "", "feedback" + (i + 1) + ".jpg");
				needsZip = true;
			}
			i++;
		}

		// Closing the stream finishes the zip on disk, which must happen before upload reads the
		// file.
		try {
			if (zos != null)
				zos.close();
		} catch (IOException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		// 判断网络服务
		if (needsZip) {
			// Only a zip upload goes through checkNet, with the total size turned into text by
			// changeBtoKb. checkFail re-enables submit and checkDone uploads, while URL-only
			// submissions upload directly.
			String str = SeuUtil.changeBtoKb(totalSize);
			SeuMobileUtil.checkNet(UserFeedBackActivity.this, new SeuMobileUtil.CheckNetListener() {

				@Override
				public void checkFail() {
					clickable = true;
				}

				@Override
				public void checkDone() {
					// 继续上传的方法
					uploadMethod(true, content, zipFile, imageUrls);
				}
			}, str);

		} else {
			// 继续上传的方法
			uploadMethod(false, content, zipFile, imageUrls);
		}
	}

	/**
	 * Assigned from CommonProgressDialog after the post is issued; the success and failure
	 * callbacks dismiss it.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Builds the multipart form: contact fields only for TargetType 901, then the content, then
	 * the zip stream named feedback.zip with type application/zip when fileChanged, then imageUrls
	 * as a JSON array string. If the zip cannot be opened, the error is logged and the post goes
	 * out without it.
	 */
	private void uploadMethod(boolean fileChanged, String content, File zipFile, JSONArray imageUrls) {
		RequestParams params = new RequestParams();
		if (Urls.TargetType == 901) {
			params.put("mobilePhone", phoneNumEt.getText().toString().trim());
			params.put("wechat", wechatNumEt.getText().toString().trim());
			params.put("qq", qqNumEt.getText().toString().trim());
			params.put("email", emailNumEt.getText().toString().trim());
		}
		params.put("content", content);
		if (fileChanged) {
			try {
				InputStream stream = new FileInputStream(zipFile);
				params.put(zipFile.getAbsolutePath(), stream, "feedback.zip", "zipFile",
						"application/zip");
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		params.put("imageUrls", imageUrls.toString());
		params.setNeedLogin(true);
		RequestHandle requestHandle = SeuHttpClient.getClient().post(Urls.CreateFeedBack_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject error) {
						progressDialog.dismiss();
						super.onFailure(statusCode, headers, throwable, error);
						clickable = true;
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						// clickable is reset before the body is read, so any reply re-enables
						// submit. Only result "1" counts as accepted, which clears the text and
						// closes the screen; any other result logs reason and leaves the screen
						// open.
						clickable = true;
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									toast("感谢您的反馈");
									feedContentEt.getText().clear();// 清空显示的文本框内容
									finish();
								} else {
									SeuLogUtil.error(TAG, response.getString("reason"));
								}

							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						progressDialog.dismiss();
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onCancel() {
						clickable = true;
						super.onCancel();
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
		// The dialog is created with the submit message and the handle of the request just sent.
		progressDialog = CommonProgressDialog.createCommonProgressDialog(this, progressDialog,
				"正在提交...", requestHandle);
	}

}
