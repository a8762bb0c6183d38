/*
 * Binds a list of group files to rows that show icon, name, size with uploader, time and a single
 * action button. checkFile sorts each file into one of three states, keyed on fileId plus "_" plus
 * resId: 0 not downloaded, 1 partly downloaded, 2 complete. The button reads "下载", "取消" or "查看" to
 * match. A tap re-checks the state and then starts a FileDownMngr download, stops one and deletes
 * its partial file, or opens the detail screen. A finished download calls notifyDataSetChanged so
 * the row redraws in its new state.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.GroupFile;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;
import java.util.Date;
import java.util.List;

@SuppressLint("InflateParams")
public class DialogClusterFileAdapter extends BaseAdapter {

	private SudyActivity mCtx;
	private LayoutInflater inflater;
	private List<GroupFile> files;
	private DisplayImageOptions photoOptions;
	
	public DialogClusterFileAdapter(SudyActivity ctx, List<GroupFile> files) {
		super();
		this.mCtx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.files = files;
		this.photoOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg)
				.cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final GroupFile file = files.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_fragment_msg_file, null);
			holder.iconView = (ImageView) convertView.findViewById(R.id.msg_group_file_icon);
			holder.nameView = (TextView) convertView.findViewById(R.id.msg_group_file_name);
			holder.remarkView = (TextView) convertView.findViewById(R.id.msg_group_file_remark);
			holder.timeView = (TextView) convertView.findViewById(R.id.msg_group_file_time);
			holder.downloadView = (TextView) convertView.findViewById(R.id.msg_group_file_download);
			holder.progressView = (ProgressBar) convertView.findViewById(R.id.msg_group_file_download_process);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		file.showImage(holder.iconView, mCtx, photoOptions, file.getFileId());
		holder.remarkView.setText((file.getFile() == null ? "" : FileUtil.changeBtoKb(file.getFile().getSize())) + "  来自  " + file.getCreaterName());
		
		Date d = new Date();
		// createTime must be a numeric millisecond string; Long.parseLong throws on anything else.
		d.setTime(Long.parseLong(file.getCreateTime()));

		holder.timeView.setText(DateUtil.getDateStr2(d));
		
		// Every state hides the progress bar; only the button text differs.
		int checkResult = checkFile(file);
		
		if (checkResult == 2) {
			holder.downloadView.setText("查看");
			holder.progressView.setVisibility(View.GONE);
		} else if (checkResult == 1) {
			holder.downloadView.setText("取消");
			holder.progressView.setVisibility(View.GONE);
		} else {
			holder.downloadView.setText("下载");
			holder.progressView.setVisibility(View.GONE);
		}
		
		holder.progressView.setTag(file.getFileId());
		final String msgId = file.getFileId();

		final ProgressBar progress = holder.progressView;

		final TextView downloadText = holder.downloadView;

		// 获取对应的文件名称
		String name = file.getFile() == null ? null : FileState.loadFileName(mCtx, msgId + "_" + file.getFile().getResId());
		if (name == null || name.length() == 0) {
			name = file.getName();
		}
		holder.nameView.setText(name);
		
		holder.downloadView.setTag(msgId + "_file");
		// The download folder is chosen by file format. With no file record the folder is "",
		// leaving just the bare name.
		final String filePath = file.getFile() == null ? "" : FileUtil.getFilePathByFormat(mCtx, file.getFile().getFormat());

		final String pathTemp = filePath + localFileName(name);

		holder.downloadView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The state is read again at click time because a download may have started or
				// finished since the row was drawn.
				int checkResult = checkFile(file);
				
				if (checkResult == 2) {
					Intent intent = new Intent(DialogClusterFileAdapter.this.mCtx, DialogFileDetailActivity.class);
					intent.putExtra("chatId", file.getFileId());
					intent.putExtra("file", file);
					DialogClusterFileAdapter.this.mCtx.startActivityForResult(intent, 5008);
				} else if (checkResult == 1) {
					// Stops the task by file id, then deletes the partial file at the stored
					// name's path.
					FileDownMngr.getInstance().stopTask(file.getFileId());
					DialogClusterFileAdapter.this.notifyDataSetChanged();
					progress.setProgress(0);
					progress.setVisibility(View.GONE);
					
					String name = FileState.loadFileName(DialogClusterFileAdapter.this.mCtx, msgId + "_" + file.getFile().getResId());
					File delFile = new File(filePath + localFileName(name)) ;
					if(delFile.exists())
						delFile.delete();
				} else if (file.getFile() != null) {

					String fileSize = SeuUtil.changeBtoKb(file.getFile().getSize());
					//检查网络状态
					SeuMobileUtil.checkNet(DialogClusterFileAdapter.this.mCtx, new SeuMobileUtil.CheckNetListener() {

						@Override
						public void checkDone() {
							 
							// The target path comes from FileState.reNameFile. Only the part after
							// the last '/' is saved as the file's name under the fileId_resId key,
							// and later rows and checks use it to find the file.
							String name = FileState.reNameFile(pathTemp);
							File targetFile = new File(name);
							name = name.substring(name.lastIndexOf("/")+1);
							FileState fs = new FileState();
							fs.setMsgId(msgId + "_" + file.getFile().getResId());
							fs.setFileName(name);
							FileState.saveFileState(DialogClusterFileAdapter.this.mCtx, fs);//保存文件状态
							
							String url = SeuUtil.analyzeFileUrl(file.getFile().getResId(),file.getFileId());
							// The task id is the file id, the same id stopTask uses to cancel.
							FileDownMngr.getInstance().downLoadTask(msgId, url, targetFile, new FileDownMngr.TaskHanlder() {
								
								@Override
								public void onTaskOK(String id, String url, File targetFile) {
									DialogClusterFileAdapter.this.notifyDataSetChanged();
									
								}
							});
							
						}
						
						@Override
						public void checkFail() {
							
						}
					}, fileSize);
					//检查网络状态end

				}
			}
		});
		convertView.setTag(holder);
		return convertView;
	}
	
	
	/**
	 * Has a side effect: it creates the download folder if missing. Example: a stored download
	 * state is set and the local file exists; with getSize 2048 and 1024 bytes on disk it returns
	 * 1, and with 2048 or more it returns 2. Otherwise only the uploader's own copy at
	 * file.getFile().getPath() can count as complete.
	 */
	private int checkFile(GroupFile file) {
		 
		if (file.getFile() == null) {
			return 0;
		}
		
		boolean checkStop = FileState.downLoadState(mCtx, file.getFileId() + "_" + file.getFile().getResId());
		String myFilePath = FileUtil.getFilePathByFormat(mCtx, file.getFile().getFormat());
		
		String name = FileState.loadFileName(mCtx, file.getFileId() + "_" + file.getFile().getResId());
		if (name == null || name.length() == 0) {
			name = file.getName();
		}
		
		myFilePath = myFilePath + localFileName(name);
 
		File myMediaFileLoacl = new File(myFilePath);
		
	
		File pF = myMediaFileLoacl.getParentFile();
		if (!pF.exists()) {
			pF.mkdirs();
		}
		
		if (checkStop && myMediaFileLoacl.exists()) {
			if (myMediaFileLoacl.length() >= file.getFile().getSize() ) {
				return 2; // 下载成功
			} else {
				return 1; // 正在下载
			}
		}
		
		// The current user id is turned into a string to match the creator id stored on the file.
		if (( ""+ SeuMobileUtil.getCurrentUserId()).equals(file.getCreaterId())) {
			String path = file.getFile().getPath();
			if (path == null) {
				return 0;
			} else {
				File localFile = new File(path);
				if (localFile.exists()) {
					return 2;
				} else {
					return 0;
				}
			}
		} else {
			return 0;
		}
	}
	
	/**
	 * Keeps only the part after the last '/' or '\', so "a/b\c.txt" becomes "c.txt". A result of
	 * "." or ".." becomes "_" or "__", so it cannot name the folder itself or its parent.
	 */
	private static String localFileName(String name) {
		if (name == null) {
			return null;
		}
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(idx + 1);
		if (base.equals(".") || base.equals("..")) {
			base = base.replace('.', '_');
		}
		return base;
	}

	class ViewHolder {

		ImageView iconView;
		TextView nameView;
		TextView remarkView;
		TextView timeView;
		TextView downloadView;
		ProgressBar progressView;
	}
}
