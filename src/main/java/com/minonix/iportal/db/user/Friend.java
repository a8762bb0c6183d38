/*
 * ORMLite entity for table t_m_friend. Each row carries an ownerId, a userId and a groupId, plus a
 * person's names, pinyin, remark, icon, photo flag, sex, activation flag, phone numbers, email and
 * field4. The accessors are plain, and each annotated field is a column named after the field.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_friend")
public class Friend implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A primary key supplied by the caller (id = true) and separate from userId, so the same
	 * userId can appear in rows with different ids.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long userId;
	@DatabaseField
	private long ownerId;
	/**
	 * A plain long, not an ORMLite foreign field. Group keeps Friend objects in its in-memory
	 * friendItems list, which is not filled from this column.
	 */
	@DatabaseField
	private long groupId;
	@DatabaseField
	private String userName;
	@DatabaseField
	private String loginName;
	/**
	 * Stored as given; nothing here derives it from userName.
	 */
	@DatabaseField
	private String pinyin;
	@DatabaseField
	private String remark;
	@DatabaseField
	private String iconUrl;
	/**
	 * hasPhoto and isActivated default to false when they are never set.
	 */
	@DatabaseField
	private boolean hasPhoto;
	@DatabaseField
	private String sex;
	/**
	 * Because the field is named isActivated, its accessors are isActivated and setActivated, as
	 * in User.
	 */
	@DatabaseField
	private boolean isActivated;
	@DatabaseField
	private String mobilePhone;
	@DatabaseField
	private String telephone;
	@DatabaseField
	private String email;
	/**
	 * Keep the name as it stands: ORMLite names the column after the field, so renaming it would
	 * point at a different column.
	 */
	@DatabaseField
	private String field4;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public boolean isHasPhoto() {
		return hasPhoto;
	}

	public void setHasPhoto(boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public boolean isActivated() {
		return isActivated;
	}

	public void setActivated(boolean isActivated) {
		this.isActivated = isActivated;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getField4() {
		return field4;
	}

	public void setField4(String field4) {
		this.field4 = field4;
	}

}
