/*
 * Holds a serializable document attachment of a message, made of a name, an optional thumbnail and
 * a file, and paints a preview into an ImageView. showImage tries the thumbnail's embedded data
 * first, then its source URL, then its resource id resolved against the file server. As a last
 * resort it shows an icon chosen by the file format.
 */
package com.minonix.iportal.db.msg.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.Serializable;

/**
 * 消息文档实体类。
 * 
 *
 */
public class ChatDocument implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 文档名称。
	 */
	private String name;
	/**
	 * 文档缩略图。
	 */
	private ChatThumb thumb;
	/**
	 * 文档文件。
	 */
	private ChatFile file;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ChatThumb getThumb() {
		return thumb;
	}

	public void setThumb(ChatThumb thumb) {
		this.thumb = thumb;
	}

	public ChatFile getFile() {
		return file;
	}

	public void setFile(ChatFile file) {
		this.file = file;
	}

	/**
	 * 显示文档缩略图的顺序：嵌入 - 源地址 - 资源id - 文件类型
	 * 
	 * @param imageView
	 *            要显示图片的控件
	 * @param context
	 * @param options
	 *            图片显示的配置
	 * @param fileServerUrl
	 *            文件服务器的地址
	 */
	public void showImage(ImageView imageView, Context context,
			DisplayImageOptions options, String fileServerUrl) {
		// With no thumbnail, the format icon is shown; with neither a thumbnail nor a file, the
		// view is left as it was.
		if (this.getThumb() == null) {
			if (this.getFile() == null) {
				return;
			} else {
				// 显示文件类型
				ImageUtil.showFileImage(imageView, this.getFile().getFormat(),
						context);
			}
		} else {
			// 如果不为空，则进行下面的逻辑处理 - 嵌入
			String embedStr = this.getThumb().getEmbed();
			if (embedStr != null && !embedStr.equals("")) {
				// Embedded data is decoded locally from base64 into a bitmap, so this path does
				// not go through ImageLoader.
				Bitmap mapEmbed = ImageUtil.base64ToBitmap(embedStr, "", "");
				imageView.setImageBitmap(mapEmbed);
			} else {
				// 源地址
				String srcStr = this.getThumb().getSrc();
				// Empty strings count as missing, the same as null. A source address is handed to
				// ImageLoader unchanged and loads into the view asynchronously.
				if (srcStr != null && !srcStr.equals("")) {
					ImageLoader.getInstance().displayImage(srcStr, imageView,
							options, null);
				} else {
					// 资源id
					String resId = this.getThumb().getResId();
					// When all three thumbnail fields are empty or null, the fallback reads the
					// file format, so file must also be set in this case.
					if (resId != null && !resId.equals("")) {
						// 处理一下url的格式 - 处理好的包含了文件服务器
						resId = SeuUtil.analyzeThumbUrl(resId, fileServerUrl);
						ImageLoader.getInstance().displayImage(resId,
								imageView, options, null);
					} else {
						// 显示文件类型
						ImageUtil.showFileImage(imageView, this.getFile()
								.getFormat(), context);
					}
				}
			}
		}
	}
}
