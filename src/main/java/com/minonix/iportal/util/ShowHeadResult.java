/*
 * Carries one user's avatar inputs: queryShowHeadResult in ShowHeadUtil fills it from a local
 * contact row, and showListHead reads it to choose between the server photo and a default picture.
 */
package com.minonix.iportal.util;

/**
 * 头像显示所需的用户信息：是否有照片、是否已激活、性别（"2" 为女）。
 */
public class ShowHeadResult {

	private long userId;
	private boolean hasPhoto;
	private boolean activated;
	private String sex;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public boolean isHasPhoto() {
		return hasPhoto;
	}

	public void setHasPhoto(boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}
}
