/*
 * Shows a preview of a chat file that is already on the device, described by a ChatFile passed as
 * the "chatFile" extra. onCreate reads the path and format, binds the views and wires the forward
 * button, then initView picks either a full image view or an icon-and-name layout from the file
 * type of the format. In both branches initEvent gives the open button a listener that passes the
 * stored path and format to FileUtil.openFile. Forwarding wraps the file in a ChatDocument, builds
 * a type-12 chat from its JSON and sends it to the conversation picker marked as native.
 */
package com.minonix.iportal.msg.file;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.msg.dialog.DialogRefSelectConvActivity;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.ReflectUtil;

import java.io.File;

public class DialogFileNativeDetailActivity extends SudyActivity {

	/**
	 * Absolute path of the file on the device, copied from the ChatFile in onCreate; used both to
	 * show a picture and to open the file.
	 */
	private String localPath;
	/**
	 * Format of the file; it decides the picture or icon layout, which icon is shown and how
	 * FileUtil opens the file.
	 */
	private String format;

	private ImageView picView;
	private LinearLayout otherLayout;
	private ImageView headView;
	private TextView nameView;
	private TextView downloadOpenView;
	private TextView transmitView;
	private ChatFile chatFile;

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_msg_file_normal);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleName("文件预览");
		setTitleBack(true, 0);
		setToolBarColor(R.color.primaryColor);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// The starting intent must carry a ChatFile under "chatFile"; every later step reads from
		// it.
		this.chatFile = (ChatFile) bundle.get("chatFile");

		this.localPath = chatFile.getPath();
		this.format = chatFile.getFormat();

		picView = (ImageView) this.findViewById(R.id.msg_file_pic);
		otherLayout = (LinearLayout) this.findViewById(R.id.msg_file_other);
		headView = (ImageView) this.findViewById(R.id.msg_file_head);
		nameView = (TextView) this.findViewById(R.id.msg_file_name);
		downloadOpenView = (TextView) this.findViewById(R.id.msg_file_download_open);
		transmitView = (TextView) this.findViewById(R.id.msg_file_transmit);

		transmitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The path is read again from chatFile at click time; its last segment becomes the
				// name of the forwarded document.
				String path = chatFile.getPath();
				File file = new File(path);
				ChatDocument doc = new ChatDocument();
				doc.setFile(chatFile);
				doc.setName(file.getName());
				// 12: 文件消息类型
				Chat chat = ChatOperationUtil.refChat(getApplicationContext(), ReflectUtil.toJsonString(doc),
						12);
				// 设置为本地文件预览
				chat.setDeliverStatus(1);
				Intent intent = new Intent(getApplicationContext(), DialogRefSelectConvActivity.class);
				intent.putExtra("refChat", chat);
				// Only this screen adds "isNative"; the network preview starts the same picker
				// without it.
				intent.putExtra("isNative", 1);
				startActivity(intent);
			}
		});

		initView();
	}

	private void initView() {
		DisplayImageOptions mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer()).build();

		// Only the type string "pic" gets the image view; any other type falls through to the
		// icon-and-name layout.
		if (FileUtil.getFileTypeByFormat(this, format).equals("pic")) {
			// 如果是图片文件
			picView.setVisibility(View.VISIBLE);
			otherLayout.setVisibility(View.GONE);
			initEvent();
			ImageLoader.getInstance().displayImage("file:///" + localPath, picView, mOptions);
		} else {
			// 如果不是图片文件
			otherLayout.setVisibility(View.VISIBLE);
			picView.setVisibility(View.GONE);

			// 初始化头像和名称
			ImageUtil.showFileImage(headView, format, this);
			File file = new File(localPath);
			nameView.setText(file.getName());

			// 初始化打开按钮
			initEvent();
		}
	}

	private void initEvent() {
		// 初始化下载打开按钮
		downloadOpenView.setText(getResources().getString(R.string.msg_file_open_bt));
		downloadOpenView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String path = localPath;
				FileUtil.openFile(getApplicationContext(), path, format);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The loader and the event bus are resumed and registered here and paused and unregistered
		// in onPause, so both stay paired with the visible lifecycle.
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
	}

}
