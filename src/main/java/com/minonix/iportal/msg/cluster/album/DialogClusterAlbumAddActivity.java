/*
 * Creates a group album or edits one, taking its name and an optional cover image and sending it
 * to the server through SeuMobileUtil. onCreate reads boxId and albumId, where "0" marks a new
 * album, and fills the form from the local GroupAlbum table when a row matches. The confirm button
 * either saves at once or, once a cover was picked through onActivityResult, checks the network,
 * quota and space, uploads the file and then saves the album with that cover. Server replies
 * arrive as NetWorkEvents on the bus, subscribed only between onResume and onPause, and update or
 * delete the local row before the screen closes.
 */
package com.minonix.iportal.msg.cluster.album;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.NetWorkEvent;
import com.minonix.iportal.msg.dialog.DialogClusterAlbumListActivity;
import com.minonix.iportal.publication.SelectArticlePicWindow;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;
import java.sql.SQLException;

public class DialogClusterAlbumAddActivity extends SudyActivity {

	private ImageView backImg;
	private TextView title;
	private TextView righttext;

	/**
	 * Target box, and album id from the caller; the literal "0" selects create mode in
	 * initActionBar.
	 */
	private String boxId;
	private String albumId;

	private ImageView iconView;
	private EditText nameView;
	private TextView deleteView;
	private LinearLayout iconLayout;

	private long ownerId;
	/**
	 * Existing album loaded in onCreate, or null when creating; its id, create time and count
	 * carry over into the saved album.
	 */
	private GroupAlbum album;
	/**
	 * Local path of the picked cover; null or empty means no new cover was chosen, so saving skips
	 * the upload.
	 */
	private String filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isNeedToolbar=false;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dialog_group_album_add);

		// The caller must supply albumId, since it is dereferenced without a null check here and
		// in initActionBar.
		Intent intent = getIntent();
		boxId = intent.getStringExtra("boxId");
		albumId = intent.getStringExtra("albumId");

		ownerId = SeuMobileUtil.getCurrentUserId();

		iconLayout = (LinearLayout) findViewById(R.id.dialog_group_album_cover_layout);
		iconView = (ImageView) findViewById(R.id.dialog_group_album_cover);
		nameView = (EditText) findViewById(R.id.dialog_group_album_name);
		deleteView = (TextView) findViewById(R.id.dialog_group_album_delete);

		initActionBar();

		iconLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DialogClusterAlbumAddActivity.this, SelectArticlePicWindow.class);
				// Request code 1000 is the one onActivityResult matches to take the chosen cover
				// path.
				startActivityForResult(intent, 1000);
			}
		});
		deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
					@Override
					public void onConfirm() {
						// Only asks the server to delete; the local row is removed and the screen
						// closed when the "success" event reaches receiveEvent.
						SeuMobileUtil.deleteAlbum(album);

					}
				}, "确定删除本相册,并清空里面的所有照片？");
			}
		});

		DBHelper dh=DBHelper.getInstance(getApplicationContext());
		try {

			// Any non-empty id is looked up; when no row matches, album stays null and the form
			// starts empty.
			if (albumId.length()>0) {
				album = dh.getGroupAlbumDao().queryForId(albumId);
				if (album != null) {
					nameView.setText(album.getSubject());
					DisplayImageOptions option = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_album_bg)
							.showImageOnFail(R.drawable.icon_album_bg)
							.cacheInMemory(true)
							.cacheOnDisk(true)
							.displayer(new SimpleBitmapDisplayer())
							.build();
					// Shows the stored cover, with the album placeholder drawable while loading or
					// on failure.
					album.showImage(iconView, getApplicationContext(), option);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	private void initActionBar() {
		this.backImg=(ImageView)findViewById(R.id.title_back);
		title=(TextView)findViewById(R.id.title_name);
		righttext=(TextView)findViewById(R.id.title_rightTv);
		backImg.setOnClickListener(backListener);
		righttext.setOnClickListener(rightListener);
		// Create mode is keyed on the literal "0"; the delete button is hidden there because there
		// is nothing to delete yet.
		if(albumId.equals("0")){
			title.setText("新建相册");
			righttext.setText("确定");
			deleteView.setVisibility(View.GONE);
		}
		else{
			title.setText("编辑相册");
			righttext.setText("保存");
			deleteView.setVisibility(View.VISIBLE);
		}
	}
	private View.OnClickListener backListener=new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			finish();
		}

	};
	private View.OnClickListener rightListener=new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {

			User user = SeuMobileUtil.getCurrentUser();
			if (user == null) {
				finish();
				return;
			}

			String content = nameView.getText().toString();
			// Length is counted in Java chars, so names of 1 to 30 chars pass; a 31-char name is
			// rejected before anything is sent.
			if(content.length()>30){
				toast("相册名称不能超过30个字");
				return ;
			}
			else if(content.length()==0){
				toast("相册名称不能为空");
				return ;
			}
			// No new cover: the album is saved at once, keeping the existing album's cover JSON
			// or, for a new album, an empty AlbumPicture as cover.
			if (filePath == null || filePath.length() == 0) {
				GroupAlbum groupAlbum = new GroupAlbum();
				groupAlbum.setBoxId(boxId);
				groupAlbum.setSubject(content);
				groupAlbum.setCreaterId(ownerId+"");
				groupAlbum.setCreaterName(user.getUserName());

				AlbumPicture picture = new AlbumPicture();
				if (album != null) {
					// Rebuilds the cover object from the stored JSON so the unchanged cover is
					// sent again along with the new name.
					picture = ReflectUtil.fromJsonString(album.getPicContent(), AlbumPicture.class);
					groupAlbum.setAlbumId(albumId);
					groupAlbum.setCreateTime(album.getCreateTime());
					groupAlbum.setPicContent(album.getPicContent());
					groupAlbum.setCount(album.getCount());
				} else {
					groupAlbum.setCreateTime(System.currentTimeMillis() + "");
				}

				groupAlbum.setCoverPicture(picture);
				SeuMobileUtil.createAlbum(groupAlbum);
			} else {

				// The GIF check looks only at how the path ends.
				if(filePath.endsWith("gif")){
					toast("相册封面不支持GIF格式");
					return;
				}
				uploadToServer(content);// 上传到服务器
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the cover picker are handled; a cancelled pick keeps any earlier
		// filePath.
		if (resultCode == RESULT_OK && requestCode == 1000) {
			if(data!=null&&data.getStringExtra("realUrl")!=null){
				filePath = data.getStringExtra("realUrl");
				// Decodes the image scaled down to about the preview's size; decodeFile
				// returns null for an unreadable path, which leaves the view blank.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, options);
				// Before layout the view's size is 0, so the screen size is used as the target
				// instead.
				int reqWidth = iconView.getWidth() > 0 ? iconView.getWidth() : getResources().getDisplayMetrics().widthPixels;
				int reqHeight = iconView.getHeight() > 0 ? iconView.getHeight() : getResources().getDisplayMetrics().heightPixels;
				options.inSampleSize = 1;
				// Doubles the sample size while halving once more still meets both targets; a
				// 4000x3000 image for a 500x500 view goes 1, 2, 4 and stops at 4 because 3000/8 =
				// 375 is below 500, decoding about 1000x750.
				while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
						&& options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
					options.inSampleSize *= 2;
				}
				options.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
				iconView.setImageBitmap(bitmap);
			}
		}
	}

	private void uploadToServer(final String content) {
		File file = new File(filePath);
		// The file size goes to checkNet as a KB string; only checkDone starts the upload, and
		// checkFail does nothing, so the screen stays open.
		final String fileSize = SeuUtil.changeBtoKb(file.length());
		SeuMobileUtil.checkNet(DialogClusterAlbumAddActivity.this, new SeuMobileUtil.CheckNetListener() {
			@Override
			public void checkDone() {
				uploadMethod(content);
			}

			@Override
			public void checkFail() {
			}
		}, fileSize);
	}

	private void uploadMethod(final String content) {
		final File file = new File(filePath);
		// Sets the shared static target on SeuMobileUtil that checkLimitAndSpace reads; the
		// upload itself is handed its target.
		SeuMobileUtil.boxId = "b:" + boxId;
		// Runs in order: the limit and space check, then checkFileExist, whose uploadDone hands
		// back the server resource ids of the image and its thumbnail.
		SeuMobileUtil.checkLimitAndSpace(file.length(), new SeuMobileUtil.CheckLimitSpaceListener() {

			@Override
			public void checkFail() {
			}

			@Override
			public void checkDone() {
				SeuMobileUtil.checkFileExist("", "b:" + boxId, file, new SeuMobileUtil.UploadFileListener() {

					@Override
					public void uploadDone(String resId, String thumbResId) {
						final GroupAlbum groupAlbum = new GroupAlbum();
						groupAlbum.setBoxId(boxId);
						groupAlbum.setSubject(content);
						groupAlbum.setCreaterId(ownerId+"");
						groupAlbum.setCreaterName(SeuMobileUtil.getCurrentUser().getUserName());

						// For an existing album this time is replaced below by its original create
						// time.
						groupAlbum.setCreateTime(System.currentTimeMillis() + "");


						AlbumPicture picture = new AlbumPicture();

						GroupPicture groupPicture = new GroupPicture();
						ChatPic pic = new ChatPic();
						// The cover is recorded as jpg for both picture and thumbnail, and the
						// same object is also stored as JSON in picContent.
						pic.setFormat("jpg");
						pic.setResId(resId);
						groupPicture.setPic(pic);

						ChatThumb chatThumb = new ChatThumb();
						chatThumb.setFormat("jpg");
						chatThumb.setResId(thumbResId);
						groupPicture.setThumb(chatThumb);
						picture.setPicture(groupPicture);
						groupAlbum.setCoverPicture(picture);
						groupAlbum.setPicContent(ReflectUtil.toJsonString(picture));

						if (album != null) {
							groupAlbum.setAlbumId(albumId);
							groupAlbum.setCreateTime(album.getCreateTime());
							// A new cover counts as one more picture: an edited album's count
							// rises by one, a new album starts at 1.
							groupAlbum.setCount(album.getCount() + 1);
						} else {
							groupAlbum.setCreateTime(System.currentTimeMillis() + "");
							groupAlbum.setCount(1);
						}

						SeuMobileUtil.createAlbum(groupAlbum);
					}
				});
			}
		});
	}

	@Subscribe
	public void receiveEvent(NetWorkEvent netEvent) {
		// A GroupAlbum payload is the server's saved album after create or edit; it is stored
		// locally, RESULT_OK goes back to the caller and the screen closes.
		if (netEvent.obj instanceof GroupAlbum) {
			try {
				DBHelper.getInstance(getApplicationContext()).getGroupAlbumDao().createOrUpdate((GroupAlbum) netEvent.obj);
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			toast("保存成功");
			setResult(RESULT_OK);
			DialogClusterAlbumAddActivity.this.finish();
		} else if (netEvent.obj.toString().equals("success")) {
			try {
				DBHelper.getInstance(getApplicationContext()).getGroupAlbumDao().deleteById(albumId);
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			toast("删除成功");
			Intent intent = new Intent(this, DialogClusterAlbumListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
		// Registering here and unregistering in onPause means events posted while this screen is
		// paused are not delivered to receiveEvent.
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
	}
}
