/*
 * Shows a location chat message in one of two forms, chosen by whether the position carries an
 * embedded thumbnail. With a thumbnail, the name and address fill their own views, and an
 * ImageTask decodes the embedded data into a JPEG file on a background thread and then loads that
 * file into the icon view. Without one, a single underlined line with a leading icon holds both
 * the name and the address. The task remembers the Chat it was started for and draws only if that
 * is still the current message.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/************************************
 *  内容为位置消息
 ***********************************/
public class ItemDialogPositionLayout extends LinearLayout{
	private FrameLayout hasThumbView;
	private ImageView positionView;
	private TextView nameView;
	private TextView addressView;
	private TextView noThumbView;
	
	private Chat chatData;
		
	public ItemDialogPositionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A placeholder Chat, so getChatData returns non-null before setChatData is called.
		this.chatData = new Chat();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);      
		View view = inflater.inflate(R.layout.item_dialog_model_position, this, true);
		
		this.hasThumbView = (FrameLayout) view.findViewById(R.id.msg_dialog_detail_position_has_thumb);
		this.positionView = (ImageView) view.findViewById(R.id.msg_dialog_detail_position_icon);
		this.nameView = (TextView) view.findViewById(R.id.msg_dialog_detail_position_name);
		this.addressView = (TextView) view.findViewById(R.id.msg_dialog_detail_position_address);
		this.noThumbView = (TextView) view.findViewById(R.id.msg_dialog_detail_position_no_thumb);
	}

	public Chat getChatData() {
		return chatData;
	}

	public void setChatData(Chat chatData) {
		this.chatData = chatData;
		if(this.hasThumb()){
			this.hasThumbView.setVisibility(View.VISIBLE);
			this.noThumbView.setVisibility(View.GONE);
			this.nameView.setText(chatData.getChatPosition().getName());
			this.addressView.setText(chatData.getChatPosition().getAddress());
			new ImageTask().execute();
		}else{
			this.hasThumbView.setVisibility(View.GONE);
			this.noThumbView.setVisibility(View.VISIBLE);
			// The leading space at index 0 is a slot that the ImageSpan below covers with the
			// icon; for example, name Park and address Main St give " :Park , Main St" with the
			// icon in place of the space.
			String thumbStr = " :" + chatData.getChatPosition().getName() + " , " + chatData.getChatPosition().getAddress();
			SpannableStringBuilder spanBuilder = new SpannableStringBuilder(thumbStr);
			Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_position_no_pic);
			spanBuilder.setSpan(new ImageSpan(this.getContext(), bmp), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			this.noThumbView.setText(spanBuilder);
			// setFlags replaces every paint flag with the underline flag, so anti-aliasing has to
			// be turned back on in the next step.
			this.noThumbView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			this.noThumbView.getPaint().setAntiAlias(true);
		}
	}
	
	private boolean hasThumb(){
		// True only when the thumb exists and its embedded string is non-null and non-empty.
		if(this.chatData.getChatPosition().getThumb() != null 
				&& this.chatData.getChatPosition().getThumb().getEmbed() != null 
				&& this.chatData.getChatPosition().getThumb().getEmbed().length() > 0){
			return true;
		}
		return false;
	}
	
	class ImageTask extends AsyncTask<Object, Object, String>{
		/**
		 * Captured when the task is created, right after setChatData assigns chatData, so
		 * onPostExecute can tell whether the view has since been given another message.
		 */
		private final Chat chat = chatData;

		@Override
		protected String doInBackground(Object... params) {
			String path = SettingManager.DIALOG_IMAGE_PATH + "/" + chat.getId() + ".jpg";
			File file = new File(path);
			// An existing file for this chat id is reused without decoding again.
			if(!file.exists()){
				try {
					Bitmap  bitmap = ImageUtil.base64ToBitmap(chat.getChatPosition().getThumb().getEmbed(), "", "");
					File parentFile = file.getParentFile();
					if(!parentFile.exists()){
						parentFile.mkdirs();
					}
					FileOutputStream fos = new FileOutputStream(file);  
					// JPEG quality 20 keeps the cached thumbnail small. The stream is closed
					// after writing.
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);  
					} finally {
						fos.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				} catch (IOException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				
			}
			// The path is returned whether or not the write succeeded.
			return path;
		}

		@Override
		protected void onPostExecute(String path) {
			// This is a reference comparison, so a recycled row now bound to a different Chat
			// skips the stale image.
			if (chat == chatData) {
				ImageLoader.getInstance().displayImage("file:///" + path, positionView);
			}
			super.onPostExecute(path);
		}
		
	}
}
