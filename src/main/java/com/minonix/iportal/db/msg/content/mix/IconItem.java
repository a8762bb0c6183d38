/*
 * An inline picture whose bitmap comes from one of three sources, in order: embed, converted when
 * it is set; then src; then resId, turned into a file URL with the container's message id. draw
 * paints through BitmapItem and, while no bitmap is held, starts an asynchronous ImageLoader
 * request whose result is kept for later draws.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * A small inline picture (e.g. a smiley) in the text: embedded base64, or loaded from src or a
 * file-server resId.
 */
public class IconItem extends BitmapItem implements Item {
	private String embed;
	private String format;
	private String src;
	private String resId;

	public String getEmbed() {
		return embed;
	}

	public void setEmbed(String embed) {
		this.embed = embed;
		// An empty or null embed leaves the current bitmap alone instead of clearing it.
		if (!StringUtil.isEmpty(embed)) {
			setBitmap(ImageUtil.base64ToBitmap(embed, "", ""));
		}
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

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (getBitmap() != null) {
			return;
		}
		String url = null;
		if (!StringUtil.isEmpty(src)) {
			url = src;
		} else if (!StringUtil.isEmpty(resId)) {
			// The container must be set before this draw, since its message id goes into the URL.
			url = SeuUtil.analyzeFileUrl(resId, getContainer().getMsgId());
		}
		if (url == null) {
			return;
		}
		ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
			public void onLoadingStarted(String imageUri, View view) {
			}

			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Failures and null images are ignored, so the item stays without a bitmap and the
				// next draw requests it again.
				if (loadedImage != null) {
					setBitmap(loadedImage);
				}
			}

			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}
}
