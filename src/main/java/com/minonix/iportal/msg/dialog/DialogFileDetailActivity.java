/*
 * Shows a preview screen for one file that comes either as a chat message document or as a group
 * file, both read from the launching intent, and lets the user download, open or forward it.
 * initView works out a per-message key, the display name and the local save path. checkFileExist
 * then sets the hasDownload and downLoading flags, and initDownloadState turns them into the label
 * and click action of the download/open button. Downloads run through FileDownMngr under the id
 * chatId. The progressChange listener, attached only between onResume and onPause, moves the flags
 * forward as progress and completion events arrive, and picture files are fetched as soon as the
 * screen opens.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.GroupFile;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;
import java.sql.SQLException;

public class DialogFileDetailActivity extends SudyActivity {

	public static RequestHandle handle;
	private ImageView headView;
	private TextView nameView;
	private TextView downloadOpenView;
	private TextView transmitView;
	private LinearLayout otherLayout;
	private ImageView picView;
	private ProgressBar progressBar;
	private TextView progressText;

	/**
	 * Whichever of doc and file is non-null picks the branch: every method tests doc first and
	 * falls back to file.
	 */
	private ChatDocument doc;
	private GroupFile file;

	private String docName;
	private String format;
	private long length;
	private String downloadUrl;
	private String filePath;
	/**
	 * Starts as filePath plus the bare file name; checkFileExist may switch it to the path stored
	 * in the message, and downloadFile to the name FileState.reNameFile returns, so read it only
	 * after those have run.
	 */
	private String localPath;
	// 当前消息ID
	private String msgResId;
	private String chatId;
	// 判断本地文件是否存在
	private boolean hasDownload = false;
	// 正在下载
	private boolean downLoading = false;

	private Chat chat;

	// 图片显示配置
	private DisplayImageOptions photoOptions;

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
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		chatId = intent.getStringExtra("chatId");
		doc = (ChatDocument) intent.getExtras().get("doc");
		file = (GroupFile) intent.getExtras().get("file");
		picView = (ImageView) findViewById(R.id.msg_file_pic);
		otherLayout = (LinearLayout) findViewById(R.id.msg_file_other);
		headView = (ImageView) findViewById(R.id.msg_file_head);
		nameView = (TextView) findViewById(R.id.msg_file_name);
		downloadOpenView = (TextView) findViewById(R.id.msg_file_download_open);
		transmitView = (TextView) findViewById(R.id.msg_file_transmit);
		progressBar = (ProgressBar) findViewById(R.id.msg_dialog_detail_file_download_process);
		progressText = (TextView) findViewById(R.id.msg_dialog_detail_file_download_text);
		transmitView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Chat refChat = null;
				if (doc != null) {
					ChatFile chatFile = doc.getFile();
					// Forwarded copies point back at their source: a resId "r9" in chat "c1"
					// becomes "ref:c1:r9", while a null or empty resId, or one already starting
					// with "ref", is left as it is so it is not wrapped twice.
					if (chatFile.getResId() != null
							&& chatFile.getResId().length() > 0
							&& !chatFile.getResId().startsWith("ref"))
						chatFile.setResId("ref:" + chatId + ":"
								+ chatFile.getResId());
					refChat = ChatOperationUtil.refChat(
							getApplicationContext(),
							ReflectUtil.toJsonString(doc),
							12);
					// The chat row is reloaded so the forwarded message can take over its deliver
					// status; if the lookup fails or finds no row, status 3 is used instead.
					try {
						chat = DBHelper.getInstance(getApplicationContext())
								.getChatDao().queryForId(chatId);
					} catch (SQLException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
					refChat.setDeliverStatus(chat == null ? 3
							: chat.getDeliverStatus());
				} else {
					// Group files carry no ChatDocument, so one is built from the file's ChatFile
					// and name before being serialized, and its deliver status is fixed at 2.
					ChatDocument document = new ChatDocument();
					ChatFile chatFile = file.getFile();
					if (chatFile.getResId().length() > 0
							&& !chatFile.getResId().startsWith("ref")) {
						chatFile.setResId("ref:" + chatId + ":"
								+ chatFile.getResId());
					}
					document.setFile(chatFile);
					document.setName(file.getName());
					refChat = ChatOperationUtil.refChat(
							getApplicationContext(),
							ReflectUtil.toJsonString(document),
							12);
					refChat.setDeliverStatus(2);

				}
				Intent intent = new Intent(getApplicationContext(),
						DialogRefSelectConvActivity.class);
				// The prepared message goes to DialogRefSelectConvActivity as the refChat extra.
				intent.putExtra("refChat", refChat);
				startActivity(intent);
			}
		});
		initView();

	}

	private void initView() {
		// Thumbnails and pictures are cached both in memory and on disk with these options.
		photoOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer()).build();

		ChatFile chatFile;
		if (doc != null) {
			try {
				chat = DBHelper.getInstance(this).getChatDao().queryForId(
						chatId);
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			docName = doc.getName();
			chatFile = doc.getFile();
			doc.showImage(headView, this, photoOptions, chatId);
			// msgResId is the key under which FileState stores download records: with an im file
			// id it is imFileId_imFileResId, otherwise chatId_resId, e.g. chat "c1" and resId "r9"
			// give "c1_r9"; group files use fileId_resId.
			if (chat.getImFileId().length() > 0) {
				msgResId = chat.getImFileId() + "_" + chat.getImFileResId();
			} else {
				msgResId = chatId + "_" + doc.getFile().getResId();
			}
		} else {
			docName = file.getName();
			chatFile = file.getFile();
			file.showImage(headView, this, photoOptions, chatId);
			msgResId = file.getFileId() + "_" + file.getFile().getResId();
		}
		// A name saved by an earlier download replaces the document name, so localPath is built
		// from the same, possibly renamed, file name that was written to disk.
		String fileSaveName = FileState.loadFileName(this, msgResId);
		if (fileSaveName != null && fileSaveName.length() > 0) {
			docName = fileSaveName;
		}

		nameView.setText(docName);

		format = chatFile.getFormat();
		length = chatFile.getSize();
		downloadUrl = SeuUtil.analyzeFileUrl(chatFile.getResId(), chatId);
		// The save folder depends on the file format.
		filePath = FileUtil.getFilePathByFormat(this, format);
		// 本地路径
		localPath = filePath + localFileName(docName);

		// Pictures are downloaded at once when not yet on disk and drawn from the local file once
		// saved; other types wait for the user to tap the button.
		boolean isPic = FileUtil.getFileTypeByFormat(this, format).equals("pic");
		if (isPic) {
			picView.setVisibility(View.VISIBLE);
			otherLayout.setVisibility(View.GONE);
			// 判断当前图片在本地是否存在
			checkFileExist();
			if (!hasDownload) {
				downloadFile();
			} else {
				ImageLoader.getInstance().displayImage("file:///" + localPath,
						picView, photoOptions);
			}
			hasDownload = true;
			initDownloadState();
		} else {
			otherLayout.setVisibility(View.VISIBLE);
			picView.setVisibility(View.GONE);
			// 判断当前文件在本地是否存在
			checkFileExist();
			initDownloadState();

		}

	}

	// 只保留文件名部分，不含目录
	private static String localFileName(String name) {
		// A null name is returned unchanged.
		if (name == null) {
			return name;
		}
		// Backslashes become slashes first so File.getName strips both kinds of folder:
		// "a\\b/c.txt" gives "c.txt", and a bare "." or ".." becomes "_" or "__" so the result
		// cannot name a directory.
		String base = new File(name.replace('\\', '/')).getName();
		if (base.equals(".") || base.equals("..")) {
			base = base.replace('.', '_');
		}
		return base;
	}

	// 判断当前图片在本地是否存在
	private void checkFileExist() {
		// The save folder is created up front so a later download has somewhere to write.
		File file = new File(localPath);
		File file2 = file.getParentFile();
		if (!file2.exists())
			file2.mkdirs();
		// A file counts as complete only when FileState has a record for msgResId and the file on
		// disk is at least the expected size; a shorter file is taken as a download still running,
		// so the button will offer cancel.
		if (FileState.downLoadState(this, msgResId) && file.exists()) {
			if (doc != null) {
				if (file.length() >= doc.getFile().getSize()) {
					hasDownload = true;
				} else {
					hasDownload = false;
					downLoading = true;
				}
			} else {
				if (file.length() >= this.file.getFile().getSize()) {
					hasDownload = true;
				} else {
					hasDownload = false;
					downLoading = true;
				}
			}

		} else {
			// Without a record the file can still be local when getInOut() is 1 for a chat, or
			// when the current user created the group file: the path stored in the message is used
			// if that file exists, and localPath is switched to it.
			if (doc != null) {
				if (chat.getInOut() == 1) {
					String msgFilePath = doc.getFile().getPath();
					if (msgFilePath == null) {
						hasDownload = false;
						return;
					}
					File file1 = new File(msgFilePath);
					if (file1.exists()) {
						localPath = msgFilePath;
						hasDownload = true;
					} else {
						hasDownload = false;
					}

				} else {
					hasDownload = false;
				}
			} else {
				// 针对群组文件，如果是自己的发的判断是否存在
				long currentId = SeuMobileUtil.getCurrentUserId();
				if (("" + currentId).equals(this.file.getCreaterId())) {
					String msgFilePath = this.file.getFile().getPath();
					if (msgFilePath == null) {
						hasDownload = false;
						return;
					}
					File file1 = new File(msgFilePath);
					if (file1.exists()) {
						localPath = msgFilePath;
						hasDownload = true;
					} else {
						hasDownload = false;
					}
				} else {
					hasDownload = false;
				}
			}
		}
	}

	/**
	 * Each call installs a new click listener that replaces the previous one, so calling it again
	 * after the flags change is how the button switches behavior.
	 */
	private void initDownloadState() {
		if (hasDownload) {
			downloadOpenView.setText(getResources().getString(
					R.string.msg_file_open_bt));
			downloadOpenView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opening repeats the checkFileExist rule: the message's own path is preferred
					// when it exists, otherwise localPath is used.
					String filepath = localPath;
					if (doc != null) {
						if (chat.getInOut() == 1) {
							String msgFilePath = doc.getFile().getPath();
							if (msgFilePath != null) {
								File file1 = new File(msgFilePath);
								if (file1.exists()) {
									filepath = msgFilePath;
								}
							}
						}
					} else {
						long currentId = SeuMobileUtil.getCurrentUserId();
						if (("" + currentId).equals(file.getCreaterId())) {
							String msgFilePath = file.getFile().getPath();
							if (msgFilePath != null) {
								File file1 = new File(msgFilePath);
								if (file1.exists()) {
									filepath = msgFilePath;
								}
							}
						}
					}
					FileUtil.openFile(getApplicationContext(), filepath,
							format);
				}
			});
		} else {
			if (!downLoading) {
				downloadOpenView.setText(getResources().getString(
						R.string.msg_download_file));
			} else {
				downloadOpenView.setText(getResources().getString(
						R.string.msg_cancel_download_file));
			}
			downloadOpenView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!downLoading) {
						// The size is turned into a KB string for SeuMobileUtil.checkNet, and the
						// download starts only from checkDone; checkFail leaves every flag
						// unchanged.
						String size = SeuUtil.changeBtoKb(length);
						SeuMobileUtil.checkNet(DialogFileDetailActivity.this,
								new SeuMobileUtil.CheckNetListener() {

									@Override
									public void checkFail() {
									}

									@Override
									public void checkDone() {
										downloadFile();
										downLoading = true;
										downloadOpenView.setText(getResources()
												.getString(
														R.string.msg_cancel_download_file));
									}
								}, size);
					} else {
						// Cancelling stops the task for chatId, deletes the partial file so a
						// later check cannot find a half-written file, clears both flags and
						// rebuilds the button as a download button.
						FileDownMngr.getInstance().stopTask(chatId);
						File file = new File(localPath);
						if (file.exists())
							file.delete();
						downLoading = false;
						hasDownload = false;
						initDownloadState();
						progressBar.setProgress(0);
						progressBar.setVisibility(View.INVISIBLE);
						progressText.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	}

	/**
	 * The renamed path's file name is saved under msgResId before the task starts, so initView and
	 * onTaskOK can later load that same name and find the file.
	 */
	private void downloadFile() {
		localPath = FileState.reNameFile(localPath);
		FileState state = new FileState();
		state.setMsgId(msgResId);
		state.setFileName(localPath.substring(localPath.lastIndexOf("/") + 1));
		FileState.saveFileState(DialogFileDetailActivity.this, state);
		File file = new File(localPath);
		// chatId is the task id, the same id that stopTask and the progressChange callbacks
		// compare against.
		FileDownMngr.getInstance().downLoadTask(chatId, downloadUrl, file, new FileDownMngr.TaskHanlder() {
			@Override
			public void onTaskOK(String id, String url, File file) {
				// On completion the stored name is reloaded into the title, and pictures are drawn
				// from the local file.
				String docName2 = FileState.loadFileName(DialogFileDetailActivity.this,
						msgResId);
				if (docName2 != null && docName2.length() > 0) {
					docName = docName2;
				}
				nameView.setText(docName);
				boolean isPic = FileUtil.getFileTypeByFormat(DialogFileDetailActivity.this, format)
						.equals("pic");
				if (isPic)
					ImageLoader.getInstance().displayImage(
							"file:///" + localPath, picView, photoOptions);
			}
			
		});
	}

	public void exitActivity() {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
		// The progress listener is registered only while the activity is resumed, so updates that
		// arrive while it is paused are missed. A download that finished meanwhile is found
		// below by the length of the local file.
		FileDownMngr.getInstance().addListenner(this.progressChange);
		if (downLoading && !hasDownload && new File(localPath).length() >= length) {
			downLoading = false;
			hasDownload = true;
			progressBar.setVisibility(View.INVISIBLE);
			progressText.setVisibility(View.INVISIBLE);
			initDownloadState();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		FileDownMngr.getInstance().removeListenner(this.progressChange);
	}

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};
	/**
	 * Events for other downloads are dropped by comparing their id with chatId; success switches
	 * the button to open, and each progress event shows the percent and marks the download as
	 * running.
	 */
	FileDownMngr.ProgressChange progressChange = new FileDownMngr.ProgressChange() {

		@Override
		public void onSuccess(String id) {
			if (!chatId.equals(id))
				return;
			progressBar.setVisibility(View.INVISIBLE);
			progressText.setVisibility(View.INVISIBLE);
			downLoading = false;
			hasDownload = true;
			initDownloadState();
		}

		@Override
		public void onProgressChange(String id, int percent) {
			if (!chatId.equals(id))
				return;
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			progressBar.setProgress(percent);
			progressText.setText("正在下载" + "  " + percent + "%");
			downLoading = true;
		}

		@Override
		public void onFailure(String id) {

		}
	};

}
