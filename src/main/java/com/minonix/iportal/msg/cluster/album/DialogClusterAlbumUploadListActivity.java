/*
 * Lists the pictures of one album that are still pending upload, meaning the stored AlbumPicture
 * rows whose state is not 0 for the album id from the launching Intent, and lets the user cancel
 * or retry them. onCreate reads the extras, wires the list and calls initData, which refills from
 * the database the one list the adapter also holds. While resumed, the activity is registered on
 * the event bus: progress events update row views found by tag, and network events drop a finished
 * row or mark a failed one with state 3. Tapping a failed row runs uploadToServer, then
 * uploadPics.
 */
package com.minonix.iportal.msg.cluster.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.NetWorkEvent;
import com.minonix.iportal.event.ProgressEvent;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.xlistview.XListView;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DialogClusterAlbumUploadListActivity extends SudyActivity {

    private String albumId;
    /**
     * Loaded in initData and read by the adapter's getView for every row title.
     */
    private GroupAlbum album;
    private XListView listView;

    /**
     * Assigned in initData, which onCreate runs before any click handler can fire; used to delete
     * a cancelled row and to save new resource ids.
     */
    private Dao<AlbumPicture, String> picDao;

    private GroupAlbumUploadListAdapter adapter;
    /**
     * This same list instance is handed to the adapter, so it is only cleared, filled or trimmed
     * in place and then followed by notifyDataSetChanged, never reassigned.
     */
    private List<AlbumPicture> data = new ArrayList<AlbumPicture>();
    private String boxId;
    private long ownerId;
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_dialog_group_album_list);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("正在上传");
        setTitleBack(true, 0);
        setToolBarColor(R.color.primaryColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boxId = intent.getStringExtra("boxId");
        albumId = intent.getStringExtra("albumId");
        ownerId = SeuMobileUtil.getCurrentUserId();

        listView = (XListView) findViewById(R.id.group_album_listview);
        adapter = new GroupAlbumUploadListAdapter(getApplicationContext(), data);
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// list positions are offset by the pull-to-refresh header
				final AlbumPicture pic = data.get(position - 1);
				// On confirm, the database row is deleted first, the in-memory row is removed even
				// if that delete fails, and then the transfer task keyed by the photo id is
				// stopped.
				AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
					@Override
					public void onConfirm() {
						try {
							picDao.delete(pic);
						} catch (SQLException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
						// pic was taken from data itself, so remove finds this exact element.
						data.remove(pic);
						adapter.notifyDataSetChanged();
						
						FileDownMngr.getInstance().stopTask(pic.getPhotoId());
					}
				}, "确定取消本次上传？");
					
				// Returning true consumes the long press, so the item click listener does not also
				// fire for it.
				return true;
			}
		});
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Same header offset as the long press: list position 1 is data index 0.
				AlbumPicture pic = data.get(position-1);
				// state 3: upload failed, retry on click
				if (pic.getState()==3){
					uploadToServer(pic);
				}
			}
		});
        
        initData();
    }
    
    /**
     * Rebuilds a GroupPicture from the stored picContent JSON to find the local file. It returns
     * silently when the JSON, the picture or its path is missing or empty. Otherwise the file size
     * goes to the network check, and only checkDone continues to uploadPics; checkFail does
     * nothing, so the row keeps state 3.
     */
    private void uploadToServer(final AlbumPicture pic){
    	GroupPicture mPic = ReflectUtil.fromJsonString(pic.getPicContent(), GroupPicture.class);
    	File file = null;
    	if(mPic != null && mPic.getPic() != null && mPic.getPic().getPath() != null && mPic.getPic().getPath().length() > 0){
    		file = new File(mPic.getPic().getPath());
    	}
    	if(file == null){
    		return;
    	}
    	// File.length() gives 0 for a file that does not exist, so a vanished local file still
    	// reaches the network check.
    	String sizeStr = SeuUtil.changeBtoKb(file.length());
    	
    	SeuMobileUtil.checkNet(this, new SeuMobileUtil.CheckNetListener() {
			
			@Override
			public void checkDone() {
				uploadPics(pic);
			}
			
			@Override
			public void checkFail() {
				
			}
		}, sizeStr);
    }
    
    /**
     * checkFileExist reports resource ids for the picture and its thumbnail. The listener passed
     * to uploadAlbumPicture is empty, so this screen changes the row only through the bus handlers
     * below.
     */
    private void uploadPics(final AlbumPicture pic){
    	SeuMobileUtil.checkFileExist(pic, new SeuMobileUtil.UploadFileListener() {
    		
    		@Override
    		public void uploadDone(String picResId, String thumbResId) {
    			
    			// An empty picture id means no resource id came back; the list is reloaded from
    			// the database instead of starting the upload.
    			if (picResId.equals("")){
    				initData();
    			}else{
    				pic.getPicture().getPic().setResId(picResId);
    				pic.getPicture().getThumb().setResId(thumbResId);
    				// The JSON is rewritten so the stored picContent carries the new resource ids,
    				// and the next retry reads them through uploadToServer.
    				pic.setPicContent(ReflectUtil.toJsonString(pic.getPicture()));
    				try {
    					// Saved before the upload starts, so a failed upload still leaves the ids
    					// in the database.
    					picDao.createOrUpdate(pic);
    				} catch (SQLException e1) {
    					e1.printStackTrace();
    					SeuLogUtil.error(e1);
    				}
    				
    				SeuMobileUtil.uploadAlbumPicture(pic, new SeuMobileUtil.UploadFileListener() {
    					
    					@Override
    					public void uploadDone(String picResId, String thumbResId) {
    					}
    				});
    			}		
    		}
    	});
    }
    
    
    /**
     * The two extra keys must match the ones onCreate reads.
     */
    public static void startActivity(Context context,String boxId,String albumId){
        Intent intent = new Intent(context,DialogClusterAlbumUploadListActivity.class);
        intent.putExtra("boxId", boxId);
        intent.putExtra("albumId", albumId);
        context.startActivity(intent);
    }

    /**
     * Clears and refills the shared list in place so the adapter's reference stays valid, and also
     * reassigns picDao and album.
     */
    private void initData(){
    	data.clear();
        try {
        	picDao = DBHelper.getInstance(this).getAlbumPictureDao();
        	album = DBHelper.getInstance(this).getGroupAlbumDao().queryForId(albumId);
        	// Rows with state 0 are excluded; every other state for this album, including the
        	// failed state 3, is shown.
        	List<AlbumPicture> _data = DBHelper.getInstance(this).getAlbumPictureDao().queryBuilder().where().ne("state", 0).and().eq("albumId", albumId).query();
        	data.addAll(_data);
            adapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }
    
    @Override
	public void onResume() {
		ImageLoader.getInstance().resume();
		// Registering here and unregistering in onPause means the @Subscribe handlers run only
		// while the screen is in the foreground; the two calls must stay paired.
		BusProvider.getInstance().register(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		// Pausing the shared image loader stops new image loads while the screen is hidden;
		// onResume resumes it.
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

    
  //监听进度条变化
    @Subscribe 
    public void acceptProgressEvent(ProgressEvent event){
    		// Only events with state 0 move the progress. The percent comes from
    		// SettingManager.FILE_PROCESS and defaults to 100 when the id is absent. For example,
    		// id "p1" mapped to 40 sets the bar to 40 and the tip to "40%".
    		if (event.state == 0) {
    			String id = event.id;
    			int process = 100;
    			if (SettingManager.FILE_PROCESS.containsKey(id)) {
    				process = SettingManager.FILE_PROCESS.get(id);
    			} 
    			// Tags are set in getView, so only rows that are currently visible match; an
    			// off-screen row returns null and is skipped.
    			ProgressBar bar = (ProgressBar) listView.findViewWithTag(id);
    			if (bar != null) {
    				bar.setVisibility(View.VISIBLE);
    				bar.setProgress(process);
    			}
    			
    			TextView tipView = (TextView) listView.findViewWithTag("TIP_" + id);
    			if(tipView != null) {
    				tipView.setText(process + "%");
    			}
    		}
    }
    
    @Subscribe 
    public void acceptNetWorkEvent(NetWorkEvent event){
    		if(event.obj.toString().equals("upload_success")){
    			Log.e("acceptNetWorkEvent","上传成功了一个");
    			// A probe object with only the photo id set is removed; which row, if any, matches
    			// depends on AlbumPicture.equals.
    			AlbumPicture pic = new AlbumPicture();
    			pic.setPhotoId(event.id);
    			data.remove(pic);
    			adapter.notifyDataSetChanged();
    		}else if(event.obj.toString().equals("upload_failure")){
    			Log.e("acceptNetWorkEvent","上传失败了一个");
    			// Every row with the matching photo id gets state 3, which getView shows as a red
    			// retry tip and which onItemClick then accepts for a retry.
    			for (AlbumPicture pic:data){
    				if (pic.getPhotoId().equals(event.id)){
    					pic.setState(3);
    				}
    			}
    			adapter.notifyDataSetChanged();
    		}
    }

    /**
     * Renders the activity's list, whose reference replaces the field's empty initial list, and
     * reads the outer album for each row title.
     */
    class GroupAlbumUploadListAdapter extends BaseAdapter{

        private List<AlbumPicture> data = new ArrayList<AlbumPicture>();
        private LayoutInflater mInflater;
        private Context context;
        private DisplayImageOptions options;

        public GroupAlbumUploadListAdapter(Context context,List<AlbumPicture> data){
            this.data=data;
            this.context=context;
            this.mInflater= LayoutInflater.from(context);
            // The album placeholder shows while an image loads and when it fails; results are
            // cached in memory and on disk.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.icon_album_bg)
                    .showImageOnFail(R.drawable.icon_album_bg)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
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
            // Uses the position as the id, so ids are not stable when rows are removed.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated only when there is no recycled view; otherwise its holder is
            // read back from the view's tag.
            AlbumPicture mPic = data.get(position);

            ViewHolder holder = null;
            View view = null;
            
            if(convertView == null){
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.item_dialog_group_album_upload_list, null);
                holder.iconView=(ImageView)view.findViewById(R.id.item_group_album_upload_icon);
                holder.nameView=(TextView)view.findViewById(R.id.item_group_album_upload_name);
                holder.tipView = (TextView)view.findViewById(R.id.item_group_album_upload_tip);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.item_group_album_upload_progress);
            }else{
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            
            mPic.showImage(holder.iconView, context, options);
            holder.nameView.setText("上传照片到《" + album.getSubject() + "》");
            
            // State 3 shows a red retry tip, and every other state shows the queued text.
            if (mPic.getState() == 3){
            	holder.tipView.setText("重试");
            	holder.tipView.setTextColor(context.getResources().getColor(R.color.red_tip));
            }else{
            	holder.tipView.setText("排队中");
            	holder.tipView.setTextColor(context.getResources().getColor(R.color.dialog_text_bg));
            }
            
            // These tags must match the lookups in acceptProgressEvent. They are reset on each
            // bind so a recycled view points at its current photo id.
            holder.tipView.setTag("TIP_" + mPic.getPhotoId());
            holder.progressBar.setTag(mPic.getPhotoId());
            view.setTag(holder);

            return view;
        }

        class ViewHolder{
            ImageView iconView;
            TextView nameView;
            TextView tipView;
            ProgressBar progressBar;
        }
    }
}
