/*
 * Shows the photo albums of one group box in a pull-to-refresh list. On open or refresh it asks
 * the server for the box's albums when the network is up, replaces the stored album table with the
 * reply on a background thread, and then reloads the list from the local database. Every path,
 * including server failure and offline mode, ends in localQueryAlbums, which fills the list and
 * ends the refresh. The "type" extra chooses what a tap does: open the album, or return its id to
 * the caller.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.cluster.album.DialogClusterAlbumActivity;
import com.minonix.iportal.msg.cluster.album.DialogClusterAlbumAddActivity;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogClusterAlbumListActivity extends SudyActivity implements XListView.IXListViewListener{

	private ImageView backImg;
	private TextView title;
	private GifMovieView rightView;

	private XListView listView;
	private GifMovieView emptyView;
	/**
	 * Shared by reference with GroupAlbumAdapter, so clearing or filling this list and then
	 * calling notifyDataSetChanged is enough to redraw the rows.
	 */
	private List<GroupAlbum> data = new ArrayList<GroupAlbum>();
	private GroupAlbumAdapter adapter;
	private String boxId;
	/**
	 * "0" opens the tapped album; "1" returns the tapped album's id as the activity result. Any
	 * other value makes a tap do nothing.
	 */
	private String type = "0";//两种type  0 打开相册  1 返回选中的相册
	/**
	 * Shared between the background insert task and localQueryAlbums; insertDB uses whatever DAO
	 * was last assigned here, so it must be set before insertDB runs.
	 */
	private Dao<GroupAlbum, String> albumDao;
	private long ownerId ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_group_album_list);
		
		Intent intent = getIntent();
		boxId = intent.getStringExtra("boxId");
		// Overwrites the default "0" with the caller's extra.
		type = intent.getStringExtra("type");
		ownerId = SeuMobileUtil.getCurrentUserId();
		initActionBar();

		listView = (XListView) findViewById(R.id.group_album_listview);

		adapter = new GroupAlbumAdapter(getApplicationContext(), data);
		listView.setAdapter(adapter);
		// Only pull-down refresh is turned on, so onLoadMore is left empty.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(type.equals("0")){
					Intent intent = new Intent(DialogClusterAlbumListActivity.this, DialogClusterAlbumActivity.class);
					intent.putExtra("boxId", boxId);
					// The clicked position runs one ahead of the data list, so position 1 maps to
					// data.get(0).
					intent.putExtra("albumId", data.get(position-1).getAlbumId());
					startActivity(intent);
					// Clears the new-content flag and saves it, so the tip badge stays hidden when
					// onResume reloads the rows from the database.
					GroupAlbum da = data.get(position-1);
					da.setHasNew(0);
					try {
						DBHelper.getInstance(activity).getGroupAlbumDao().createOrUpdate(da);
					} catch (SQLException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
				}else if(type.equals("1")){
					// Picker mode hands the album id back through setResult and closes the screen.
					Intent intent = new Intent();
					intent.putExtra("albumId", data.get(position-1).getAlbumId());
					setResult(RESULT_OK,intent);
					finish();
				}
			}
		});
		// The empty view first shows the loading animation; localQueryAlbums switches it to the
		// no-data image when nothing is found.
		emptyView = SeuUtil.setListEmptyView(this, listView, R.drawable.iportal_loading);//设置空布局
		//默认查询数据
		initData();
	}

	private void initData(){
		PreferenceUtil.getInstance(this).queryCacheUserLong("DIALOG_GROUP_ALBUM_LIST");
		// Online it fetches from the server, which reloads locally when it finishes; offline it
		// shows only what is already stored.
		if (NetWorkHelper.isNetworkAvailable(DialogClusterAlbumListActivity.this.activity)) {
			httpQueryAlbums();
		} else {
			localQueryAlbums();
		}
	}

	private void initActionBar(){
		backImg = (ImageView) findViewById(R.id.title_back);
		title = (TextView) findViewById(R.id.title_name);
		rightView = (GifMovieView)findViewById(R.id.title_rightTv);

		backImg.setOnClickListener(backListener);
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.right);
		
		title.setText("相册");
		//群创建者和管理员能够添加相册
		if(ClusterUtil.checkClusterManagerOrMaster(this,boxId)){
			rightView.setBackground(getResources().getDrawable(R.drawable.add));
			rl.setOnClickListener(rightListener);
		}
	}

	@Override
	public void onBackPressed() {
		exitActivity();
	}

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(DialogClusterAlbumListActivity.this, DialogClusterAlbumAddActivity.class);
			intent.putExtra("boxId", boxId);
			// Album id "0" is passed to the add screen. Request code 5014 is the code
			// onActivityResult checks before reloading the list.
			intent.putExtra("albumId", "0");
			startActivityForResult(intent, 5014);
		};
	};
	private void exitActivity() {
		finish();
	}

	/**
	 * 查询群相册
	 */
	private void httpQueryAlbums() {
		RequestParams params = new RequestParams();
		params.put("boxId", boxId);
		// The callbacks run on the main thread, so they may touch the list and start the AsyncTask
		// directly.
		SeuHttpClient.getClient().post(Urls.GROUP_QUERY_ALBUM_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// Falls back to the stored albums, which also stops the refresh spinner.
				localQueryAlbums();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The sync time is stored even when the reply later turns out to be an error.
				PreferenceUtil.getInstance(DialogClusterAlbumListActivity.this).saveCacheUser("DIALOG_GROUP_ALBUM_LIST", System.currentTimeMillis());//缓存同步查询最新数据的时间
				if (response != null) {
					try {
						String result = response.getString("result");
						// A result of "1" marks success; any other value logs the server's
						// "reason" and shows the cached albums.
						if (result.equals("1")) {
							JSONArray array = response.getJSONArray("data");
							GroupAlbum ga = null;
							List<GroupAlbum> datas = new ArrayList<GroupAlbum>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject jso = array.getJSONObject(i);
								ga =  ReflectUtil.fromJsonString(jso.toString(), GroupAlbum.class);
								// Keeps the cover picture as a JSON string for storage, with "{}"
								// when the album has no cover. Each album is tagged with this box
								// so the box filter in localQueryAlbums can find it.
								ga.setPicContent(ga.getCoverPicture()!=null?ReflectUtil.toJsonString(ga.getCoverPicture()):"{}");
								ga.setBoxId(boxId);
								datas.add(ga);
							}
							// Database writes run off the main thread, and the list is reloaded
							// afterwards in onPostExecute.
							new InsertDBTask().execute(datas);
						} else {
							localQueryAlbums();
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						localQueryAlbums();
						SeuLogUtil.error(e);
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

	/**
	 * Replaces the stored albums in the background, then refreshes the visible list on the main
	 * thread.
	 */
	class InsertDBTask extends AsyncTask<Object, Integer, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			List<GroupAlbum> datas = (List<GroupAlbum>) params[0];
			try {
				albumDao = DBHelper.getInstance(getApplicationContext()).getGroupAlbumDao();
				// Deletes every stored album, not only this box's, before the fresh list is
				// inserted.
				albumDao.executeRaw("delete from t_m_groupalbum ");
				insertDB(datas);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs even if the delete or the insert threw, so the screen always leaves the
			// refreshing state.
			localQueryAlbums();
			super.onPostExecute(result);
		}

	}

	private void insertDB(final List<GroupAlbum> albums) throws Exception {

		// Runs all createOrUpdate calls as one ORMLite batch instead of one commit per album.
		albumDao.callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				for (GroupAlbum album : albums) {
					albumDao.createOrUpdate(album);
				}

				return null;
			}
		});
	}

	private void localQueryAlbums() {
		GroupAlbum album = null;

		// The list is cleared first, so a query failure leaves it empty instead of stale.
		data.clear();
		try {
			albumDao = DBHelper.getInstance(getApplicationContext()).getGroupAlbumDao();
			// Reads only the stored albums of the current box.
			List<GroupAlbum> messages = albumDao.queryBuilder().orderBy("createTime", false).where().eq("boxId", boxId).query();
			int size = messages.size();
			for (int i = 0; i < size; i++) {
				album = messages.get(i);
				data.add(album);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		
		// An empty result swaps the loading animation for the no-data image.
		if(data.size() == 0){
			emptyView.setMovieResource(R.drawable.no_data);
		}
		
		adapter.notifyDataSetChanged();
		// Resetting the flag here lets the next pull-down start a new refresh.
		isRefreshing = false;
		listView.stopRefresh();

	}

	@Override
	public void onLoadMore() {
		
	}

	/**
	 * Guards against overlapping refreshes. A second pull while one is running is ignored until
	 * localQueryAlbums resets it.
	 */
	private boolean isRefreshing = false;
	
	@Override
	public void onRefresh() {
		if (!isRefreshing) {
			isRefreshing = true;
			data.clear();
			adapter.notifyDataSetChanged();
			// Resets the stored sync time to zero before reloading.
			PreferenceUtil.getInstance(this).saveCacheUser("DIALOG_GROUP_ALBUM_LIST", 0L);
			initData();
		}
	}

	class GroupAlbumAdapter extends BaseAdapter {

		private List<GroupAlbum> data = new ArrayList<GroupAlbum>();
		private Context context;
		private LayoutInflater mInflater;
		private DisplayImageOptions options;

		public GroupAlbumAdapter(Context context, List<GroupAlbum> data) {
			// Keeps the activity's own list rather than a copy; the initial empty list is
			// replaced.
			this.data = data;
			this.context = context;
			mInflater = LayoutInflater.from(context);
			options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_album_bg)
					.showImageOnFail(R.drawable.icon_album_bg)
					.cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			final GroupAlbum album = data.get(position);

			if (view == null) {
				holder = new ViewHolder();
				view = mInflater.inflate(R.layout.item_dialog_group_album_list, null);
				holder.iconView = (ImageView) view.findViewById(R.id.item_group_album_icon);
				holder.nameView = (TextView) view.findViewById(R.id.item_group_album_name);
				holder.countView = (TextView) view.findViewById(R.id.item_group_album_count);
				holder.tipView = (TextView) view.findViewById(R.id.item_group_album_has);
				
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			holder.nameView.setText(album.getSubject());
			holder.countView.setText(album.getCount() + "张");
			// hasNew 0 hides the new-content tip; any other value shows it.
			if(album.getHasNew() == 0){
				holder.tipView.setVisibility(View.GONE);
			}else{
				holder.tipView.setVisibility(View.VISIBLE);
			}
			album.showImage(holder.iconView, context, options);

			// The holder is set as the tag on every call, so a recycled view always returns its
			// holder through getTag.
			view.setTag(holder); // 设置ViewHolder对象
			return view;
		}

		class ViewHolder {

			ImageView iconView;
			TextView nameView;
			TextView countView;
			TextView tipView;
		}

	}

	@Override
	public void onResume() {
		// Image loading is resumed here and paused in onPause. Reloading from the database on
		// return picks up changes made in the album or add screens.
		ImageLoader.getInstance().resume();
		super.onResume();
		localQueryAlbums();
	}

    @Override
    public void onPause() {
        ImageLoader.getInstance().pause();
        super.onPause();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only a successful return from the add-album screen triggers a reload.
    	if(requestCode == 5014 && resultCode == RESULT_OK){
    		localQueryAlbums();
    	}
    }
}
