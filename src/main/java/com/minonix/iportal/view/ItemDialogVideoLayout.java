/*
 * Shows a video chat message as a thumbnail with a play button and opens the video in another app
 * when tapped. setChatData loads the thumbnail, hooks up the play button and fixes the cache path
 * from the chat id. A tap sets isPlaying, swaps the button for a progress bar, and then either
 * opens the cached mp4 at once or downloads it to that path first. isPlaying blocks repeated taps
 * while a download is pending.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;

import org.apache.http.Header;

/************************************
 *  内容为视频消息
 ***********************************/

public class ItemDialogVideoLayout extends LinearLayout {
	private Chat chatData;
	
	/**
	 * Set by setChatData to DIALOG_FILE_PATH/<chat id>.mp4; playVideo reads and writes this file.
	 */
	private String path = "";
	
	private SurfaceView videoView;
	
	private ProgressBar progressView;
	
	private ImageView playView;
	
	private ImageView thumbView;
	
	private boolean isPlaying = false;
	
	private Context context;
	
	private DisplayImageOptions photoOptions;
	
	public ItemDialogVideoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.chatData = new Chat();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.item_dialog_model_video, this, true);
		
		this.videoView = (SurfaceView) view.findViewById(R.id.msg_dialog_detail_video_view);
		this.progressView = (ProgressBar) view.findViewById(R.id.msg_dialog_detail_video_progress);
		this.playView = (ImageView) view.findViewById(R.id.msg_dialog_detail_video_play);
		this.thumbView = (ImageView) view.findViewById(R.id.msg_dialog_detail_video_thumb_view);
		this.videoView.setVisibility(View.GONE);
	}

	public Chat getChatData() {
		return chatData;
	}

	public void setChatData(Chat chatData) {
		// The options are rebuilt on every bind: app_icon_bg while loading and on failure, cached
		// in memory and on disk. They must exist before showImage below uses them.
		this.photoOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.app_icon_bg)
		.showImageOnFail(R.drawable.app_icon_bg)   
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.displayer(new SimpleBitmapDisplayer())
		.build();
		this.chatData = chatData;
		this.showImage();
		this.playView.setOnClickListener(playListener);
		// The path must be set before any tap, since playVideo builds its File from it.
		this.path = SettingManager.DIALOG_FILE_PATH + "/" + chatData.getId() + ".mp4";
		this.progressView.setVisibility(View.GONE);
	}
	
	private OnClickListener playListener = new OnClickListener() {
		public void onClick(View v) {
			// A second tap while the first is still loading or downloading is ignored.
			if(isPlaying){
				return;
			}
			isPlaying = true;
			playView.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			String url = SeuUtil.analyzeFileUrl(chatData.getChatVideo().getVideo().getResId(), chatData.getId());
			playVideo(url);
		}
	};
	
	private void playVideo(String url){
		RequestParams params = new RequestParams();
		File file = new File(path);
		File parentFile = file.getParentFile();
		if(!parentFile.exists()){
			parentFile.mkdirs();
		}
		// A non-empty cached file skips the network; an empty one is downloaded again.
		if(file.exists() && file.length() > 0){
			progressView.setVisibility(View.GONE);
			thumbView.setVisibility(View.VISIBLE);
			playView.setVisibility(View.VISIBLE);
			// The file is opened through its provider URI. isPlaying is reset on success or failure;
			// after an empty download it stays true and further taps are ignored.
			FileUtil.openFile(context, path, "mp4");
			isPlaying = false;
		}else{
			// The cache file is handed to the handler, and success opens the file at path.
			SeuHttpClient.getClient().get(url, params, new SudyFileHttpResponseHandler(file) {

				@Override
				public void onSuccess(int statusCode, Header[] headers, File response) {
					if(response.exists() && response.length() > 0){
						progressView.setVisibility(View.GONE);
						thumbView.setVisibility(View.VISIBLE);
						playView.setVisibility(View.VISIBLE);
						
						FileUtil.openFile(context, path, "mp4");
						isPlaying = false;
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable error, File response) {
					// On failure the play button returns and taps work again, but the thumbnail's
					// visibility is left as it was.
					progressView.setVisibility(View.GONE);
					playView.setVisibility(View.VISIBLE);
					isPlaying = false;
				}
			});
		}
		
	}
	
	private void showImage(){
		// The chat id is forwarded to ChatVideo.showImage together with the thumbnail view and the
		// options.
		this.chatData.getChatVideo().showImage(this.thumbView, getContext(), photoOptions, this.chatData.getId());
	}
}
