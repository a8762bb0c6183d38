/*
 * Serializable data for one article in a news message: title, summary, source, publish date, link
 * and an optional thumbnail. showImage reuses ChatLink's image display by wrapping the thumbnail
 * in a temporary ChatLink, so both kinds of message load thumbnails the same way.
 */
package com.minonix.iportal.db.msg.content.obj;

import android.content.Context;
import android.widget.ImageView;

import com.minonix.iportal.db.msg.content.ChatLink;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.Serializable;
import java.util.Date;

/**
 * One article of a news message.
 */
public class ChatArticle implements Serializable {
	/**
	 * Fixed at 1, so Java serialization keeps reading stored objects after fields are added.
	 */
	private static final long serialVersionUID = 1L;

	private String title;
	private String summary;
	private String from;
	private Date pubDate;
	private String href;
	/**
	 * Optional; when it is null, showImage leaves the ImageView untouched.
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

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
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
	 * Shows the article's thumbnail the way a link message shows its own.
	 */
	public void showImage(ImageView imageView, Context context, DisplayImageOptions options, String chatId) {
		// Returns before touching the view, so a recycled ImageView keeps whatever it showed
		// before.
		if (thumb == null) {
			return;
		}
		// A throwaway ChatLink that carries only the thumbnail; chatId is passed through
		// unchanged.
		ChatLink link = new ChatLink();
		link.setThumb(thumb);
		link.showImage(imageView, context, options, chatId);
	}
}
