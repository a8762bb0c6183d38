/*
 * Describes a photo attachment of a message, with a title, a thumbnail and the full picture, and
 * paints it into an ImageView. showImage first resizes the view so its longer side is 100dp,
 * keeping the thumbnail's aspect ratio. It then looks for image data in this order: the
 * thumbnail's embedded data, resource id, source URL and local path, followed by the picture's
 * embedded data, resource id and source URL. Unlike the other attachment classes here, it does not
 * implement Serializable.
 */
package com.minonix.iportal.db.msg.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;

/**
 * 消息图片实体类。
 *
 */
public class ChatPhoto {

	/**
	 * 图片名称。
	 */
	private String title;
	/**
	 * 图片缩略图。
	 */
	private ChatThumb thumb;
	/**
	 * 图片对象。
	 */
	private ChatPic pic;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ChatThumb getThumb() {
		return thumb;
	}

	public void setThumb(ChatThumb thumb) {
		this.thumb = thumb;
	}

	public ChatPic getPic() {
		return pic;
	}

	public void setPic(ChatPic pic) {
		this.pic = pic;
	}

	/**
	 * 对图片上的缩略图显示图片。显示缩略图的顺序：嵌入 - 资源id - 源地址 - 本地路径 -》
	 * 图片的 嵌入 - 资源id - 源地址
	 * 
	 * @param imageView
	 *            要显示的图片控件
	 * @param context
	 * @param options
	 *            显示的配置
	 * @param fileServerUrl
	 *            文件服务器的地址
	 */
	public void showImage(ImageView imageView, Context context,
			DisplayImageOptions options, String fileServerUrl) {

		// Without a thumbnail, nothing is resized or shown, even if a picture is present.
		if (this.getThumb() == null) {
			return;
		}

		// 获取图片的大小
		final int imgHeight = this.getThumb().getHeight();
		final int imgWidth = this.getThumb().getWidth();

		// 图片缩放，最大边设置为100dp
		if (imgHeight != 0) {
			int scaledWidth = 0;
			int scaledHeight = 0;
			int wixthWithDP = UICommonUtil.dp2px(context, 100);
			// The longer side becomes 100dp and the other side scales in proportion, multiplying
			// before dividing to keep precision. For example, height 400 and width 200, with 100dp
			// equal to 200px, give height 200 and width 200*200/400 = 100.
			if (imgHeight > imgWidth) {
				scaledHeight = wixthWithDP;
				scaledWidth = imgWidth * scaledHeight / imgHeight;
			} else {
				scaledWidth = wixthWithDP;
				scaledHeight = imgHeight * scaledWidth / imgWidth;
			}
			// 重新设置imageView的大小
			ViewGroup.LayoutParams temp = imageView.getLayoutParams();
			temp.height = scaledHeight;
			temp.width = scaledWidth;
		} else {
			int wixthWithDP = UICommonUtil.dp2px(context, 100);
			ViewGroup.LayoutParams temp = imageView.getLayoutParams();
			temp.height = wixthWithDP;
			temp.width = wixthWithDP;
		}

		// 嵌入
		String embedStr = this.getThumb().getEmbed();
		if (embedStr != null && !embedStr.equals("")) {
			Bitmap mapEmbed = ImageUtil.base64ToBitmap(embedStr, "", "");
			imageView.setImageBitmap(mapEmbed);
		} else {

			// 资源id
			String resId = this.getThumb().getResId();
			// Here the resource id is tried before the source URL, the reverse of the order used
			// for documents, links and videos.
			if (resId != null && !resId.equals("")) {
				// 处理一下url的格式 - 处理好的包含了文件服务器
				resId = SeuUtil.analyzeThumbUrl(resId, fileServerUrl);
				ImageLoader.getInstance().displayImage(resId, imageView,
						options, null);
			} else {
				// 源地址
				String srcStr = this.getThumb().getSrc();
				if (srcStr != null && !srcStr.equals("")) {
					ImageLoader.getInstance().displayImage(srcStr, imageView,
							options, null);
				} else {

					// 图片的本地地址（手机自带）
					String localPathStr = this.getThumb().getPath();
					if (localPathStr != null && localPathStr.length() > 0) {
						if (localPathStr.startsWith("/")) {// 说明是本地的地址，否则就是在线地址
							// 查看是否存在此文件，如果存在再进行显示，不存在的话，就不显示
							File file = new File(localPathStr);
							// A missing local file ends the method without setting an image, and
							// the picture fallback is not tried.
							if (!file.exists()) {
								return;
							}

							// 创建一个文件路径
							StringBuilder builder = new StringBuilder();
							builder.append("file:///");
							builder.append(localPathStr);
							localPathStr = builder.toString();
						}
						ImageLoader.getInstance().displayImage(localPathStr,
								imageView, options, null);

					} else {
						// 如果为空，则转到图片对象
						if (this.getPic() == null) {
							return;
						} else {
							// 图片的 嵌入 - 资源id - 源地址
							String picEmbedStr = this.getPic().getEmbed();
							// Reached only when every thumbnail source is empty. The picture
							// follows its own order of embedded data, resource id, then source
							// URL.
							if (picEmbedStr != null && !picEmbedStr.equals("")) {
								Bitmap picMapEmbed = ImageUtil.base64ToBitmap(
										picEmbedStr, "", "");
								imageView.setImageBitmap(picMapEmbed);
							} else {
								// 资源id
								String picResId = this.getPic().getResId();
								// The picture's resource id goes through analyzeFileUrl rather
								// than analyzeThumbUrl, so it resolves to the full file instead of
								// a thumbnail.
								if (picResId != null && !picResId.equals("")) {
									// 处理一下url的格式 - 处理好的包含了文件服务器
									picResId = SeuUtil.analyzeFileUrl(picResId,
											fileServerUrl);
									ImageLoader.getInstance().displayImage(
											picResId, imageView, options, null);
								} else {
									// 源地址
									String picSrcStr = this.getPic().getSrc();
									if (picSrcStr != null
											&& !picSrcStr.equals("")) {
										ImageLoader.getInstance()
												.displayImage(picSrcStr,
														imageView, options,
														null);
									}
								}
							}
						}
					}
				}
			}
		}

	}
}
