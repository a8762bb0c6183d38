/*
 * Image item built from an Image element of a message, holding full-size and thumbnail addresses
 * and sizes. A draw first paints whatever bitmap is held. While there is none, it picks a
 * thumbnail address, otherwise the full-size one, and hands it to the shared ImageLoader, whose
 * completion sets the bitmap and so redraws the host view. A click opens the picture screen with
 * the full-size src. The thumbnail size is the drawn size, because setThumbWidth, setThumbHeight,
 * setWidth and setHeight all write the same fields.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.minonix.iportal.app.contact.PictureActivity;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.StringUtil;

/**
 * 	<pre>
 *	&lt;Image format="png" width="200" height="150" src="http://localhost:9001/download.smvc?fileid=uuid" resId="res://msgId.res_id" thumbSrc="http://localhost:9001/download.smvc?fileid=uuid" thumbResId="res://msgId.res_id" thumbWidth="100" thumbHeight="75" /&gt;
 * 	</pre>
 */
public class ImageItem extends BitmapItem implements Item {
	private String resId;
	private int srcWidth;
	private int srcHeight;
	private String thumbSrc;
	private String thumbResId;
	private int thumbWidth;
	private int thumbHeight;
	private String format;
	private String src;

	public ImageItem() {
		// Accepting events lets clicks reach onClick, and the line-item flag gives the image its
		// own line in the layout.
		super(true);
		setLineItem(true);
	}

	@Override
	protected void onClick() {
		if (src != null && src.length() > 0) {
			// getContainer depends on onAttachView having run before a click fires.
			Intent intent = new Intent(getContainer().getContext(), PictureActivity.class);
			intent.putExtra("url", src);
			getContainer().getContext().startActivity(intent);
		}
		super.onClick();
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public int getSrcWidth() {
		return srcWidth;
	}

	public void setSrcWidth(int srcWidth) {
		this.srcWidth = srcWidth;
	}

	public int getSrcHeight() {
		return srcHeight;
	}

	public void setSrcHeight(int srcHeight) {
		this.srcHeight = srcHeight;
	}

	public String getThumbSrc() {
		return thumbSrc;
	}

	public void setThumbSrc(String thumbSrc) {
		this.thumbSrc = thumbSrc;
	}

	public String getThumbResId() {
		return thumbResId;
	}

	public void setThumbResId(String thumbResId) {
		this.thumbResId = thumbResId;
	}

	public int getThumbWidth() {
		return thumbWidth;
	}

	public void setThumbWidth(int thumbWidth) {
		// Routes through the overridden setWidth, so thumbWidth and the drawn width stay equal.
		setWidth(thumbWidth);
	}

	public int getThumbHeight() {
		return thumbHeight;
	}

	public void setThumbHeight(int thumbHeight) {
		setHeight(thumbHeight);
	}

	@Override
	public void setHeight(int height) {
		this.thumbHeight = height;
		super.setHeight(height);
	}

	@Override
	public void setWidth(int width) {
		this.thumbWidth = width;
		super.setWidth(width);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Each draw while no bitmap is held starts another load; nothing records that one is
		// already under way.
		if (getBitmap() == null) {
			if (StringUtil.isEmpty(thumbSrc) && StringUtil.isEmpty(thumbResId)
					&& StringUtil.isEmpty(src)
					&& StringUtil.isEmpty(resId)) {
				return;
			}
			String url = null;
			// Thumbnail addresses win over full-size ones, and within each pair a plain URL
			// overrides the resource id because it is assigned second, e.g. with both thumbResId
			// and thumbSrc set the load uses thumbSrc.
			if (StringUtil.isEmpty(thumbResId) && StringUtil.isEmpty(thumbSrc)) {
				if (!StringUtil.isEmpty(resId)) {
					// A resource id is turned into a URL using the message id of the host layout.
					url = SeuUtil.analyzeThumbUrl(resId, getContainer().getMsgId());
				}
				if (!StringUtil.isEmpty(src)) {
					url = src;
				}
			} else {
				if (!StringUtil.isEmpty(thumbResId)) {
					url = SeuUtil.analyzeThumbUrl(thumbResId, getContainer().getMsgId());
				}
				if (!StringUtil.isEmpty(thumbSrc)) {
					url = thumbSrc;
				}
			}
			ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
				public void onLoadingStarted(String imageUri, View view) {
				}

				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (loadedImage == null) {
						return;
					}
					// setBitmap clears the paint and invalidates the host, so the next draw takes
					// the path with a bitmap.
					setBitmap(loadedImage);
				}

				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}
	}
}
