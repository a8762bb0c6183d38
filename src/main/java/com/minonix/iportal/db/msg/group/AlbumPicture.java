/*
 * ORMLite maps this class to table t_m_albumpicture, one row per photo keyed by photoId. The
 * photo's file descriptors are stored as a JSON string in picContent. showImage parses that string
 * into a GroupPicture, picks a thumbnail URL, a server file URL or a local file URI, and passes it
 * to the Universal Image Loader singleton. The persisted state value steers that choice, and
 * equality depends on photoId alone.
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

@DatabaseTable(tableName = "t_m_albumpicture")
public class AlbumPicture implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Only STATE_NORMAL makes showImage build a server URL for the full picture; every other value
	 * reads the local file path instead.
	 */
	public static final int STATE_NORMAL = 0;	//正常状态
	public static final int STATE_UPLOAD = 1;	//上传状态
	public static final int STATE_WAITING = 2;	//等待
	public static final int STATE_FAILURE = 3;	//失败
	
	@DatabaseField(id = true)
    private String photoId;
    @DatabaseField
    private String createrId;
    @DatabaseField
    private String createrName;
    @DatabaseField
    private String remark;
    @DatabaseField
    private String createTime;
    @DatabaseField
    private int isCover;
    @DatabaseField
    private String picContent;
    @DatabaseField
    private String boxId;
    @DatabaseField
    private String albumId;
    @DatabaseField
    private long subCreateTime;
    @DatabaseField
    private int state; //记录文件当前状态
    
    /**
     * Not a database column; showImage overwrites it from picContent on every call, so a value set
     * through setPicture does not survive a later showImage.
     */
    private GroupPicture picture;
    
    /**
     * Not a database column, so an object freshly loaded from the database starts with this false.
     */
    private boolean isFileSelect;	//相册选择，此项目用于记录是否被选中

	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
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

	public int getIsCover() {
		return isCover;
	}

	public void setIsCover(int isCover) {
		this.isCover = isCover;
	}

	public String getPicContent() {
		return picContent;
	}

	public void setPicContent(String picContent) {
		this.picContent = picContent;
	}

	public String getBoxId() {
		return boxId;
	}

	public void setBoxId(String boxId) {
		this.boxId = boxId;
	}

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public long getSubCreateTime() {
		return subCreateTime;
	}

	public void setSubCreateTime(long subCreateTime) {
		this.subCreateTime = subCreateTime;
	}
	
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public GroupPicture getPicture() {
		return picture;
	}

	public void setPicture(GroupPicture picture) {
		this.picture = picture;
	}
	
	public boolean isFileSelect() {
		return isFileSelect;
	}

	public void setFileSelect(boolean isFileSelect) {
		this.isFileSelect = isFileSelect;
	}

	/**
	 * Passes isCover false, so a non-empty thumbnail resource id is preferred over the full
	 * picture.
	 */
	public void showImage(ImageView imageView, Context context, DisplayImageOptions options){
		showImage(imageView, context, options, false);
	}
	
	public void showImage(ImageView imageView, Context context, DisplayImageOptions options, boolean isCover){
		String url = "";
		// The JSON is parsed fresh on every call; when the parse yields null, a fixed drawable URI
		// is shown and nothing below runs.
		picture = ReflectUtil.fromJsonString(picContent, GroupPicture.class);
		if(picture ==  null){
			ImageLoader.getInstance().displayImage("drawable://2130837878", imageView, options, null);
			return;
		}
		
		ChatThumb thumbFile = picture.getThumb();
		// A non-empty thumbnail id wins unless isCover is true, which always sends control to the
		// full-picture branch below.
		if(thumbFile != null && thumbFile.getResId() != null && 
				(!thumbFile.getResId().equals(""))
				&& (!isCover)) {
			url = SeuUtil.analyzeThumbUrl(thumbFile.getResId(), photoId);
		} else {
			ChatPic file = picture.getPic();
			if(file != null){
				//如果是刚刚传递的数据，还没有资源id
				if(state == STATE_NORMAL){
					if(file.getResId() != null && (!file.getResId().equals("")))
						url = SeuUtil.analyzeFileUrl(file.getResId(), photoId);
				}else{
					url = "file:///" + file.getPath();
				}
			}
		}
		ImageLoader.getInstance().displayImage(url, imageView, options, null);
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == null){
			return false;
		}
		if (o instanceof AlbumPicture){
			AlbumPicture p = (AlbumPicture)o;
			// Only photoId is compared, so two objects with different state or content but the
			// same photoId are equal.
			return p.getPhotoId().equals(photoId);
		}
		return false;
	}
}
