/*
 * Holds a serializable video attachment of a message, made of a thumbnail and the video object,
 * and paints a preview into an ImageView. The thumbnail's embedded data, source URL and resource
 * id are tried in that order. An icon for the video's format is shown when there is no thumbnail
 * or none of its fields is set.
 */
package com.minonix.iportal.db.msg.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.content.obj.ChatVideoObj;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.Serializable;

/**
 * 消息视频实体类。
 * 
 *
 */
public class ChatVideo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 视频缩略图。
	 */
	private ChatThumb thumb;
	/**
	 * 视频对象。
	 */
	private ChatVideoObj video;

	public ChatThumb getThumb() {
		return thumb;
	}

	public void setThumb(ChatThumb thumb) {
		this.thumb = thumb;
	}

	public ChatVideoObj getVideo() {
		return video;
	}

	public void setVideo(ChatVideoObj video) {
		this.video = video;
	}

	/**
	 * 视频缩略图对象的图片显示方法。显示缩略图的顺序：嵌入 - 源地址 - 资源id - 文件类型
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

		// Both fallback paths read the video's format, so video must be set whenever the thumbnail
		// is missing or empty.
		if (this.getThumb() == null) {
			ImageUtil.showFileImage(imageView, video.getFormat(), context);
		} else {
			// 嵌入
			String embedStr = this.getThumb().getEmbed();
			// Embedded base64 data is decoded in place and takes priority over any address.
			if (embedStr != null && !embedStr.equals("")) {
				Bitmap mapEmbed = ImageUtil.base64ToBitmap(embedStr, "", "");
				imageView.setImageBitmap(mapEmbed);
			} else {
				// 源地址
				String srcStr = this.getThumb().getSrc();
				if (srcStr != null && !srcStr.equals("")) {
					ImageLoader.getInstance().displayImage(srcStr, imageView,
							options, null);
				} else {
					// 资源id
					String resId = this.getThumb().getResId();
					// The resource id is resolved against fileServerUrl by analyzeThumbUrl before
					// it is loaded.
					if (resId != null && !resId.equals("")) {
						// 处理一下url的格式 - 处理好的包含了文件服务器
						resId = SeuUtil.analyzeThumbUrl(resId, fileServerUrl);
						ImageLoader.getInstance().displayImage(resId,
								imageView, options, null);

					} else {
						ImageUtil.showFileImage(imageView, video.getFormat(),
								context);
					}
				}
			}
		}

	}
}
