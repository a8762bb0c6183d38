/*
 * Shows the pictures of one group album in a swipeable pager with a "current/total" counter and
 * each picture's remark. onCreate loads the album's AlbumPicture rows for albumId and boxId from
 * the local database, newest first, and initImage finds the page of currentPhotoId so the pager
 * opens on it. The more button or the menu key opens DialogSavePicActivity for the page on screen,
 * passing the image URL and whether the user may delete. When that screen returns RESULT_OK the
 * shown photo is dropped from the list and the pager is rebuilt with the first photo as current,
 * or the screen closes once the list is empty.
 */
package com.minonix.iportal.msg.cluster.album;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.msg.dialog.DialogSavePicActivity;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.ZoomImageView;

import java.sql.SQLException;
import java.util.List;

public class DialogClusterAlbumPictureActivity extends SudyActivity {

	private ImageView backImg;
	private TextView title;
	private GifMovieView rightView;
	private String boxId;
	private String albumId;
	private List<AlbumPicture> photoList;
	private String currentPhotoId;
	private ViewPager viewPager;
	private TextView centerView;
	private MyAdapter myAdapter;

	/**
	 * Index of currentPhotoId in photoList, set by initImage and used as the pager's first page;
	 * stays 0 when the id is not found.
	 */
	private int position = 0;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isNeedToolbar=false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_pic_scan);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		centerView = (TextView) findViewById(R.id.text);

		Bundle bundle = getIntent().getExtras();
		albumId = bundle.getString("albumId");
		currentPhotoId = bundle.getString("currentPhotoId");
		if(bundle.getString("boxId")!=null)
			boxId = bundle.getString("boxId");

		try {
			// Ordering by createTime descending puts the newest picture on page 0; a row must
			// match both albumId and boxId.
			photoList = DBHelper.getInstance(getApplicationContext()).getAlbumPictureDao().queryBuilder().orderBy("createTime", false).where().eq("albumId", albumId).and()
					.eq("boxId", boxId).query();

		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}
		initActionBar();

		initImage();
		myAdapter = new MyAdapter(photoList);
		viewPager.setAdapter(myAdapter);
		viewPager.setOnPageChangeListener(pageListener);
		viewPager.setCurrentItem(position);
	}

	private void initActionBar() {
		this.backImg=(ImageView)findViewById(R.id.title_back);
		title=(TextView)findViewById(R.id.title_name);
		rightView=(GifMovieView)findViewById(R.id.title_rightTv);
		backImg.setOnClickListener(backListener);
		title.setText("");
		rightView.setImageResource(R.drawable.more2x);
		rightView.setOnClickListener(rightListener);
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

			passToSaveActivity();
		}
	};

	private void initImage() {
		// Scans the whole list; the counter changes only on a match, so an unknown id leaves it as
		// it was. A match at index 2 of 5 shows "3/5".
		for (int i = 0; i < photoList.size(); i++) {
			if (currentPhotoId.equals(photoList.get(i).getPhotoId())) {
				position = i;
				centerView.setText((position + 1) + "/" + photoList.size());
			}
		}
	}

	/**
	 * Pages are plain inflated views, each returned as its own key object, which is why
	 * isViewFromObject compares by identity.
	 */
	public class MyAdapter extends PagerAdapter {

		private List<AlbumPicture> photoList;
		private DisplayImageOptions options;
		private LayoutInflater inflater;

		public MyAdapter(List<AlbumPicture> photoList) {
			this.photoList = photoList;

			options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_album_bg).showImageOnFail(R.drawable.icon_album_bg).cacheInMemory(true).cacheOnDisk(true)
					.displayer(new SimpleBitmapDisplayer()).build();
			inflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
			return photoList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			View view = (View) object;

			// A Bitmap tagged on the page is recycled as the page is destroyed to free its memory;
			// untagged pages are only removed.
			if (view.getTag() != null && view.getTag() instanceof Bitmap) {
				((Bitmap) (view.getTag())).recycle();
			}
			((ViewPager) container).removeView(view);
		}

		@SuppressLint("InflateParams")
		@Override
		public Object instantiateItem(final View container, final int position) {
			AlbumPicture albumPicture = photoList.get(position);

			View view = null;
			ImageView imageView = null;
			TextView textView = null;
			// Inflated without a parent and then added to the pager by hand, since the pager owns
			// its page views.
			view = inflater.inflate(R.layout.item_group_album_picture_scan, null);
			imageView = (ZoomImageView) view.findViewById(R.id.image);
			textView = (TextView) view.findViewById(R.id.text);

			// Loads the picture into the zoomable view with the placeholder options built in the
			// constructor.
			albumPicture.showImage(imageView, getApplicationContext(), options, true);
			textView.setText(albumPicture.getRemark() == null ? "" : albumPicture.getRemark());
			((ViewPager) container).addView(view);

			return view;
		}
	}

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// The counter follows the leftmost visible page during a scroll, so swiping from the
			// third page back to the second already shows "2/n".
			centerView.setText((arg0 + 1) + "/" + photoList.size());
		}

		@Override
		public void onPageSelected(int arg0) {
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	@Override
	public void onBackPressed() {
		// Reports RESULT_OK on every back press, whether or not anything was deleted.
		setResult(RESULT_OK);
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 82 is KeyEvent.KEYCODE_MENU, so the hardware menu key acts like the more button; the key
		// still goes on to the default handling.
		if (keyCode == 82) {
			passToSaveActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void passToSaveActivity() {
		// Works on the page on screen; currentPhotoId is taken from it, so the id sent below
		// matches the photo shown.
		AlbumPicture selectPic = photoList.get(viewPager.getCurrentItem());
		currentPhotoId = selectPic.getPhotoId();

		Intent intent = new Intent(getApplicationContext(), DialogSavePicActivity.class);

		GroupPicture picture = ReflectUtil.fromJsonString(selectPic.getPicContent(), GroupPicture.class);
		// The image URL is only passed when the stored picture JSON has a non-empty resource id;
		// otherwise the extra is left out.
		if (picture != null && picture.getPic() != null && picture.getPic().getResId() != null && !picture.getPic().getResId().equals("")) {
			intent.putExtra("imgUrl", SeuUtil.analyzeFileUrl(picture.getPic().getResId(), selectPic.getPhotoId()));
		}

		// hasDelete tells the next screen whether the current user is a manager or master of the
		// box.
		if (ClusterUtil.checkClusterManagerOrMaster(this, boxId)) {
			intent.putExtra("hasDelete", true);
		} else {
			intent.putExtra("hasDelete", false);
		}

		intent.putExtra("currentPhotoId", currentPhotoId);
		intent.putExtra("albumId", albumId);
		intent.putExtra("boxId", boxId);

		// Request code 5017 is the one matched in onActivityResult.
		startActivityForResult(intent, 5017);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 5017) {
			if (resultCode == RESULT_OK) {
				AlbumPicture albumPicture = new AlbumPicture();
				albumPicture.setPhotoId(currentPhotoId);
				// remove uses AlbumPicture.equals, so the entry goes only if equality matches on
				// the photo id set here.
				photoList.remove(albumPicture);
				if (photoList.size() > 0) {
					currentPhotoId = photoList.get(0).getPhotoId();
					initImage();
					myAdapter.notifyDataSetChanged();
					// Setting the adapter again rebuilds every page from the shortened list.
					viewPager.setAdapter(myAdapter);
				} else {
					finish();
				}
			}
		}
	}
}
