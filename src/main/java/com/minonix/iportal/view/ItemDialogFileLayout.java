/*
 * Fills an inflated file-message row from a Chat: icon, file name, size, a state label and a
 * progress bar. setChatData does all binding in one pass; the name lookup and the download check
 * share one key built from the message's file ids, and the progress value comes from the shared
 * SettingManager.FILE_PROCESS map keyed by chat id.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SettingManager;

import java.io.File;

public class ItemDialogFileLayout extends LinearLayout {
	private DisplayImageOptions photoOptions;
	/**
	 * Starts as an empty Chat so getChatData returns a non-null object before setChatData is
	 * called.
	 */
	private Chat chatData = new Chat();

	private ImageView fileIconView;
	private TextView fileTitleView;
	private TextView fileSizeView;
	private TextView fileDownloadState;
	private ProgressBar fileDownloadProcess;

	public ItemDialogFileLayout(Context context, AttributeSet attrs) {
		super(context, attrs);



		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.item_dialog_model_file, this, true);
		fileIconView = (ImageView)view.findViewById(R.id.msg_dialog_detail_file_icon);
		fileTitleView = (TextView)view.findViewById(R.id.msg_dialog_detail_file_title);
		fileSizeView = (TextView)view.findViewById(R.id.msg_dialog_detail_file_size);
		fileDownloadState = (TextView)view.findViewById(R.id.msg_dialog_detail_file_download);
        fileDownloadProcess = (ProgressBar)view.findViewById(R.id.msg_dialog_detail_file_download_process);
	}
	
	public Chat getChatData() {
		return chatData;
	}

	public void setChatData(Chat chatData) {
		photoOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer())
				.build();
		this.chatData = chatData;
		
		// Must follow building photoOptions and assigning chatData, since showImage reads both
		// fields.
		showImage();
		String key;
		// The key is imFileId_imFileResId when an im file id is set, else chatId_resId, or chatId_
		// with an empty tail when the document has no file.
		if(chatData.getImFileId().length()>0){
			key = chatData.getImFileId()+"_"+chatData.getImFileResId();
		}else {
			key = chatData.getId()+"_"+(chatData.getChatDocument().getFile()!=null?chatData.getChatDocument().getFile().getResId():"");
		}
		String name = FileState.loadFileName(getContext(),key);
		// A stored name for the key wins; a null or empty one falls back to the document's own
		// name.
		if(name==null||name.length()<=0){
			name = chatData.getChatDocument().getName();
		}
		fileTitleView.setText(name);
		// A missing file object shows size 0, and the incoming branch then shows not downloaded.
		long size = chatData.getChatDocument().getFile()!=null?chatData.getChatDocument().getFile().getSize():0;
		fileSizeView.setText(FileUtil.changeBtoKb(size));
		// inOut 0 takes the receiving branch: it reads downloaded only when the path can be built,
		// FileState marks the key downloaded and a file exists at the format directory plus name.
		// Otherwise upload state 1 means sent.
		if(chatData.getInOut()==0){
			String path = chatData.getChatDocument().getFile()!=null?FileUtil.getFilePathByFormat(getContext(), chatData.getChatDocument().getFile().getFormat())+name:null;
			File file = path!=null?new File(path):null;
			if(file!=null&&FileState.downLoadState(getContext(), key)&&file.exists()){
				fileDownloadState.setText("已下载");
			}else {
				fileDownloadState.setText("未下载");
			}
		}else {
			if(chatData.getUploadState()==1){
				fileDownloadState.setText("已发送");
			}else {
				fileDownloadState.setText("未发送");
			}
		}
		// Shows the bar only while FILE_PROCESS has an entry for this chat id, using that value as
		// progress; the bar's tag carries the chat id either way.
		if (SettingManager.FILE_PROCESS.containsKey(chatData.getId())) {
			fileDownloadProcess.setVisibility(View.VISIBLE);
			fileDownloadProcess.setProgress(SettingManager.FILE_PROCESS.get(chatData.getId()));
		} else {
			fileDownloadProcess.setVisibility(View.GONE);
		}
        fileDownloadProcess.setTag(chatData.getId());
	}
	
	private void showImage() {
		chatData.getChatDocument().showImage(fileIconView, getContext(), photoOptions, chatData.getId());
	}
}
