/*
 * Shows a voice chat message with its length in seconds and plays it when tapped. setChatData
 * picks toImage or fromImage from the chat's in/out value and installs the matching click
 * listener. A tap either starts or stops playback, depending on the RecordHelper state. Playback
 * uses a cached mp3 named after the chat id, downloading it first if it is missing or empty, and
 * then swaps the icon for a looping three-frame animation. A StateListener restores the static
 * icon when the helper reports state 0 or an error.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.util.RecordHelper;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;

import org.apache.http.Header;

/************************************
 *  内容为音频消息
 ***********************************/

public class ItemDialogSoundLayout extends LinearLayout{
	private Chat chatData;
	
	private TextView lengthText;

	private RecordHelper mRecorder;
	
	public ImageView fromImage;

	private ImageView toImage;
	
	
	public ItemDialogSoundLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A placeholder, so getChatData is non-null before setChatData is called.
		this.chatData = new Chat();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.item_dialog_model_sound, this, true);
		
		this.fromImage = (ImageView) view.findViewById(R.id.msg_dialog_detail_sound_other);
		this.lengthText = (TextView) view.findViewById(R.id.msg_dialog_detail_sound_length);
		this.toImage = (ImageView) view.findViewById(R.id.msg_dialog_detail_sound_my);
	}

	public Chat getChatData() {
		return chatData;
	}

	@SuppressLint("DefaultLocale")
	public void setChatData(Chat chatData) {
		this.chatData = chatData;
		
		//时长
		String timeLength = String.format("%.1f", ((float)chatData.getChatSound().getAudio().getTimeLength() / 1000));
		this.lengthText.setText(timeLength);
		
		// A value of 1 shows toImage and plays with isMe set to true; any other value uses
		// fromImage.
		if(chatData.getInOut() == 1){
			this.toImage.setVisibility(View.VISIBLE);
			this.fromImage.setVisibility(View.GONE);
			this.setOnClickListener(toListener);
		}else{
			this.fromImage.setVisibility(View.VISIBLE);
			this.toImage.setVisibility(View.GONE);
			this.setOnClickListener(fromListener);
		}
	}
	
	/**
	 * Both listeners follow one rule: with no helper yet, or with helper state 0, a tap starts
	 * playback; otherwise it stops it. They differ only in the isMe flag they pass on.
	 */
	OnClickListener fromListener = new OnClickListener() {
		public void onClick(View v) {
			if(mRecorder == null || mRecorder.getmState() == 0){
				String url = SeuUtil.analyzeFileUrl(chatData.getChatSound().getAudio().getResId(), chatData.getId());
				playAudio(url, false);
			}else{
				stopPlayAudio();
			}
		};
	};
	
	OnClickListener toListener = new OnClickListener() {
		public void onClick(View v) {
			if(mRecorder == null || mRecorder.getmState() == 0){
				String url = SeuUtil.analyzeFileUrl(chatData.getChatSound().getAudio().getResId(), chatData.getId());
				playAudio(url, true);
			}else{
				stopPlayAudio();
			}
		};
	};
	
	private void playAudio(String url, final boolean isMe){
		RequestParams params = new RequestParams();
		// Voice files are cached per chat id, so a second tap plays the local copy instead of
		// downloading again.
		final String filePath = SettingManager.DIALOG_VOICE_PATH + "/" + chatData.getId() + ".mp3";
		File file = new File(filePath);
		File parentFile = file.getParentFile();
		if(!parentFile.exists()){
			parentFile.mkdirs();
		}
		// An empty file counts as missing and is fetched again.
		if(file.exists() && file.length() > 0){
			if(mRecorder == null){
				// The helper is obtained lazily on first playback, so stopPlayAudio is only
				// reached once it exists.
				mRecorder = RecordHelper.getInstance();
			}
			mRecorder.startPlayback(file.getAbsolutePath());
			
			//创建帧动画
			AnimationDrawable aniDrawable = new AnimationDrawable();
			int dur = 500;
			// Frames 1 to 3 of the chosen icon set run 500 ms each and loop, so one cycle lasts
			// 1.5 s; the names are resolved at runtime with SeuUtil.SUDY_TAG as the package.
			for(int i = 1; i < 4; i++){
				String drawableStr = null;
				if(isMe){
					drawableStr = "chatto_voice_playing_f" + i;
				}else{
					drawableStr = "chatfrom_voice_playing_f" + i;
				}
				int resID = getResources().getIdentifier(drawableStr, "drawable", SeuUtil.SUDY_TAG);
				Drawable fromDrawable = getResources().getDrawable(resID);
				aniDrawable.addFrame(fromDrawable, dur);
			}
			aniDrawable.setOneShot(false);
			
			if(isMe){
				toImage.setVisibility(View.VISIBLE);
				fromImage.setVisibility(View.GONE);
				toImage.setImageDrawable(aniDrawable);
			}else{
				
				fromImage.setVisibility(View.VISIBLE);
				toImage.setVisibility(View.GONE);
				fromImage.setImageDrawable(aniDrawable);
			}
			aniDrawable.start();
			// A new StateListener is given this animation and side, so it can stop the animation
			// and restore the static icon.
			mRecorder.setOnStateChangedListener(new StateListener(aniDrawable, isMe));
		}else{
			SeuHttpClient.getClient().get(url, params, new SudyFileHttpResponseHandler(file) {
				@Override
				public void onSuccess(int statusCode, Header[] headers, File response) {
					// Playback starts only if the downloaded file is non-empty; otherwise nothing
					// changes, and the next tap downloads again.
					if(response.exists() && response.length() > 0){
						if(mRecorder == null){
							mRecorder = RecordHelper.getInstance();
						}
						
						mRecorder.startPlayback(response.getAbsolutePath());
						
						//创建帧动画
						AnimationDrawable aniDrawable = new AnimationDrawable();
						int dur = 500;
						for(int i = 1; i < 4; i++){
							String drawableStr = null;
							if(isMe){
								drawableStr = "chatto_voice_playing_f" + i;
							}else{
								drawableStr = "chatfrom_voice_playing_f" + i;
							}
							int resID = getResources().getIdentifier(drawableStr, "drawable", SeuUtil.SUDY_TAG);
							Drawable fromDrawable = getResources().getDrawable(resID);
							aniDrawable.addFrame(fromDrawable, dur);
						}
						aniDrawable.setOneShot(false);
						
						if(isMe){
							toImage.setVisibility(View.VISIBLE);
							fromImage.setVisibility(View.GONE);
							toImage.setImageDrawable(aniDrawable);
						}else{
							
							fromImage.setVisibility(View.VISIBLE);
							toImage.setVisibility(View.GONE);
							fromImage.setImageDrawable(aniDrawable);
						}
						aniDrawable.start();
						mRecorder.setOnStateChangedListener(new StateListener(aniDrawable, isMe));
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable error, File response) {}
			});
		}
	}
	
	private void stopPlayAudio(){
		// Relies on the caller's check that mRecorder is non-null.
		mRecorder.stopPlayback();
		
	}
	
	class StateListener implements RecordHelper.OnStateChangedListener {
		private AnimationDrawable animationDrawable;
		private boolean isMe;
		
		public StateListener(AnimationDrawable animationDrawable, boolean isMe){
			this.animationDrawable = animationDrawable;
			this.isMe = isMe;
		}

		public void onStateChanged(int state) {
			// Only state 0 resets the icon; other states leave the animation running.
			if(state == 0){
				animationDrawable.stop();
				if(isMe){
					toImage.setVisibility(View.VISIBLE);
					fromImage.setVisibility(View.GONE);
					toImage.setImageResource(R.drawable.chatto_voice_playing_f);
				}else{
					fromImage.setVisibility(View.VISIBLE);
					toImage.setVisibility(View.GONE);
					fromImage.setImageResource(R.drawable.chatfrom_voice_playing_f);
				}
			}
		}

		/**
		 * Any error resets the icon the same way as state 0.
		 */
		public void onError(int error) {
			animationDrawable.stop();
			if(isMe){
				toImage.setVisibility(View.VISIBLE);
				fromImage.setVisibility(View.GONE);
				toImage.setImageResource(R.drawable.chatto_voice_playing_f);
			}else{
				fromImage.setVisibility(View.VISIBLE);
				toImage.setVisibility(View.GONE);
				fromImage.setImageResource(R.drawable.chatfrom_voice_playing_f);
			}
		}
		
    }
}
