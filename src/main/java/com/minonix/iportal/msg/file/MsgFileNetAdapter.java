/*
 * Binds a list of message files, all shown either as document rows or as picture tiles depending
 * on the flag given to the constructor. Document rows show the name, time, sender or recipient,
 * size and a format icon. Picture tiles load their image by URL through Universal Image Loader.
 * Selection state is shared through static members: MsgFileSelectActivity.fileItemSelectList,
 * FileUtil.allFilesCount and FileUtil.allFilesSize, and each toggle posts a MsgFilesSelectEvent on
 * the bus. MsgFileSelectActivity.fromType and isEdit are read only while binding, so a mode change
 * needs notifyDataSetChanged; outside selection modes, document rows offer download, cancel or
 * view according to checkFile.
 */
package com.minonix.iportal.msg.file;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.MsgFilesSelectEvent;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * 查看服务器端消息管理文件列表
 * 
 */
public class MsgFileNetAdapter extends BaseAdapter {
	private SudyActivity ctx;
	private List<FileItem> data;
	private LayoutInflater inflater;
	private DisplayImageOptions options;
	/**
	 * Applies to every row at once, so getItemViewType returns the same type for all positions.
	 */
	private boolean isPicFile;
	private final int PIC_TYPE = 0;
	private final int NOT_PIC_TYPE = 1;

	public MsgFileNetAdapter(SudyActivity ctx, List<FileItem> data, boolean isPicFile) {
		this.ctx = ctx;
		this.data = data;
		inflater = LayoutInflater.from(ctx);
		// Images show the placeholder drawable while loading and on failure and are cached on disk
		// and in memory; RGB_565 uses two bytes per pixel instead of the four of ARGB_8888.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg).cacheOnDisk(true).cacheInMemory(true)
				.preProcessor(new BitmapProcessor() {
					@Override
					public Bitmap process(Bitmap bmp) {
						// Re-encodes the decoded bitmap as JPEG at quality 30 and decodes it
						// again, so even images under 400 px on the long side lose quality.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bmp.compress(Bitmap.CompressFormat.JPEG, 30, baos);
						ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

						int width = bmp.getWidth();
						int height = bmp.getHeight();
						// The longer side picks the sample size: 1200x800 gives 4, decoding to
						// 300x200; 800x600 gives 2, decoding to 400x300; 300x200 stays at 1.
						int longOne = width > height ? width : height;
						BitmapFactory.Options opts = new BitmapFactory.Options();
						if (longOne < 400) {
							opts.inSampleSize = 1;
						} else if (longOne < 1000) {
							opts.inSampleSize = 2;
						} else {
							opts.inSampleSize = 4;
						}
						Bitmap tmpBmp = BitmapFactory.decodeStream(bais, null, opts);
						return tmpBmp;
					}
				}).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new SimpleBitmapDisplayer()).build();
		this.isPicFile = isPicFile;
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
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Separate recycle pools keep a picture tile from ever being handed to a document row as
		// convertView, and the reverse.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		if (isPicFile) {
			return PIC_TYPE;
		} else {
			return NOT_PIC_TYPE;
		}
	}

	@SuppressLint({ "SimpleDateFormat", "InflateParams" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final FileItem item = (FileItem) getItem(position);
		// Every item must carry a document with a file, or binding throws.
		final ChatFile chatFile = item.getChatDocument().getFile();
		final ChatDocument chatDoc = item.getChatDocument();
		ViewHolder holder = null;
		if (getItemViewType(position) == NOT_PIC_TYPE) {
			// 非图片格式
			if (convertView == null) {
				// Inflating with a null root discards the layout root's own layout params, hence
				// the InflateParams suppression.
				convertView = inflater.inflate(R.layout.item_msg_manage_wordfile, null);
				holder = new ViewHolder();
				holder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
				holder.selectIcon = (ImageView) convertView.findViewById(R.id.select_icon);
				holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
				holder.modifyTime = (TextView) convertView.findViewById(R.id.modify_time);
				holder.fileLength = (TextView) convertView.findViewById(R.id.file_size);
				holder.fileOpen = (TextView) convertView.findViewById(R.id.file_open);
				holder.progressBar=(ProgressBar) convertView.findViewById(R.id.msg_file_download_dialog);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.fileName.setText(chatDoc.getName());
			// inOut 0 marks a received file, shown as time plus "from" the chatter; any other
			// value is shown as "sent to".
			if (item.getInOut() == 0) {
				// 收到的
				holder.modifyTime.setText(DateUtil.getDateStr2(new Date(item.getTimeStamp())) + "  来自"
						+ item.getChatterName());
			} else {
				holder.modifyTime.setText(DateUtil.getDateStr2(new Date(item.getTimeStamp())) + "  发给"
						+ item.getChatterName());
			}
			holder.fileLength.setText(item.getFileSize());
			FileUtil.showFileImage(holder.fileIcon, chatFile.getFormat(), ctx);

			// Final copy so the click listener keeps this row's icon even after the holder is
			// rebound.
			final ImageView selectIcon = holder.selectIcon;
			// fromType 1 means selection mode regardless of isEdit: the open button is hidden and
			// the row click toggles selection.
			if(MsgFileSelectActivity.fromType==1){
				selectIcon.setVisibility(View.VISIBLE);
				holder.fileOpen.setVisibility(View.GONE);
				if (MsgFileSelectActivity.fileItemSelectList.contains(item)) {
					selectIcon.setImageResource(R.drawable.selecte_y);
				} else {
					selectIcon.setImageResource(R.drawable.selecte_b);
				}
				// The listener is replaced on every bind because convertView is recycled; it
				// captures this row's item and file.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Adding checks the shared count against FileUtil.MSG_FILES_LIMIT first
						// and shows a toast instead of selecting; removing never checks.
						if (!MsgFileSelectActivity.fileItemSelectList.contains(item)) { // 没在选择列表中
							if (FileUtil.allFilesCount == FileUtil.MSG_FILES_LIMIT) {
								ToastUtil.show("最多只能选择20个文件!");
								return;
							}

							selectIcon.setImageResource(R.drawable.selecte_y);
							// Size and count change by the same file size on add and remove,
							// keeping the totals equal to the sum over fileItemSelectList.
							FileUtil.allFilesSize += chatFile.getSize();
							FileUtil.allFilesCount++;
							MsgFileSelectActivity.fileItemSelectList.add(item);
						} else {
							selectIcon.setImageResource(R.drawable.selecte_b);
							FileUtil.allFilesSize -= chatFile.getSize();
							FileUtil.allFilesCount--;
							MsgFileSelectActivity.fileItemSelectList.remove(item);
						}
						// Posted on both add and remove so subscribers can refresh the selection
						// totals.
						MsgFilesSelectEvent event = new MsgFilesSelectEvent("ok");
						BusProvider.getInstance().post(event);
					}
				});
			}else if(MsgFileSelectActivity.fromType==2){
				// With fromType 2, rows are selectable only while editing; otherwise they become
				// browse rows with a download action.
				if (MsgFileSelectActivity.isEdit) {
					holder.fileOpen.setVisibility(View.GONE);
					selectIcon.setVisibility(View.VISIBLE);
					if (MsgFileSelectActivity.fileItemSelectList.contains(item)) {
						selectIcon.setImageResource(R.drawable.selecte_y);
					} else {
						selectIcon.setImageResource(R.drawable.selecte_b);
					}
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!MsgFileSelectActivity.fileItemSelectList.contains(item)) { // 没在选择列表中
								if (FileUtil.allFilesCount == FileUtil.MSG_FILES_LIMIT) {
									ToastUtil.show("最多只能选择20个文件!");
									return;
								}

								selectIcon.setImageResource(R.drawable.selecte_y);
								FileUtil.allFilesSize += chatFile.getSize();
								FileUtil.allFilesCount++;
								MsgFileSelectActivity.fileItemSelectList.add(item);
							} else {
								selectIcon.setImageResource(R.drawable.selecte_b);
								FileUtil.allFilesSize -= chatFile.getSize();
								FileUtil.allFilesCount--;
								MsgFileSelectActivity.fileItemSelectList.remove(item);
							}
							MsgFilesSelectEvent event = new MsgFilesSelectEvent("ok");
							BusProvider.getInstance().post(event);
						}
					});
				} else {
					holder.selectIcon.setVisibility(View.GONE);
					holder.fileOpen.setVisibility(View.VISIBLE);
					final ProgressBar bar=holder.progressBar;
					// Every download state below also hides the bar, so it is never shown while
					// binding.
					bar.setVisibility(View.GONE);
					final String format = chatFile.getFormat();
					final String urlStr = SeuUtil.analyzeFileUrl(chatFile.getResId(), item.getId());

					final String urlFilePath = FileUtil.getFilePathByFormat(ctx, format);
					// Key for FileState records: IM file id plus IM resource id when an IM file id
					// exists, else item id plus file resource id, e.g. "a" and "b" give "a_b";
					// checkFile and the click handler build it the same way and must stay in step,
					// and getImFileId must not be null.
					final String resId;
					if(item.getImFileId().length()>0){
						resId = item.getImFileId() + "_" + item.getImFileResId();
					}else{
						resId = item.getId() + "_" + item.getChatDocument().getFile().getResId();
					}
					// A saved name exists once a download started; it can differ from the document
					// name after duplicate renaming, and it is the name shown.
					String fileNameTemp = FileState.loadFileName(ctx, resId);
					if (fileNameTemp == null || fileNameTemp.length() == 0) {
						fileNameTemp = chatDoc.getName();
					}
					final String fileName = fileNameTemp;
					bar.setTag(item.getId());

					// Target path uses the document's own name with any directory part stripped;
					// checkDone renames it if a file already sits there.
					final String localUrlTemp = urlFilePath + fileNameOf(chatDoc.getName());
					holder.fileName.setText(fileName);
					// 2 shows "view", 1 shows "cancel", 0 shows "download".
					int checkState = checkFile(item);
					if (checkState == 2) {
						holder.fileOpen.setText("查看");
						holder.progressBar.setVisibility(View.GONE);
					} else {
						if (checkState == 1) {
							holder.fileOpen.setText("取消");
							holder.progressBar.setVisibility(View.GONE);
						} else {
							holder.fileOpen.setText("下载");
							holder.progressBar.setVisibility(View.GONE);
						}
					}
					holder.fileOpen.setTag(item.getId() + "_fileOpen");
					TextView tvFileOpen = holder.fileOpen;
					// Tapping the row itself always opens the detail screen with the chat id and
					// document, whatever the download state.
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ctx, DialogFileNetDetailActivity.class);
							intent.putExtra("chatId", item.getId());
							intent.putExtra("doc", (ChatDocument) item.getChatDocument());
							ctx.startActivity(intent);
						}
					});
					tvFileOpen.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// State is checked again at click time because the download may have
							// finished or been removed since this row was bound.
							int checkState = checkFile(item);
							String resId="";
							if(item.getImFileId().length()>0){
								resId = item.getImFileId() + "_" + item.getImFileResId();
							}else{
								resId = item.getId() + "_" + item.getChatDocument().getFile().getResId();
							}
							if (checkState == 2) {
								// 此时该文件已经下载完成，直接打开
								Intent intent = new Intent(ctx, DialogFileNetDetailActivity.class);
								intent.putExtra("chatId", item.getId());
								intent.putExtra("doc", (ChatDocument) item.getChatDocument());
								ctx.startActivity(intent);
							} else if (checkState == 1) {
								// 此时该文件正在下载
								FileDownMngr.getInstance().stopTask(item.getId());
								bar.setProgress(0);
								bar.setVisibility(View.GONE);
								final String filePath = FileUtil.getFilePathByFormat(ctx, chatFile.getFormat());
								String fileName = FileState.loadFileName(ctx, resId);
								if (fileName == null || fileName.length() == 0) {
									fileName = chatDoc.getName();
								}
								// The partial file is found through the saved name; deleting it
								// makes checkFile stop returning 1 for this file.
								File tempFile = new File(filePath + fileNameOf(fileName));
								if (tempFile.exists()) {
									tempFile.delete();
								}
								notifyDataSetChanged();
							} else {
								final String finalResId=resId;
								final String fileSize = item.getFileSize();
								// The file size goes to the network check; on failure nothing
								// happens and no download starts.
								SeuMobileUtil.checkNet(ctx, new SeuMobileUtil.CheckNetListener() {
									@Override
									public void checkFail() {
									}

									@Override
									public void checkDone() {
										// * 检测重名文件
										String localPathTmp = FileState.reNameFile(localUrlTemp);
										final File saveFile = new File(localPathTmp);
										String newFileName = localPathTmp.substring(localPathTmp.lastIndexOf("/")+1);
										FileState fileState = new FileState();
										fileState.setMsgId(finalResId);
										fileState.setFileName(newFileName);
										FileState.saveFileState(ctx, fileState);

										FileDownMngr.getInstance().downLoadTask(item.getId(), urlStr, saveFile, new FileDownMngr.TaskHanlder() {
											@Override
											public void onTaskOK(String msgId, String fileUrl, File filePath) {
												// Rebinding after completion lets checkFile report 2
												// and the button switch to view.
												notifyDataSetChanged();
											}
										});
										// Immediate rebind so the button switches to cancel as
										// soon as the task is queued.
										notifyDataSetChanged();
									}
								}, fileSize);
							}
						}
					});
				}
			}
		} else {
			// 图片格式
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_picfile, null);
				holder = new ViewHolder();
				holder.picFileView = (ImageView) convertView.findViewById(R.id.pic_file_icon);
				holder.picSelectView = (ImageView) convertView.findViewById(R.id.pic_select_icon);
				DisplayMetrics dsm = ctx.getResources().getDisplayMetrics(); // 获取屏幕分辨率
				ViewGroup.LayoutParams vlp = holder.picFileView.getLayoutParams();
				// Four square tiles with five 5 dp gaps across the screen: 1080 px wide at density
				// 3 gives 5 dp = 15 px and a side of (1080 - 75) / 4 = 251 px.
				vlp.width = (dsm.widthPixels-UICommonUtil.dp2px(ctx, 5)*5)/4;
				vlp.height =(dsm.widthPixels-UICommonUtil.dp2px(ctx, 5)*5)/4;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Despite its name this holds the file URL, passed to the image loader as the image
			// URI.
			String resId = SeuUtil.analyzeFileUrl(chatFile.getResId(), item.getId());
			final String urlFilePath = FileUtil.getFilePathByFormat(ctx, chatFile.getFormat());
			final String localUrlTemp = urlFilePath + fileNameOf(chatDoc.getName());
			ImageLoader.getInstance().displayImage(resId,holder.picFileView, options);
			final ImageView picView = holder.picFileView ; 
			final ImageView selectView = holder.picSelectView; 
			
			// Picture tiles select on fromType 1 or, for any other fromType, while isEdit is set;
			// otherwise a tap opens the detail screen.
			if (MsgFileSelectActivity.fromType==1) {
				if (MsgFileSelectActivity.fileItemSelectList.contains(item)) { // 已在选择列表中
					selectView.setVisibility(View.VISIBLE);
				}else{
					selectView.setVisibility(View.GONE);
				}
				// For pictures the click goes on the image, not the whole row, and the check mark
				// view shows only for selected items.
				holder.picFileView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!MsgFileSelectActivity.fileItemSelectList.contains(item)) { // 没在选择列表中
							if (FileUtil.allFilesCount == FileUtil.MSG_FILES_LIMIT) {
								ToastUtil.show("最多只能选择20个文件!");
								return;
							}

							// setAlpha takes 0 to 255 here: 100 dims a selected tile and 255
							// restores it.
							picView.setAlpha(100);
							selectView.setVisibility(View.VISIBLE);
							FileUtil.allFilesSize += chatFile.getSize();
							FileUtil.allFilesCount++;
							MsgFileSelectActivity.fileItemSelectList.add(item);
						} else {
							picView.setAlpha(255);
							selectView.setVisibility(View.GONE);
							FileUtil.allFilesSize -= chatFile.getSize();
							FileUtil.allFilesCount--;
							MsgFileSelectActivity.fileItemSelectList.remove(item);
						}
						MsgFilesSelectEvent event = new MsgFilesSelectEvent("ok");
						BusProvider.getInstance().post(event);
					}
				});
			}else if(MsgFileSelectActivity.isEdit){
				if (MsgFileSelectActivity.fileItemSelectList.contains(item)) { // 已在选择列表中
					selectView.setVisibility(View.VISIBLE);
				}else{
					selectView.setVisibility(View.GONE);
				}
				holder.picFileView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!MsgFileSelectActivity.fileItemSelectList.contains(item)) { // 没在选择列表中
							if (FileUtil.allFilesCount == FileUtil.MSG_FILES_LIMIT) {
								ToastUtil.show("最多只能选择20个文件!");
								return;
							}

							picView.setAlpha(100);
							selectView.setVisibility(View.VISIBLE);
							FileUtil.allFilesSize += chatFile.getSize();
							FileUtil.allFilesCount++;
							MsgFileSelectActivity.fileItemSelectList.add(item);
						} else {
							picView.setAlpha(255);
							selectView.setVisibility(View.GONE);
							FileUtil.allFilesSize -= chatFile.getSize();
							FileUtil.allFilesCount--;
							MsgFileSelectActivity.fileItemSelectList.remove(item);
						}
						MsgFilesSelectEvent event = new MsgFilesSelectEvent("ok");
						BusProvider.getInstance().post(event);
					}
				});		
			}else{
				// Browse mode for pictures: a tap opens the same detail screen as document rows.
				holder.picFileView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ctx, DialogFileNetDetailActivity.class);
						intent.putExtra("chatId", item.getId());
						intent.putExtra("doc", (ChatDocument) item.getChatDocument());
						ctx.startActivity(intent);		
					}
				});			
			}
			
			
			
		}
		return convertView;
	}

	// 返回0表示，未下载
	// 返回1表示未下载完
	// 返回2表示下载好，可以打开
	private int checkFile(final FileItem item) {
		// Returns 0 for not downloaded, 1 for a present but shorter file, and 2 for a file ready
		// to open; null gives 0.
		if (item == null) {
			return 0;
		}
		ChatDocument chatDoc = (ChatDocument) item.getChatDocument();
		ChatFile chatFile = (ChatFile) chatDoc.getFile();
		final String resId;
		if(item.getImFileId().length()>0){
			resId = item.getImFileId() + "_" + item.getImFileResId();
		}else{
			resId = item.getId() + "_" + item.getChatDocument().getFile().getResId();
		}
		// True when a FileState record exists for the key, meaning a download was started.
		boolean isExistFileState = FileState.downLoadState(ctx, resId);

		String filePath = FileUtil.getFilePathByFormat(ctx, chatFile.getFormat());
		String fileNameTmp = FileState.loadFileName(ctx, resId);
		if (fileNameTmp == null || fileNameTmp.length() == 0) {
			fileNameTmp = chatDoc.getName();
		}
		filePath += fileNameOf(fileNameTmp);
		File file = new File(filePath);
		File parentFile = file.getParentFile();
		// Creating the directory here also prepares it for a later download into the same path.
		if (!parentFile.exists()) {
			// * 确保文件夹存在
			parentFile.mkdirs();
		}
		// With record and file both present the length decides: a 1024-byte file for a 2048-byte
		// document gives 1, 2048 or more gives 2.
		if (isExistFileState && file.exists()) {
			if (file.length() >= chatFile.getSize()) {
				return 2;
			} else {
				return 1;
			}
		} else {
			// Without that, only sent files (inOut 1) can still be ready, when the sender's local
			// path from the file exists; a null path gives 0.
			if (item.getInOut() == 1) {
				String path = chatFile.getPath();
				if (path == null) {
					return 0;
				}
				File file2 = new File(path);
				if (file2.exists()) {
					return 2;
				}
				return 0;
			}
			return 0;
		}
	}

	/**
	 * Keeps the part after the last slash or backslash: "a/b\c.txt" gives "c.txt"; with no
	 * separator both indexes are -1 and the whole name is returned; null stays null.
	 */
	private static String fileNameOf(String name) {
		if (name == null) {
			return null;
		}
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(sep + 1);
	}

	/**
	 * One holder serves both layouts; document fields stay null in picture holders and picture
	 * fields stay null in document holders.
	 */
	private class ViewHolder {
		TextView fileName;
		TextView modifyTime;
		TextView fileLength;
		ImageView fileIcon;
		TextView fileOpen;
		ImageView selectIcon;
		ImageView picFileView;
		ImageView picSelectView;
		ProgressBar progressBar;
	}
}
