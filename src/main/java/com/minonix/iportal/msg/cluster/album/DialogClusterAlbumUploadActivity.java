/*
 * Lets the user choose up to 20 local images for a group album, shows them in a grid that ends
 * with an "add" placeholder cell, and uploads them. Images picked in another screen come back
 * through onActivityResult into mDataList, which is the same list instance the adapter draws from.
 * The header's upload action turns every entry that has a real path into an AlbumPicture. After a
 * network check, those records are saved and the album count is raised locally. The pictures are
 * then uploaded one at a time by a recursive chain that advances the index field.
 */
package com.minonix.iportal.msg.cluster.album;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.publicarticle.PublishArticleCreatePhoto;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.image.ImageFile;
import com.minonix.iportal.msg.dialog.DialogClusterAlbumListActivity;
import com.minonix.iportal.publication.SelectArticlePicWindow;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.xlistview.SimpleScrollGridView;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.RandomUtils;

/**
 * 群相册上传图片
 * */
public class DialogClusterAlbumUploadActivity extends SudyActivity {

	/**
	 * AlbumPicture records built when upload is pressed; rebuilt from mDataList on each press and
	 * walked by index during the upload chain.
	 */
	private List<AlbumPicture> mData = new ArrayList<AlbumPicture>();
	/**
	 * Shared with the adapter, so edits here appear after notifyDataSetChanged; the entry whose
	 * thumb url equals the placeholder marker sits last while fewer than 20 images are chosen.
	 */
	private List<PublishArticleCreatePhoto> mDataList = new ArrayList<PublishArticleCreatePhoto>();
	private DialogClusterAlbumUploadAdapter mAdapter;
	private GroupAlbum album;

	private DisplayImageOptions options;

	private SimpleScrollGridView mGridView;
	private EditText mRemarkView;
	private TextView mNameView;

	/**
	 * boxId and albumId start from intent extras; albumId is replaced when another album is picked
	 * (request 5015).
	 */
	private String boxId;
	private String albumId;
	private long ownerId;
	private Dao<AlbumPicture, String> picDao;

	private ImageView backImg;
	private TextView title;
	private TextView righttext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_group_album_upload);

		Intent intent = getIntent();
		boxId = intent.getStringExtra("boxId");
		albumId = intent.getStringExtra("albumId");
		ownerId = SeuMobileUtil.getCurrentUserId();

		mGridView = (SimpleScrollGridView) findViewById(R.id.dialog_group_album_upload_photos);
		mRemarkView = (EditText)findViewById(R.id.dialog_group_album_upload_remark);
		mNameView = (TextView)findViewById(R.id.dialog_group_album_upload_name);
		LinearLayout nameLayout = (LinearLayout)findViewById(R.id.dialog_group_album_upload_name_layout);

		// These run before the adapter is built, so the grid starts with exactly one placeholder
		// cell and the album name is already shown.
		initActionBar();
		initView();
		initPlus();

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_album_bg)
				.showImageOnFail(R.drawable.icon_album_bg)
				.displayer(new SimpleBitmapDisplayer())
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();

		mAdapter = new DialogClusterAlbumUploadAdapter(this, mDataList, options);
		this.mGridView.setAdapter(mAdapter);
		// If the removal leaves no placeholder at the end (the list was full at 20), one is
		// appended. Example: 20 images, remove one, leaving 19 plus a new placeholder, so 20
		// cells. Returning true consumes the long press, so onItemClick does not also fire.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
				// the "add" placeholder cell cannot be removed
				if (!mDataList.get(position).getThumbUrl().equals("2130838099")){
					AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
						@Override
						public void onConfirm() {
							mDataList.remove(position);

							if (!mDataList.get(mDataList.size()-1).getThumbUrl().equals("2130838099")) {
								PublishArticleCreatePhoto p = new PublishArticleCreatePhoto();
								p.setThumbUrl("2130838099");
								mDataList.add(p);
							}

							mAdapter.notifyDataSetChanged();
						}
					}, "您确定要移除该图片吗？");
				}

				return true;
			}
		});

		// Only a tap on the trailing placeholder opens the picker. It passes the already-chosen
		// images, without the placeholder, plus a limit of 20, under request code 1000.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position ==  mDataList.size()-1 && mDataList.get(mDataList.size() - 1).getThumbUrl().equals("2130838099")){

					ArrayList<ImageFile> selectImages = new ArrayList<ImageFile>();
					for (PublishArticleCreatePhoto photo : mDataList) {
						if(photo.getThumbUrl().equals("2130838099")){
							continue;
						}else{
							ImageFile img = new ImageFile(photo.getOriUrl());
							img.setThumbPath(photo.getThumbUrl());
							selectImages.add(img);
						}
					}
					Intent intent = new Intent(DialogClusterAlbumUploadActivity.this, SelectArticlePicWindow.class);
					intent.putExtra("limitCount",20);
					intent.putExtra("selectImages", selectImages);
					startActivityForResult(intent, 1000);
				}
			}
		});

		// Opens the album list for this box with type "1"; the chosen album comes back as request
		// 5015.
		nameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DialogClusterAlbumUploadActivity.this,DialogClusterAlbumListActivity.class);
				intent.putExtra("type", "1");
				intent.putExtra("boxId",boxId);
				startActivityForResult(intent, 5015);
			}
		});
	}

	/**
	 * Also called after the album changes. On SQLException the error is logged and the previous
	 * album and name are left in place.
	 */
	private void initView() {
		try {
			picDao = DBHelper.getInstance(this).getAlbumPictureDao();
			album = DBHelper.getInstance(this).getGroupAlbumDao().queryForId(albumId);
			mNameView.setText(album.getSubject());
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Appends one placeholder entry; callers start from an empty or freshly cleared list so only
	 * one exists.
	 */
	private void initPlus() {
		if (mDataList == null) {
			return;
		}
			PublishArticleCreatePhoto p = new PublishArticleCreatePhoto();
			p.setThumbUrl("2130838099");
			mDataList.add(p);
		
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			DialogClusterAlbumUploadActivity.this.finish();
		}
	};

	/**
	 * Without a current user the screen just closes. Otherwise a remark longer than 60 characters
	 * is rejected before anything is built, and every new picture gets the same remark.
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (SeuMobileUtil.getCurrentUser() == null) {
				DialogClusterAlbumUploadActivity.this.finish();
			} else {
				if(mRemarkView.getText().toString().length()>60){
					DialogClusterAlbumUploadActivity.this.toast("相册图片描述不能超过60个字");
					return;
				}
				File file;

				mData.clear();
				for (int i = 0; i < mDataList.size(); i++) {
					PublishArticleCreatePhoto p = mDataList.get(i);
					// The placeholder has no realUrl, so it is skipped here along with any other
					// entry lacking one.
					if (TextUtils.isEmpty(p.getRealUrl())) {
						continue;
					}

					file = new File(p.getRealUrl());
					AlbumPicture pic = createPicture(file);
					mData.add(pic);
				}

				uploadToServer();
			}
		}
	};

	private void initActionBar() {
		backImg = (ImageView)findViewById(R.id.title_back);
		title = (TextView)findViewById(R.id.title_name);
		righttext = (TextView)findViewById(R.id.title_rightTv);

		backImg.setOnClickListener(backListener);
		title.setText("上传照片");
		righttext.setText("上传");
		righttext.setOnClickListener(rightListener);
	}

	/**
	 * Position in mData of the next picture in the upload chain; it is only ever incremented.
	 */
	private int index = 0;

	/**
	 * Sums the file sizes of the paths read back from each picture's JSON content and passes the
	 * result, converted by changeBtoKb, to the network check. In checkDone, records are saved
	 * first, then the upload chain starts, and the screen returns RESULT_OK and finishes without
	 * waiting for the chain. checkFail does nothing, so the screen stays open.
	 */
	private void uploadToServer() {
		SeuMobileUtil.boxId = "b:" + boxId;
		long size = 0;
		for (AlbumPicture pic : mData) {
			GroupPicture albumPic = ReflectUtil.fromJsonString(pic.getPicContent(), GroupPicture.class);
			if (albumPic != null && albumPic.getPic() != null && albumPic.getPic().getPath() != null
					&& albumPic.getPic().getPath().length() > 0) {
				File file = new File(albumPic.getPic().getPath());
				size += file.length();
			}
		}
		String sizeStr = SeuUtil.changeBtoKb(size);

		SeuMobileUtil.checkNet(this, new SeuMobileUtil.CheckNetListener() {
			@Override
			public void checkDone() {
				try {
					insertDB(mData);
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				uploadPics();
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void checkFail() {

			}
		}, sizeStr);
	}

	/**
	 * Handles one picture per call; the next call is made from the upload callbacks, so pictures
	 * go strictly in mData order. A picture no longer found in the database is skipped. Otherwise
	 * its state goes from 2 (set in createPicture) to 1 before the file check. An empty result
	 * from checkFileExist moves on without calling uploadAlbumPicture. A non-empty result and
	 * message become the resIds of the picture and thumbnail, and the JSON content is rewritten
	 * before the album upload. The album upload's callback advances regardless of outcome, and the
	 * chain ends when index reaches mData.size().
	 */
	private void uploadPics() {
		if (index < mData.size()) {
			final AlbumPicture pic = mData.get(index);
			try {
				AlbumPicture item = picDao.queryForId(pic.getPhotoId());
				if (item == null) {
					index++;
					uploadPics();
					return;
				}

				pic.setState(1);
				picDao.createOrUpdate(pic);
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}


			SeuMobileUtil.checkFileExist(pic, new SeuMobileUtil.UploadFileListener() {
				@Override
				public void uploadDone(String result, String message) {
					if (result.equals("")) {
						index++;
						uploadPics();
						return;
					} else {
						pic.getPicture().getPic().setResId(result);
						pic.getPicture().getThumb().setResId(message);
						pic.setPicContent(ReflectUtil.toJsonString(pic.getPicture()));
						try {
							picDao.createOrUpdate(pic);
						} catch (SQLException e1) {
							e1.printStackTrace();
							SeuLogUtil.error(e1);
						}
					}

					SeuMobileUtil.uploadAlbumPicture(pic, new SeuMobileUtil.UploadFileListener() {
						@Override
						public void uploadDone(String result, String message) {
							index++;
							uploadPics();
						}
					});
				}
			});
		}
	}

	/**
	 * Builds a new record whose photoId is a random long as text. The picture part carries the
	 * absolute file path, while the thumbnail has no path. Both resIds are empty until the upload
	 * fills them. picContent is the JSON of this same GroupPicture, which uploadToServer parses to
	 * find the path.
	 */
	private AlbumPicture createPicture(File file) {
		AlbumPicture pic = new AlbumPicture();
		pic.setAlbumId(albumId);
		pic.setBoxId(boxId);
		pic.setCreaterId(ownerId + "");
		pic.setPhotoId(RandomUtils.nextLong() + "");
		pic.setCreaterName(SeuMobileUtil.getCurrentUser().getUserName());
		pic.setCreateTime(System.currentTimeMillis() + "");

		GroupPicture gp = new GroupPicture();
		ChatPic cp = new ChatPic();
		cp.setFormat("jpg");
		cp.setResId("");
		cp.setPath(file.getAbsolutePath());

		gp.setPic(cp);
		ChatThumb ct = new ChatThumb();
		ct.setFormat("jpg");
		ct.setResId("");

		gp.setThumb(ct);
		pic.setPicture(gp);
		pic.setIsCover(0);
		pic.setRemark(mRemarkView.getText().toString());
		pic.setState(2);
		pic.setSubCreateTime(DateUtil.getSubTime(System.currentTimeMillis()));
		pic.setPicContent(ReflectUtil.toJsonString(gp));

		return pic;
	}

	/**
	 * Writes each picture, then adds the batch size to the album count and updates the album row.
	 * Example: a count of 5 plus 3 pictures gives 8.
	 */
	private void insertDB(List<AlbumPicture> pics) throws Exception {
		for (AlbumPicture pic : pics) {
			picDao.createOrUpdate(pic);
		}

		album.setCount(album.getCount() + pics.size());
		Dao<GroupAlbum, String> albumDao = DBHelper.getInstance(this).getGroupAlbumDao();
		albumDao.update(album);
	}

	/**
	 * Image loading is resumed and the bus registered here, paired with pause and unregister in
	 * onPause.
	 */
	@Override
	public void onResume() {
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK) {
			return;
		}

		// With a list of selections, the whole grid is rebuilt: clear, add a placeholder, then
		// insert each image just before the last cell. Example with 20 picked: after the 20th
		// insert the list holds 21, so the last element, the placeholder, is removed, leaving 20
		// images and no add cell. The thumb path is also stored as realUrl, which is the path the
		// upload step reads.
		if (requestCode == 1000) {
			if(data!=null){
				ArrayList<ImageFile> selectImages = (ArrayList<ImageFile>)data.getExtras().get("selectImages");

				if(selectImages!=null && selectImages.size()>0){
					mDataList.clear();
					this.initPlus();
					for (ImageFile imageFile : selectImages) {
						PublishArticleCreatePhoto p = new PublishArticleCreatePhoto();
						p.setThumbUrl(imageFile.getThumbPath());
						p.setRealUrl(imageFile.getThumbPath());
						p.setOriUrl(imageFile.getPath());

						mDataList.add(mDataList.size()-1, p);
						if(mDataList.size()>20){
							mDataList.remove(mDataList.size()-1);
						}
					}
				}else{
					// Without a list, a single image arrives as thumbUrl and oriUrl extras and is
					// inserted before the last cell, under the same 20-entry cap.
					String path = data.getStringExtra("thumbUrl");
					String orignalPath = data.getStringExtra("oriUrl");

					PublishArticleCreatePhoto p = new PublishArticleCreatePhoto();
					p.setThumbUrl(path);
					p.setRealUrl(path);
					p.setOriUrl(orignalPath);

					mDataList.add(mDataList.size()-1, p);
					if(mDataList.size()>20){
						mDataList.remove(mDataList.size()-1);
					}
				}

				mAdapter.notifyDataSetChanged();
			}
		}else if(requestCode == 5015){
			// The album changes only when the result carries an albumId; images already chosen
			// stay in the grid.
			String alumId = data.getStringExtra("albumId");
			if(alumId!=null){
				albumId = data.getStringExtra("albumId");
				initView();
			}
		}
	}
}
