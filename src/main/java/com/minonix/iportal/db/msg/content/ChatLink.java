/*
 * Holds a serializable link attachment of a message, with a title, summary, target address and
 * thumbnail, and paints the thumbnail into an ImageView. showImage tries embedded base64 data
 * first, then the thumbnail's source URL, then its resource id resolved against the file server.
 */
package com.minonix.iportal.db.msg.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.Serializable;

/**
 * 消息链接实体类。
 * 
 *
 */
public class ChatLink implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 链接标题。
	 */
	private String title;
	/**
	 * 链接概述。
	 */
	private String summary;
	/**
	 * 链接地址。
	 */
	private String href;
	/**
	 * 链接缩略图。
	 */
	private ChatThumb thumb;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public ChatThumb getThumb() {
		return thumb;
	}

	public void setThumb(ChatThumb thumb) {
		this.thumb = thumb;
	}

	/**
	 * 链接缩略图对象的图片显示方法。显示缩略图的顺序：嵌入 - 源地址 - 资源id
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
		// 嵌入
		String embedStr = this.getThumb().getEmbed();
		// thumb is read without a null check, so it must be set before this method is called.
		if (embedStr != null && !embedStr.equals("")) {
			Bitmap mapEmbed = ImageUtil.base64ToBitmap(embedStr, "", "");
			imageView.setImageBitmap(mapEmbed);
		} else {
			// 源地址
			String srcStr = this.getThumb().getSrc();
			// An empty string counts as missing, the same as null, so the next source is tried.
			if (srcStr != null && !srcStr.equals("")) {
				ImageLoader.getInstance().displayImage(srcStr, imageView,
						options, null);
			} else {
				// 资源id
				String resId = this.getThumb().getResId();
				// There is no format-icon fallback here. If all three fields are empty, the view
				// keeps whatever it showed before.
				if (resId != null && !resId.equals("")) {
					// 处理一下url的格式 - 处理好的包含了文件服务器
					resId = SeuUtil.analyzeThumbUrl(resId, fileServerUrl);
					ImageLoader.getInstance().displayImage(resId, imageView,
							options, null);

				}
			}
		}

	}
}
