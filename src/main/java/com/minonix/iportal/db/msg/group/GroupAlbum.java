/*
 * ORMLite maps this class to table t_m_groupalbum, one row per album keyed by albumId. The cover
 * photo is stored as JSON in picContent. showImage parses it into an AlbumPicture, reads that
 * object's GroupPicture, and loads a thumbnail or full-picture server URL through the Universal
 * Image Loader singleton. Unlike AlbumPicture.showImage, it ignores upload state and never falls
 * back to a local file path.
 */
package com.minonix.iportal.db.msg.group;

import android.content.Context;
import android.widget.ImageView;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.Serializable;

/**
 * 群组相册
 *
 */
@DatabaseTable(tableName = "t_m_groupalbum")
public class GroupAlbum implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Primary key column; ORMLite identifies the row by this value on lookups and updates.
	 */
	@DatabaseField(id = true)
    private String albumId;
    @DatabaseField
    private String boxId;
    @DatabaseField
    private String subject;
    @DatabaseField
    private String remark;
    @DatabaseField
    private String createTime;
    @DatabaseField
    private String createrId;
    @DatabaseField
    private String createrName;
    @DatabaseField
    private String picContent;
    @DatabaseField
    private int count;	//相册照片的数量
    @DatabaseField
    private int hasNew;
    
    /**
     * Not a database column; showImage replaces it from picContent on each call.
     */
    private AlbumPicture coverPicture;	//封面照片

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getCreaterId() {
		return createrId;
	}

	public void setCreaterId(String createrId) {
		this.createrId = createrId;
	}

	public String getCreaterName() {
		return createrName;
	}

	public void setCreaterName(String createrName) {
		this.createrName = createrName;
	}

	public String getPicContent() {
		return picContent;
	}

	public void setPicContent(String picContent) {
		this.picContent = picContent;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getHasNew() {
		return hasNew;
	}

	public void setHasNew(int hasNew) {
		this.hasNew = hasNew;
	}

	public String getBoxId() {
		return boxId;
	}

	public void setBoxId(String boxId) {
		this.boxId = boxId;
	}
	
	public AlbumPicture getCoverPicture() {
		return coverPicture;
	}

	public void setCoverPicture(AlbumPicture coverPicture) {
		this.coverPicture = coverPicture;
	}

	public void showImage(ImageView imageView, Context context, DisplayImageOptions options){
		String url = "";
		// The parsed AlbumPicture must also carry a non-null GroupPicture from the JSON; otherwise
		// the fixed drawable URI is shown and the method returns.
		coverPicture = ReflectUtil.fromJsonString(picContent, AlbumPicture.class);
		if(coverPicture ==  null || coverPicture.getPicture() == null){
			ImageLoader.getInstance().displayImage("drawable://2130837878", imageView, options, null);
			return;
		}
		
		ChatThumb thumbFile = coverPicture.getPicture().getThumb();
		// Both URL builders take the cover's photoId, not this album's albumId.
		if(thumbFile != null && thumbFile.getResId() != null && (!thumbFile.getResId().equals(""))) {
			url = SeuUtil.analyzeThumbUrl(thumbFile.getResId(), coverPicture.getPhotoId());
		} else {
			ChatPic file = coverPicture.getPicture().getPic();
			// When neither the thumbnail nor the full picture has a non-empty resource id, url
			// stays the empty string and that is what reaches the loader.
			if(file != null && file.getResId() != null && (!file.getResId().equals(""))){
				url = SeuUtil.analyzeFileUrl(file.getResId(), coverPicture.getPhotoId());
			}
		}
		ImageLoader.getInstance().displayImage(url, imageView, options, null);
	}
}
