/*
 * Shows photo messages full screen in a swipeable pager. onCreate loads the tapped Chat by id,
 * takes the shared photo list from DialogPersonActivity when type is "1" or from
 * DialogClusterChatFragment otherwise, and finds the chat's index so the pager opens on it. Each
 * page is built in instantiateItem, which tries a locally cached file first, then embedded base64
 * data, then a remote src or resource id through ImageLoader. The menu key and the function button
 * both run passToSaveActivity for the page currently shown.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.DeviceInfo;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.ZoomImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.math.RandomUtils;

/**
 * 类描述：大图浏览
 */
public class DialogPictureActivity extends SudyActivity {

	private TextView text;
	private ViewPager viewPager;
	private ImageView functionBut;
	private ProgressBar progressBar;
	private Chat chat;
	private Bitmap bm;
	/**
	 * Index of the opened chat within photoChatList; it stays 0 when no entry matches.
	 */
	private int position = 0;
	private List<Chat> photoChatList;
	private String type = "";

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle arg0) {
		// Set before super.onCreate so the flag is already in place while the base class's
		// onCreate runs.
		isNeedToolbar = false;
		super.onCreate(arg0);
		setContentView(R.layout.activity_pic_scan);
		text = (TextView) findViewById(R.id.text);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		functionBut = (ImageView) findViewById(R.id.function_bt);
		functionBut.setOnClickListener(functionButListener);
		Bundle bundle = getIntent().getExtras();
		String chatId = bundle.getString("chatId");
		type = bundle.getString("type");
		try {
			// Any lookup exception is logged and leaves chat null, which the check below turns
			// into closing the screen.
			chat = DBHelper.getInstance(getApplicationContext()).getChatDao().queryForId(chatId);
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}

		// Stops before any pager setup, so nothing below ever runs with a null chat.
		if (chat == null) {
			finish();
			return;
		}
		if (type.equals("1")) {
			// The list is taken by reference from a static field, so this screen and its source
			// share the same list object.
			photoChatList = DialogPersonActivity.photoChatList;
		} else {
			photoChatList = DialogClusterChatFragment.photoChatList;
		}
		// Must run before setCurrentItem, because it is what sets position.
		initImage();
		MyAdapter myAdapter = new MyAdapter(photoChatList);
		viewPager.setAdapter(myAdapter);
		viewPager.setOnPageChangeListener(pageListener);
		viewPager.setCurrentItem(position);
	}

	/**
	 * Compares trimmed ids across the whole list; if several entries match, the last one wins. If
	 * none match, position stays 0 and the counter text is left unset.
	 */
	private void initImage() {
		for (int i = 0; i < photoChatList.size(); i++) {
			if (chat.getId().trim().equals(photoChatList.get(i).getId().trim())) {
				position = i;
				// For example, a match at index 2 in a list of 5 shows "3/5".
				text.setText((position + 1) + "/" + photoChatList.size());
			}
		}
	}

	/**
	 * Creates one ZoomImageView per chat; the shared options field holds whichever loader settings
	 * the most recently built page chose.
	 */
	public class MyAdapter extends PagerAdapter {

		private List<Chat> photoChatList;
		private DisplayImageOptions options;

		public MyAdapter(List<Chat> photoChatList) {
			this.photoChatList = photoChatList;
		}

		@Override
		public int getCount() {
			return photoChatList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the view itself, as returned from instantiateItem.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			View v = (View) object;
			// A bitmap stored as the view's tag is recycled when its page leaves the pager.
			if (v.getTag() instanceof Bitmap) {
				Bitmap bm = (Bitmap) v.getTag();
				bm.recycle();
			}
			((ViewPager) container).removeView(v);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ZoomImageView zoomImageView = new ZoomImageView(getApplicationContext());
			Chat chat = photoChatList.get(position);
			// 拿到图片
			String imgUrl = SettingManager.DIALOG_IMAGE_PATH + "/" + chat.getId() + ".jpg";
			File file = new File(imgUrl);
			if (file.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Bounds-only decode: no pixels are loaded, and only outWidth and outHeight are
				// filled in.
				options.inJustDecodeBounds = true;
				Bitmap bm = BitmapFactory.decodeFile(imgUrl, options);
				int imageWidth = options.outWidth;
				int imageHeight = options.outHeight;
				if (imageHeight > DeviceInfo.displayHeight || imageWidth > DeviceInfo.screenWidth) {
					// Example: a 1080x3000 image on a 720-wide, 1280-high display gives
					// max(3000/1280+1, 1080/720+1) = max(3, 2) = 3. The decoder may round this
					// down to a power of two.
					options.inSampleSize = Math.max(imageHeight / DeviceInfo.displayHeight + 1,
							imageWidth / DeviceInfo.screenWidth + 1);
				}
				options.inJustDecodeBounds = false;
				// Second decode, this time with pixels, using the sample size chosen above.
				bm = BitmapFactory.decodeFile(imgUrl, options);
				zoomImageView.setImageBitmap(bm);
			}else {
				// Only content type 10 is fetched from message data; other types without a cached
				// file leave the view empty.
				if(chat.getContentType()==10){
					//缩略图
					if (chat.getChatPhoto().getThumb() == null) {
						// With no thumbnail, the app icon background is used both while loading
						// and on failure.
						options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_icon_bg)
								.showImageOnFail(R.drawable.app_icon_bg).cacheInMemory(true).cacheOnDisk(true)
								.displayer(new SimpleBitmapDisplayer()).build();
					} else {
						String thumbpicStr = chat.getChatPhoto().getThumb().getEmbed();
						if (thumbpicStr != null && !thumbpicStr.equals("")) {
							try {
								// This assigns the activity's bm field, which onDestroy recycles.
								// Any Throwable during resizing to 400dp, including out-of-memory,
								// falls back to the unresized decode.
								bm = ImageUtil.base64ToBitmap(thumbpicStr, "", "");
								bm = ImageUtil.resizeImage(bm, UICommonUtil.dp2px(DialogPictureActivity.this, 400));
							} catch (Throwable e) {
								bm = ImageUtil.base64ToBitmap(thumbpicStr, "", "");
								SeuLogUtil.error(e);
							}
							BitmapDrawable bd = new BitmapDrawable(bm);
							// The decoded thumbnail serves as the placeholder while the full image
							// loads and as the image shown on failure.
							options = new DisplayImageOptions.Builder().showImageOnLoading(bd).showImageOnFail(bd)
									.cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
									.build();
						} else {
							options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_icon_bg)
									.showImageOnFail(R.drawable.app_icon_bg).cacheInMemory(true).cacheOnDisk(true)
									.displayer(new SimpleBitmapDisplayer()).build();
						}
					}
					// 查看图片大图
					if (chat.getDeliverStatus() == 7
							|| chat.getDeliverStatus() == 6
							|| chat.getDeliverStatus() == 3) {
						// For delivery status 7, 6 or 3 no full image is fetched; an empty uri is
						// passed instead.
						imgUrl = "";
						ImageLoader.getInstance().displayImage(imgUrl, zoomImageView, options, null);
					} else {
						String bigpicStr = chat.getChatPhoto().getPic().getEmbed();
						if (bigpicStr != null && !bigpicStr.equals("")) {
							// Embedded full image data is decoded directly and needs no loader
							// options.
							zoomImageView.setImageBitmap(ImageUtil.base64ToBitmap(bigpicStr, "", ""));
						} else {
							String picUrl = chat.getChatPhoto().getPic().getSrc();
							if (picUrl != null && !picUrl.equals("")) {
								ImageLoader.getInstance().displayImage(picUrl, zoomImageView, options, null);
							} else {
								String resId = chat.getChatPhoto().getPic().getResId();
								if (resId != null && !resId.equals("")) {
									// The resource id is turned into a URL together with the chat
									// id. Only this path toggles the progress bar.
									picUrl = SeuUtil.analyzeFileUrl(resId, chat.getId());
									ImageLoader.getInstance().displayImage(picUrl, zoomImageView, options,
											new ImageLoadingListener() {
												@Override
												public void onLoadingStarted(String arg0, View arg1) {
													// The progress bar is shared by every page, so a
													// neighbouring page that finishes loading can hide
													// it while another page is still loading.
													progressBar.setVisibility(View.VISIBLE);
												}

												@Override
												public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
													progressBar.setVisibility(View.GONE);
												}

												@Override
												public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
													progressBar.setVisibility(View.GONE);
												}

												@Override
												public void onLoadingCancelled(String arg0, View arg1) {
													progressBar.setVisibility(View.GONE);
												}
											});
								}
							}
						}
					}
				}
			}
			
			((ViewPager) container).addView(zoomImageView);
			// Returned as the page key that isViewFromObject compares against.
			return zoomImageView;
		}
	}

	/**
	 * ViewPage滑动监听
	 */
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// arg0 is the leftmost visible page, so while dragging back from page 3 the counter
			// already reads "2/5" before the page settles.
			text.setText((arg0 + 1) + "/" + photoChatList.size());
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	};

	@Override
	public void onResume() {
		super.onResume();
		// The loader is resumed here and paused in onPause, so no image work runs while the screen
		// is hidden.
		ImageLoader.getInstance().resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the thumbnail that instantiateItem last stored in bm.
		if (bm != null) {
			bm.recycle();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The key event is still passed to super afterwards, so default handling continues.
			passToSaveActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 
	 * 方法描述：回退到文件聊天界面
	 */
	@Override
	public void onBackPressed() {
		// Sets the result before finishing so the caller receives RESULT_OK.
		setResult(RESULT_OK);
		finish();
		super.onBackPressed();
	}

	/**
	 * 
	 * 方法描述：跳转到图片保存页面
	 */
	private void passToSaveActivity() {
		int curPosition = viewPager.getCurrentItem();
		Chat chat = photoChatList.get(curPosition);
		Intent intent = new Intent(getApplicationContext(), DialogSavePicActivity.class);
		// photo为空就直接返回
		if (chat == null || chat.getChatPhoto() == null || chat.getChatPhoto().getPic() == null){
			return ;
		}
		String embed = chat.getChatPhoto().getPic().getEmbed();
		if(embed!=null&&!embed.equals("")){
			// The file gets a random long as its name; mkdir creates only the last missing
			// directory level.
			String path = SettingManager.DIALOG_OTHER_APK_PATH + "/" + RandomUtils.nextLong() + ".jpg";
			File file = new File(path);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdir();
			}
			try {
				// Written as JPEG at quality 90; embedded images are saved here without opening
				// the save screen.
				Bitmap bit = ImageUtil.base64ToBitmap(embed, "", "");
				FileOutputStream fos = new FileOutputStream(file);
				bit.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			} catch (IOException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			toast("图片已成功保存至：" + path);
			return;
		}
		// photo 不为空就获取图片的链接
		String imgUrl = chat.getChatPhoto().getPic().getSrc();
		if (imgUrl != null && !imgUrl.equals("")) {
			intent.putExtra("imgUrl", imgUrl);
		} else {
			imgUrl = chat.getChatPhoto().getPic().getResId();
			if(imgUrl!=null&&!imgUrl.equals("")){
				imgUrl = SeuUtil.analyzeFileUrl(imgUrl, chat.getId());
				intent.putExtra("imgUrl", imgUrl);
			}
		}
		intent.putExtra("chatId", chat.getId());
		startActivity(intent);
	}



	/**
	 * 选择操作
	 */
	private View.OnClickListener functionButListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Performs the same action as the menu key.
			passToSaveActivity();
		}
	};

}
