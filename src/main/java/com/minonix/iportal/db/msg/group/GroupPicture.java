/*
 * Serializable group-album photo: an id, an int state, the full picture and its thumbnail.
 * showImage reuses ChatPhoto's display path by copying both images into a temporary ChatPhoto, so
 * album photos and photo messages load images alike.
 */
package com.minonix.iportal.db.msg.group;

import android.content.Context;
import android.widget.ImageView;

import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.Serializable;

/**
 * A photo of a group album; its JSON is kept in AlbumPicture.picContent.
 */
public class GroupPicture implements Serializable {
	private static final long serialVersionUID = 1L;

	private String photoId;
	/**
	 * 0 until set; this class gives its values no meaning.
	 */
	private int state;
	private ChatPic pic;
	private ChatThumb thumb;

	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public ChatPic getPic() {
		return pic;
	}

	public void setPic(ChatPic pic) {
		this.pic = pic;
	}

	public ChatThumb getThumb() {
		return thumb;
	}

	public void setThumb(ChatThumb thumb) {
		this.thumb = thumb;
	}

	/**
	 * Shows the thumbnail, else the picture, as a photo message does.
	 */
	public void showImage(ImageView imageView, Context context, DisplayImageOptions options) {
		// A fresh ChatPhoto on each call. thumb and pic are passed as they are, with no null check
		// here. photoId goes in the last argument, the place where ChatArticle passes a chat id.
		ChatPhoto photo = new ChatPhoto();
		photo.setThumb(thumb);
		photo.setPic(pic);
		photo.showImage(imageView, context, options, photoId);
	}
}
