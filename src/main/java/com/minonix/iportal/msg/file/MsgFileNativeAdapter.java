/*
 * Shows a list of FileItem entries in two row layouts: pictures become square thumbnails loaded
 * through Universal Image Loader, and other files become rows with name, time, size and a format
 * icon. What a tap does depends on static state read at bind time: MsgFileSelectActivity.fromType
 * and isEdit, and SettingManager.FromActivity. A tap either toggles the item in one of two static
 * selection lists or opens DialogFileNativeDetailActivity. Each toggle also updates the shared
 * FileUtil.allFilesSize and allFilesCount totals, refuses new picks once the count reaches
 * FileUtil.MSG_FILES_LIMIT, and posts a MsgFilesSelectEvent so listeners can refresh the
 * selected-file count.
 */
package com.minonix.iportal.msg.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.MsgFilesSelectEvent;
import com.minonix.iportal.service.js.FileUploadActivity;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.ToastUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;

public class MsgFileNativeAdapter extends BaseAdapter
{

	private Context ctx;
	/**
	 * Held by reference and read on every getCount, getItem and getView call, so edits to the
	 * caller's list show up here.
	 */
	private List<FileItem> data;
	private LayoutInflater inflater;
	/**
	 * Built once in the constructor and shared by every thumbnail request, so all pictures use the
	 * same caches, placeholder and preprocessor.
	 */
	private DisplayImageOptions options;//加载图片
	/**
	 * ListView requires view types in the range 0 to getViewTypeCount() - 1, so these two values
	 * must stay 0 and 1 while that method returns 2.
	 */
	private final int PIC_TYPE = 0;//图片类型的对应itemType
	private final int NOT_PIC_TYPE = 1;//非图片类型的对应itemType

	/**
	 * Caches the inflater and image options so getView only has to inflate layouts and bind data.
	 */
	public MsgFileNativeAdapter(Context context, List<FileItem> data)
	{
		this.ctx = context;
		this.data = data;
		this.inflater = LayoutInflater.from(ctx);
		//显示图片
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg)
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.preProcessor(new BitmapProcessor()
				{
					// Runs on the decoded bitmap before display and caching. It re-encodes the
					// bitmap as JPEG at quality 30, then decodes it again with a sample size
					// picked from the longer side. For example, a 1200x800 image has a longer side
					// of 1200, which is not below 1000, so inSampleSize is 4 and the result is
					// about 300x200. A 600x300 image gets 2 and becomes about 300x150.
					@Override
					public Bitmap process(Bitmap bitmap)
					{
						// 压缩
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// JPEG has no alpha channel, so transparent areas of a picture do not
						// survive this step.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
						ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						// From here on, "height" holds the longer of the two sides, not the real
						// height.
						height = width > height ? width : height;
						BitmapFactory.Options newOpts = new BitmapFactory.Options();
						if (height < 400)
						{
							newOpts.inSampleSize = 1;
						} else if (height < 1000)
						{
							newOpts.inSampleSize = 2;
						} else
						{
							newOpts.inSampleSize = 4;
						}
						//根据options参数，减少所需要的内存
						Bitmap pressedBitmap = BitmapFactory.decodeStream(bais, null, newOpts);
						// BitmapFactory.decodeStream returns null when the bytes cannot be
						// decoded; that null is handed back to the loader.
						return pressedBitmap;
					}
				})
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new SimpleBitmapDisplayer())
				.build();
	}

	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public Object getItem(int position)
	{
		return data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Only the picture type, compared without regard to case, gets the thumbnail layout; every
		// other file type uses the file-row layout.
		if (data.get(position).getFileType().equalsIgnoreCase(FileUtil.PICTURE_FILE_TYPE))
		{
			return PIC_TYPE;
		} else
		{
			return NOT_PIC_TYPE;
		}
	}

	@SuppressLint({"SimpleDateFormat", "InflateParams"})
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final FileItem item = (FileItem) getItem(position);
		// chatFile supplies the path, size and format used below, and its size feeds the shared
		// running totals.
		final ChatFile chatFile = item.getChatDocument().getFile();
		switch (getItemViewType(position))
		{
			case PIC_TYPE:
				ViewHolder holder;
				// ListView only passes back a recycled view of the same view type, so its tag is
				// always the holder built for this layout.
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.item_msg_picfile, null);
					holder = new ViewHolder();
					holder.picFileView = (ImageView) convertView.findViewById(R.id.pic_file_icon);
					holder.picSelectView = (ImageView) convertView.findViewById(R.id.pic_select_icon);
					DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
					ViewGroup.LayoutParams params = holder.picFileView.getLayoutParams();
					// Fits four thumbnails per row with five 5dp gaps. For example, with
					// widthPixels 1080 and dp2px(ctx, 5) giving 15, the side is (1080 - 75) / 4 =
					// 251 pixels. The size is set only when the view is first inflated.
					params.width = (dm.widthPixels - UICommonUtil.dp2px(ctx, 5) * 5) / 4;
					params.height = (dm.widthPixels - UICommonUtil.dp2px(ctx, 5) * 5) / 4;
					convertView.setTag(holder);
				} else
				{
					holder = (ViewHolder) convertView.getTag();
				}
				// Prefixing the path turns it into a file URI that ImageLoader can read from local
				// storage.
				ImageLoader.getInstance().displayImage("file:///" + chatFile.getPath(), holder.picFileView, options);
				final ImageView picView = holder.picFileView;
				final ImageView selectView = holder.picSelectView;
				if (MsgFileSelectActivity.fromType == 1)
				{//选择界面的处理
					// FromActivity 0 means the upload screen's list holds the selection; any other
					// value means MsgFileSelectActivity's list does.
					if (SettingManager.FromActivity == 0 ? FileUploadActivity.fileItemSelectList.contains(item) : MsgFileSelectActivity.fileItemSelectList.contains(item))
					{//该文件已经被选择
						selectView.setVisibility(View.VISIBLE);
					} else
					{
						selectView.setVisibility(View.GONE);
					}
					// The listener is attached again on every bind so that it captures this row's
					// item, not the item of an earlier row that used the recycled view.
					holder.picFileView.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (SettingManager.FromActivity == 0)
							{
								if (!FileUploadActivity.fileItemSelectList.contains(item))
								{
									// A new pick is refused only when the count equals the limit
									// exactly; removals are never blocked by the limit.
									if (FileUtil.allFilesCount == FileUtil.MSG_FILES_LIMIT)
									{//当前已经选择最大可选个数
										ToastUtil.show("最多只能选择" + FileUtil.MSG_FILES_LIMIT + "个文件!");
										return;
									}
									// ImageView.setAlpha(int) takes 0 to 255, so 100 dims a picked
									// thumbnail and 255 restores it.
									picView.setAlpha(100);
									selectView.setVisibility(View.VISIBLE);
									// The size and count totals are shared between both selection
									// lists and must change together with each add or remove to
									// stay in step with them.
									FileUtil.allFilesSize += chatFile.getSize();
									FileUtil.allFilesCount++;
									FileUploadActivity.fileItemSelectList.add(item);
								} else
								{
									picView.setAlpha(255);
									selectView.setVisibility(View.GONE);
									FileUtil.allFilesSize -= chatFile.getSize();
									FileUtil.allFilesCount--;
									FileUploadActivity.fileItemSelectList.remove(item);
								}
							} else
							{
								if (!MsgFileSelectActivity.fileItemSelectList.contains(item))
								{
									if (FileUtil.allFilesCount == FileUtil.MSG_FILES_LIMIT)
									{//当前已经选择最大可选个数
										ToastUtil.show("最多只能选择" + FileUtil.MSG_FILES_LIMIT + "个文件!");
										return;
									}
									picView.setAlpha(100);
									selectView.setVisibility(View.VISIBLE);
									FileUtil.allFilesSize += chatFile.getSize();
									FileUtil.allFilesCount++;
									MsgFileSelectActivity.fileItemSelectList.add(item);
								} else
								{
									picView.setAlpha(255);
									selectView.setVisibility(View.GONE);
									FileUtil.allFilesSize -= chatFile.getSize();
									FileUtil.allFilesCount--;
									MsgFileSelectActivity.fileItemSelectList.remove(item);
								}
							}
							// Posted after every accepted toggle, including removals; refused
							// picks return early and post nothing.
							MsgFilesSelectEvent send = new MsgFilesSelectEvent("ok");
							BusProvider.getInstance().post(send);//更新底部标签文件数量
						}
					});
				} else
				{//非选择界面的处理
					// isEdit switches the non-selection screen between a toggle mode and a plain
					// view mode.
					if (MsgFileSelectActivity.isEdit)
					{
						if (MsgFileSelectActivity.fileItemSelectList.contains(item))
						{//该文件已经被选择
							selectView.setVisibility(View.VISIBLE);
						} else
						{
							selectView.setVisibility(View.GONE);
						}
						holder.picFileView.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if (SettingManager.FromActivity == 0)
								{
									if (!FileUploadActivity.fileItemSelectList.contains(item))
									{
										if (FileUtil.allFilesCount == FileUtil.MSG_FILES_LIMIT)
										{//当前已经选择最大可选个数
											ToastUtil.show("最多只能选择" + FileUtil.MSG_FILES_LIMIT + "个文件!");
											return;
										}
										picView.setAlpha(100);
										selectView.setVisibility(View.VISIBLE);
										FileUtil.allFilesSize += chatFile.getSize();
										FileUtil.allFilesCount++;
										FileUploadActivity.fileItemSelectList.add(item);
									} else
									{
										picView.setAlpha(255);
										selectView.setVisibility(View.GONE);
										FileUtil.allFilesSize -= chatFile.getSize();
										FileUtil.allFilesCount--;
										FileUploadActivity.fileItemSelectList.remove(item);
									}
								} else
								{
									if (!MsgFileSelectActivity.fileItemSelectList.contains(item))
									{
										if (FileUtil.allFilesCount == FileUtil.MSG_FILES_LIMIT)
										{//当前已经选择最大可选个数
											ToastUtil.show("最多只能选择" + FileUtil.MSG_FILES_LIMIT + "个文件!");
											return;
										}
										picView.setAlpha(100);
										selectView.setVisibility(View.VISIBLE);
										FileUtil.allFilesSize += chatFile.getSize();
										FileUtil.allFilesCount++;
										MsgFileSelectActivity.fileItemSelectList.add(item);
									} else
									{
										picView.setAlpha(255);
										selectView.setVisibility(View.GONE);
										FileUtil.allFilesSize -= chatFile.getSize();
										FileUtil.allFilesCount--;
										MsgFileSelectActivity.fileItemSelectList.remove(item);
									}
								}
								MsgFilesSelectEvent send = new MsgFilesSelectEvent("ok");
								BusProvider.getInstance().post(send);//更新底部标签文件数量
							}
						});
					} else
					{
						//文件详情
						holder.picFileView.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// The ChatFile is passed in the intent under the key "chatFile";
								// putExtra needs it to be Serializable or Parcelable.
								Intent intent = new Intent(ctx, DialogFileNativeDetailActivity.class);
								intent.putExtra("chatFile", item.getChatDocument().getFile());
								ctx.startActivity(intent);
							}
						});
					}
				}
				break;
			// The holder variable declared under case PIC_TYPE is still in scope here, because the
			// whole switch body is one block; it is assigned on both paths before use.
			case NOT_PIC_TYPE:
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.item_msg_use_wordfile, null);
					holder = new ViewHolder();
					holder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
					holder.selectIcon = (ImageView) convertView.findViewById(R.id.select_icon);
					holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
					holder.modifyTime = (TextView) convertView.findViewById(R.id.modify_time);
					holder.fileLength = (TextView) convertView.findViewById(R.id.file_size);
					holder.fileOpen = (TextView) convertView.findViewById(R.id.file_open);
					convertView.setTag(holder);
				} else
				{
					holder = (ViewHolder) convertView.getTag();
				}
				holder.fileName.setText(item.getChatDocument().getName());
				// The timestamp is used as epoch milliseconds.
				holder.modifyTime.setText(DateUtil.getDateStr2(new Date(item.getTimeStamp())));
				holder.fileLength.setText(item.getFileSize());
				// The icon is chosen from the file's format and not from a thumbnail, so no image
				// loading happens for these rows.
				FileUtil.showFileImage(holder.fileIcon, chatFile.getFormat(), ctx);
				final ImageView selectIcon = holder.selectIcon;
				// Only fromType 1 and 2 are handled. For any other value, no visibility or
				// listener is set, so a recycled row keeps whatever the previous binding gave it.
				if (MsgFileSelectActivity.fromType == 1)
				{//选择页面的处理
					// In selection mode the whole row is the tap target, so the open button is
					// hidden and the check icon is shown.
					holder.selectIcon.setVisibility(View.VISIBLE);
					holder.fileOpen.setVisibility(View.GONE);
					if (SettingManager.FromActivity == 0)
					{
						if (FileUploadActivity.fileItemSelectList.contains(item))
						{//该文件已经被选择
							// selecte_y marks a picked file and selecte_b an unpicked one; the
							// click handler below swaps the same two drawables.
							holder.selectIcon.setImageResource(R.drawable.selecte_y);
						} else
						{
							holder.selectIcon.setImageResource(R.drawable.selecte_b);
						}
					} else
					{
						if (MsgFileSelectActivity.fileItemSelectList.contains(item))
						{//该文件已经被选择
							holder.selectIcon.setImageResource(R.drawable.selecte_y);
						} else
						{
							holder.selectIcon.setImageResource(R.drawable.selecte_b);
						}
					}
					// Set on the whole row, unlike pictures, where only the thumbnail view reacts
					// to taps.
					convertView.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							//选择事件
							if (SettingManager.FromActivity == 0)
							{
								if (!FileUploadActivity.fileItemSelectList.contains(item))
								{
									if (FileUtil.allFilesCount == FileUtil.MSG_FILES_LIMIT)
									{//当前已经选择最大可选个数
										ToastUtil.show("最多只能选择" + FileUtil.MSG_FILES_LIMIT + "个文件!");
										return;
									}
									selectIcon.setImageResource(R.drawable.selecte_y);
									FileUtil.allFilesSize += chatFile.getSize();
									FileUtil.allFilesCount++;
									FileUploadActivity.fileItemSelectList.add(item);
								} else
								{
									selectIcon.setImageResource(R.drawable.selecte_b);
									FileUtil.allFilesSize -= chatFile.getSize();
									FileUtil.allFilesCount--;
									FileUploadActivity.fileItemSelectList.remove(item);
								}
							} else
							{
								if (!MsgFileSelectActivity.fileItemSelectList.contains(item))
								{
									if (FileUtil.allFilesCount == FileUtil.MSG_FILES_LIMIT)
									{//当前已经选择最大可选个数
										ToastUtil.show("最多只能选择" + FileUtil.MSG_FILES_LIMIT + "个文件!");
										return;
									}
									selectIcon.setImageResource(R.drawable.selecte_y);
									FileUtil.allFilesSize += chatFile.getSize();
									FileUtil.allFilesCount++;
									MsgFileSelectActivity.fileItemSelectList.add(item);
								} else
								{
									selectIcon.setImageResource(R.drawable.selecte_b);
									FileUtil.allFilesSize -= chatFile.getSize();
									FileUtil.allFilesCount--;
									MsgFileSelectActivity.fileItemSelectList.remove(item);
								}
							}

							MsgFilesSelectEvent send = new MsgFilesSelectEvent("ok");
							BusProvider.getInstance().post(send);//更新底部标签文件数量
						}
					});
				} else if (MsgFileSelectActivity.fromType == 2)
				{//非选择页面的处理
					if (MsgFileSelectActivity.isEdit)
					{
						// Edit mode hides the open button, so a tap on the row only toggles the
						// selection.
						holder.fileOpen.setVisibility(View.GONE);
						holder.selectIcon.setVisibility(View.VISIBLE);
						//编辑文件状态
						if (MsgFileSelectActivity.fileItemSelectList.contains(item))
						{//该文件已经被选择
							holder.selectIcon.setImageResource(R.drawable.selecte_y);
						} else
						{
							holder.selectIcon.setImageResource(R.drawable.selecte_b);
						}
						convertView.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								//选择事件
								if (SettingManager.FromActivity == 0)
								{
									if (!FileUploadActivity.fileItemSelectList.contains(item))
									{
										if (FileUtil.allFilesCount == FileUtil.MSG_FILES_LIMIT)
										{//当前已经选择最大可选个数
											ToastUtil.show("最多只能选择" + FileUtil.MSG_FILES_LIMIT + "个文件!");
											return;
										}
										selectIcon.setImageResource(R.drawable.selecte_y);
										FileUtil.allFilesSize += chatFile.getSize();
										FileUtil.allFilesCount++;
										FileUploadActivity.fileItemSelectList.add(item);
									} else
									{
										selectIcon.setImageResource(R.drawable.selecte_b);
										FileUtil.allFilesSize -= chatFile.getSize();
										FileUtil.allFilesCount--;
										FileUploadActivity.fileItemSelectList.remove(item);
									}
								} else
								{
									if (!MsgFileSelectActivity.fileItemSelectList.contains(item))
									{
										if (FileUtil.allFilesCount == FileUtil.MSG_FILES_LIMIT)
										{//当前已经选择最大可选个数
											ToastUtil.show("最多只能选择" + FileUtil.MSG_FILES_LIMIT + "个文件!");
											return;
										}
										selectIcon.setImageResource(R.drawable.selecte_y);
										FileUtil.allFilesSize += chatFile.getSize();
										FileUtil.allFilesCount++;
										MsgFileSelectActivity.fileItemSelectList.add(item);
									} else
									{
										selectIcon.setImageResource(R.drawable.selecte_b);
										FileUtil.allFilesSize -= chatFile.getSize();
										FileUtil.allFilesCount--;
										MsgFileSelectActivity.fileItemSelectList.remove(item);
									}
								}

								MsgFilesSelectEvent send = new MsgFilesSelectEvent("ok");
								BusProvider.getInstance().post(send);//更新底部标签文件数量
							}
						});
					} else
					{
						// In view mode, a tap on the row and a tap on the open button both start
						// the same detail screen.
						convertView.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								//文件详情
								Intent intent = new Intent(ctx, DialogFileNativeDetailActivity.class);
								intent.putExtra("chatFile", item.getChatDocument().getFile());
								ctx.startActivity(intent);
							}
						});
						// Visibility is set on every bind because recycled rows may come from
						// selection or edit mode with the icon shown and the button hidden.
						holder.selectIcon.setVisibility(View.GONE);
						holder.fileOpen.setVisibility(View.VISIBLE);
						holder.fileOpen.setOnClickListener(new OnClickListener()
						{
							@SuppressLint("DefaultLocale")
							@Override
							public void onClick(View v)
							{
								//打开详情页面
								Intent intent = new Intent(ctx, DialogFileNativeDetailActivity.class);
								intent.putExtra("chatFile", item.getChatDocument().getFile());
								ctx.startActivity(intent);
							}
						});
					}
				}
				break;
		}
		return convertView;
	}

	/**
	 * One holder type serves both layouts; only the fields found in the inflated layout are set,
	 * and the rest stay null.
	 */
	private class ViewHolder
	{
		ImageView picFileView;
		ImageView picSelectView;
		TextView fileName;
		TextView modifyTime;
		TextView fileLength;
		TextView fileOpen;
		ImageView fileIcon;
		ImageView selectIcon;
	}
}
