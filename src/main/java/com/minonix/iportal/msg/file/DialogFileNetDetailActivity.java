/*
 * Shows a preview of a file from a chat message that may first have to be downloaded. onCreate
 * reads the chatId and ChatDocument, binds the views and wires forwarding; initView then loads the
 * FileItem row for chatId, builds the msgResId key, takes the real saved name from FileState and
 * derives the download URL and local path. checkFileExist sets the hasDownload and downLoading
 * flags from the FileState record, the local file length against the expected size, or for sent
 * files the original path, and initDownloadState turns those flags into an open or a
 * download/cancel button. Progress from FileDownMngr arrives through progressChange, filtered by
 * chatId and registered only between onResume and onPause.
 */
package com.minonix.iportal.msg.file;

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
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.msg.dialog.DialogRefSelectConvActivity;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;
import java.sql.SQLException;

public class DialogFileNetDetailActivity extends SudyActivity {

	/**
	 * Id of the chat message: the FileItem primary key, the FileDownMngr task id and the name that
	 * progress callbacks are matched against.
	 */
	private String chatId;
	/**
	 * Where the file is expected on disk; set in initView, then possibly replaced by the sender's
	 * original path or by the name returned from FileState.reNameFile before a download.
	 */
	private String localPath;
	private String format;
	private String downloadUrl;
	/**
	 * Folder for this format; localPath joins it directly to the file name with no separator
	 * added.
	 */
	private String filePath;
	private String docName;
	/**
	 * Key under which FileState keeps the download record and the real saved file name.
	 */
	private String msgResId;

	private ImageView picView;
	private LinearLayout otherLayout;
	private ImageView headView;
	private TextView nameView;
	private TextView downloadOpenView;
	private TextView transmitView;
	private ProgressBar progressBar;
	private TextView progressText;

	private ChatDocument doc;
	private FileItem fileItem;
	private DisplayImageOptions photoOptions;
	public static RequestHandle handle;

	/**
	 * hasDownload means the whole file is available locally; downLoading means a download has
	 * started and not yet finished or been cancelled. Together they choose the button's label and
	 * action.
	 */
	private boolean hasDownload = false;
	private boolean downLoading = false;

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

		Intent intent = getIntent();
		this.chatId = intent.getStringExtra("chatId");
		this.doc = (ChatDocument) intent.getExtras().get("doc");

		picView = (ImageView) this.findViewById(R.id.msg_file_pic);
		otherLayout = (LinearLayout) this.findViewById(R.id.msg_file_other);
		headView = (ImageView) this.findViewById(R.id.msg_file_head);
		nameView = (TextView) this.findViewById(R.id.msg_file_name);
		downloadOpenView = (TextView) this.findViewById(R.id.msg_file_download_open);
		transmitView = (TextView) this.findViewById(R.id.msg_file_transmit);
		progressBar = (ProgressBar) this.findViewById(R.id.msg_dialog_detail_file_download_process);
		progressText = (TextView) this.findViewById(R.id.msg_dialog_detail_file_download_text);

		transmitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Chat chat = null;
				if (doc != null) {
					ChatFile file = doc.getFile();

					// 资源标识前加上 "ref:" + chatId + ":"
					if (file.getResId().length() > 0 && !file.getResId().startsWith("ref")) {
						file.setResId("ref" + ":" + chatId + ":" + file.getResId());
					}
					// 12: 文件消息类型
					chat = ChatOperationUtil.refChat(getApplicationContext(), ReflectUtil.toJsonString(doc),
							12);
				}
				// Forwarded network files get deliver status 2, and the intent carries no
				// "isNative" extra.
				chat.setDeliverStatus(2);
				Intent intent = new Intent(getApplicationContext(), DialogRefSelectConvActivity.class);
				intent.putExtra("refChat", chat);
				startActivity(intent);
			}
		});
		initView();
	}

	private void initView() {
		photoOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer()).build();

		try {
			// If the query fails or finds no row, fileItem stays null and the screen is closed.
			fileItem = DBHelper.getInstance(this).getFileItemDao().queryForId(chatId);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		if (fileItem == null) {
			finish();
			return;
		}
		docName = doc.getName();
		ChatFile file = doc.getFile();

		// 显示头像
		doc.showImage(headView, this, photoOptions, chatId);

		// 生成用于查找下载文件名的标识
		if (fileItem.getImFileId().length() > 0) {
			// Example: with no IM file id, chatId "42" and resId "abc" give the key "42_abc".
			msgResId = fileItem.getImFileId() + "_" + fileItem.getImFileResId();
		} else {
			msgResId = chatId + "_" + doc.getFile().getResId();
		}

		// 从数据库中取得真实下载到的name
		String modifyName = FileState.loadFileName(this, msgResId);
		// A non-empty stored name wins over the document name, since downloadFile may save the
		// file under the name FileState.reNameFile returns.
		if (modifyName != null && modifyName.length() > 0) {
			docName = modifyName;
		}

		nameView.setText(docName);
		format = file.getFormat();
		downloadUrl = SeuUtil.analyzeFileUrl(file.getResId(), chatId);
		filePath = FileUtil.getFilePathByFormat(this, format);
		// Only the last segment of the name is kept, so "/x/doc/" plus "a/b.pdf" gives
		// "/x/doc/b.pdf".
		localPath = filePath + new File(docName).getName();

		if (FileUtil.getFileTypeByFormat(this, format).equals("pic")) {
			picView.setVisibility(View.VISIBLE);
			otherLayout.setVisibility(View.GONE);
			// Pictures start downloading at once without a tap; the flag is then set before
			// initDownloadState, so the button shows the open label and onTaskOK shows the image
			// when the file arrives.
			checkFileExist();
			// 下载
			if (!hasDownload) {
				downloadFile();
			} else {
				ImageLoader.getInstance().displayImage("file:///" + localPath, picView, photoOptions);
			}
			hasDownload = true;
			initDownloadState();
		} else {
			otherLayout.setVisibility(View.VISIBLE);
			picView.setVisibility(View.GONE);
			checkFileExist();
			// 初始化带下载按钮的打开状态
			initDownloadState();
		}
	}

	private void checkFileExist() {
		File file = new File(localPath);
		File parent = file.getParentFile();
		// The per-format folder is created first so the download can write the file into it.
		if (!parent.exists()) {
			parent.mkdirs();
		}

		// A FileState record plus an existing file counts as done only if the file is at least the
		// expected size; with size 1000 and 400 bytes on disk, hasDownload is false and
		// downLoading true. With a null doc the flags keep their earlier values.
		if (FileState.downLoadState(this, msgResId) && file.exists()) {
			if (doc != null) {
				long fileSize = doc.getFile().getSize();
				if (file.length() >= fileSize) {
					hasDownload = true;
				} else {
					hasDownload = false;
					downLoading = true;
				}
			}
		} else {
			if (doc != null) {
				// For outgoing items (inOut 1) with no download record, the sender's original path
				// is used if it still exists; a null or missing path leaves the file undownloaded.
				if (fileItem.getInOut() == 1) {
					// 如果是刚刚发送出去的文件，判断该path是否存在
					String path = doc.getFile().getPath();

					if (path == null) {
						hasDownload = false;
						return;
					}

					if (new File(path).exists()) {
						localPath = path;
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

	private void initDownloadState() {
		// 文件已经过下载并打开
		if (hasDownload) {
			downloadOpenView.setText(getResources().getString(R.string.msg_file_open_bt));
			downloadOpenView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String path = localPath;
					// For outgoing files the sender's path is checked again at click time and used
					// while it exists; otherwise localPath is opened.
					if (doc != null && (fileItem.getInOut() == 1)) {
						String sendPath = doc.getFile().getPath();
						if (sendPath != null && new File(sendPath).exists()) {
							path = sendPath;
						}
					}
					FileUtil.openFile(getApplicationContext(), path, format);
				}
			});
		} else {
			if (!downLoading) {
				downloadOpenView.setText(getResources().getString(R.string.msg_download_file));
			} else {
				downloadOpenView.setText(getResources().getString(R.string.msg_cancel_download_file));
			}
			downloadOpenView.setOnClickListener(new View.OnClickListener() {
				// 文件没有下载时，文件按钮显示"下载"，点击后
				// 显示下载进度
				// 再次点击可取消下载
				@Override
				public void onClick(View v) {
					if (!downLoading) {
						downloadFile();
						downLoading = true;
						downloadOpenView.setText(getResources().getString(R.string.msg_cancel_download_file));
					} else {
						// Cancelling stops the task by chatId, deletes the partial file, clears
						// both flags and calls initDownloadState again so the button is rebound as
						// a download button before the progress views are hidden.
						FileDownMngr.getInstance().stopTask(chatId);
						File file = new File(localPath);

						if (file.exists()) {
							file.delete();
						}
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

	private void downloadFile() {

		// From here on localPath is whatever FileState.reNameFile returns, and that final name is
		// what gets stored.
		localPath = FileState.reNameFile(localPath);

		// 存入数据库中，当开始下载时，认为该消息已经下载生效
		FileState state = new FileState();
		state.setMsgId(msgResId);
		// The record is saved before the task starts, so downLoadState and loadFileName find it;
		// "/x/doc/b.pdf" stores the name "b.pdf".
		state.setFileName(localPath.substring(localPath.lastIndexOf("/") + 1));

		FileState.saveFileState(this, state);

		File file = new File(localPath);
		// The task is keyed by chatId, the same id used to stop it and to filter progress
		// callbacks.
		FileDownMngr.getInstance().downLoadTask(chatId, downloadUrl, file, new FileDownMngr.TaskHanlder() {
			@Override
			public void onTaskOK(String fileName, String url, File file) {
				// 重新从数据库中查找到文件真实的名称
				String modifyName = FileState.loadFileName(DialogFileNetDetailActivity.this, msgResId);
				if (modifyName != null && modifyName.length() > 0) {
					docName = modifyName;
				}
				nameView.setText(docName);
				if (FileUtil.getFileTypeByFormat(DialogFileNetDetailActivity.this, format).equals("pic")) {
					ImageLoader.getInstance().displayImage("file:///" + localPath, picView, photoOptions);
				}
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
		// The progress listener is registered only while the screen is visible; updates that
		// arrive while it is paused are missed. A download that finished meanwhile is found
		// below by the length of the local file.
		FileDownMngr.getInstance().addListenner(progressChange);
		// Example: an expected size of 1000 and a local file that has reached 1000 bytes end the
		// in-progress state and rebind the button as open.
		if (downLoading && !hasDownload && doc != null && new File(localPath).length() >= doc.getFile().getSize()) {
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
		// Removing the listener here matches the add in onResume, so callbacks only touch views
		// while the screen is visible.
		FileDownMngr.getInstance().removeListenner(progressChange);
	}

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	FileDownMngr.ProgressChange progressChange = new FileDownMngr.ProgressChange() {
		@Override
		public void onSuccess(String fileName) {
			// Callbacks for every download task reach this listener; any whose name differs from
			// this chatId are ignored.
			if (!chatId.equals(fileName))
				return;
			progressBar.setVisibility(View.INVISIBLE);
			progressText.setVisibility(View.INVISIBLE);
			downLoading = false;
			hasDownload = true;
			initDownloadState();
		}

		@Override
		public void onProgressChange(String fileName, int progress) {
			if (!chatId.equals(fileName))
				return;
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			progressBar.setProgress(progress);
			// The progress value is shown as a whole percent after the label, for example "正在下载
			// 40%".
			progressText.setText("正在下载  " + progress + "%");
			downLoading = true;
		}

		@Override
		public void onFailure(String fileName) {
		}
	};
}
