/*
 * Reads the album, its normal photos and its pending count from the local database on every
 * resume, and shows them in a grid of square cells. Taps open the photo viewer at that photo, the
 * pending bar opens the upload list, the title button opens the upload screen, and managers get an
 * edit button for the album. Nothing is written here; other screens change the data, and this one
 * rereads it when it comes back.
 */
package com.minonix.iportal.msg.cluster.album;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.SeuLogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册照片: the photos of one group album ("albumId", "boxId"), newest first. Photos still queued
 * for upload are counted in a bar that opens the upload list; the title button uploads more, and
 * the group's managers can edit or delete the album.
 */
public class DialogClusterAlbumActivity extends SudyActivity {

	private String boxId;
	private String albumId;
	private GridView gridView;
	private TextView uploadingView;
	private TextView emptyView;
	/**
	 * Only STATE_NORMAL photos of this album, newest first; the adapter and the click listener
	 * index into it.
	 */
	private List<AlbumPicture> photos = new ArrayList<AlbumPicture>();
	private PhotoAdapter adapter;
	/**
	 * Album placeholder for loading and failure, cached in memory and on disk.
	 */
	private DisplayImageOptions options;

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_dialog_group_album);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleBack(true, 0);
		setTitleRightText("上传");
		setToolBarColor(R.color.primaryColor);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boxId = getIntent().getStringExtra("boxId");
		albumId = getIntent().getStringExtra("albumId");

		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_album_bg)
				.showImageOnFail(R.drawable.icon_album_bg).cacheInMemory(true).cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer()).build();

		gridView = (GridView) findViewById(R.id.dialog_group_album_photos);
		uploadingView = (TextView) findViewById(R.id.dialog_group_album_uploading);
		emptyView = (TextView) findViewById(R.id.dialog_group_album_empty);
		adapter = new PhotoAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(DialogClusterAlbumActivity.this, DialogClusterAlbumPictureActivity.class);
				intent.putExtra("albumId", albumId);
				intent.putExtra("boxId", boxId);
				// Positions match photos, so the tapped cell's photo id is passed.
				intent.putExtra("currentPhotoId", photos.get(position).getPhotoId());
				startActivity(intent);
			}
		});
		uploadingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogClusterAlbumUploadListActivity.startActivity(DialogClusterAlbumActivity.this, boxId, albumId);
			}
		});

		// Only the group's creator and managers may rename or delete the album.
		if (ClusterUtil.checkClusterManagerOrMaster(this, boxId)) {
			View editView = findViewById(R.id.dialog_group_album_edit);
			editView.setVisibility(View.VISIBLE);
			editView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DialogClusterAlbumActivity.this, DialogClusterAlbumAddActivity.class);
					intent.putExtra("boxId", boxId);
					intent.putExtra("albumId", albumId);
					startActivity(intent);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with pause in onPause, so image loading stops while the screen is hidden.
		ImageLoader.getInstance().resume();
		// Uploads, deletions and edits happen on other screens, so the album is read again here.
		initData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	private void initData() {
		// Cleared first, so a failed query leaves an empty grid rather than old photos.
		photos.clear();
		long uploading = 0;
		try {
			GroupAlbum album = DBHelper.getInstance(this).getGroupAlbumDao().queryForId(albumId);
			// A missing album row gives the generic title.
			setTitleName(album == null ? "相册" : album.getSubject());
			// Filtered by album, box and normal state, and sorted by createTime descending.
			photos.addAll(DBHelper.getInstance(this).getAlbumPictureDao().queryBuilder().orderBy("createTime", false)
					.where().eq("albumId", albumId).and().eq("boxId", boxId).and().eq("state", AlbumPicture.STATE_NORMAL).query());
			// Pending photos are those in any state other than normal, counted by album id alone.
			uploading = DBHelper.getInstance(this).getAlbumPictureDao().queryBuilder()
					.where().eq("albumId", albumId).and().ne("state", AlbumPicture.STATE_NORMAL).countOf();
		} catch (SQLException e) {
			// If the count query fails after the photos have loaded, uploading stays 0 and the bar
			// is hidden.
			SeuLogUtil.error(e);
		}
		if (uploading > 0) {
			// Example: 3 pending photos show "3张照片正在上传".
			uploadingView.setText(uploading + "张照片正在上传");
			uploadingView.setVisibility(View.VISIBLE);
		} else {
			uploadingView.setVisibility(View.GONE);
		}
		// When every photo is still uploading, the empty view shows alongside the pending bar.
		emptyView.setVisibility(photos.size() == 0 ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_rightTv) {
			// Opens the upload screen with this album's box and id; new photos appear after
			// onResume rereads.
			Intent intent = new Intent(this, DialogClusterAlbumUploadActivity.class);
			intent.putExtra("boxId", boxId);
			intent.putExtra("albumId", albumId);
			startActivity(intent);
		} else {
			super.onClick(v);
		}
	}

	private class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_dialog_group_album_photo, parent, false);
				// Square cells: four columns with five 4dp gaps.
				int side = (getResources().getDisplayMetrics().widthPixels - UICommonUtil.dp2px(DialogClusterAlbumActivity.this, 4) * 5) / 4;
				// Only set when a cell is inflated, so recycled cells keep their size; for
				// example, 1080 px wide with 4 dp at 12 px gives (1080 − 60) / 4 = 255 px per
				// side.
				convertView.setLayoutParams(new AbsListView.LayoutParams(side, side));
			}
			// The row view itself is passed as the ImageView, so the root of the item layout must
			// be one.
			photos.get(position).showImage((ImageView) convertView, DialogClusterAlbumActivity.this, options);
			return convertView;
		}
	}
}
