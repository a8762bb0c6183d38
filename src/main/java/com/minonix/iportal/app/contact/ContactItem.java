/*
 * Models one contact-list entry, either a department or a person, built from a Department, Friend
 * or User record or parsed from a "type:(id)name" string. isDept decides which row layout
 * ContactAdapter uses, and convert2Department and convert2User turn an entry back into those
 * record types. Equality and hashing rest on id alone.
 */
package com.minonix.iportal.app.contact;

import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;

import java.io.Serializable;

public class ContactItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String	TYPE_UC_U			= "uc_u";

	public static final String	TYPE_UC_O			= "uc_o";

	public static final String	TYPE_UC_G			= "uc_g";

	public static final String	TYPE_UC_A			= "uc_a";

	public static final String	TYPE_UC_C			= "uc_c";

	public static final String	TYPE_UC_B			= "uc_b";

	public static final String	TYPE_SMS			= "sms";

	public static final String	TYPE_EMAIL			= "email";

	private long id;

	private String name;

	private String photoUrl;

	private String remark;

	private String sex;

	private String telephone;

	private String mobilePhone;

	private long parentDeptId;

	private boolean isDept;

	private boolean isFriend;

	private boolean hasPhoto;

	private boolean hasPerm;

	private boolean isAdd = false;

	private boolean noUser = false;

	private boolean isActivated = false;

	/** 一般为 uc_u */
	private String type         = TYPE_UC_U;
	
	/**
	 * Set by the string constructor when the text ends with ":r"; the other constructors leave it
	 * false.
	 */
	private boolean cascade = false;

	public ContactItem() {
		this.type = TYPE_UC_U;
	}

	/**
	 * Marks the entry as a non-friend department of type uc_o; sex, phones and remark stay null.
	 */
	public ContactItem(Department department) {
		this.id = department.getId();
		this.setPhotoUrl(department.getIconUrl());
		this.setName(department.getName());
		this.setParentDeptId(department.getParentDeptId());
		this.setHasPerm(department.isHasPerm());
		this.setDept(true);
		this.setFriend(false);
		this.type = TYPE_UC_O;
	}

	/**
	 * Friend entries are persons of type uc_u with isFriend set; parentDeptId stays 0 because a
	 * Friend supplies none.
	 */
	public ContactItem(Friend friend) {
		this.setPhotoUrl(friend.getIconUrl());
		this.setId(friend.getUserId());
		this.setDept(false);
		this.setName(friend.getUserName());
		this.setRemark(friend.getRemark());
		this.setHasPhoto(friend.isHasPhoto());
		this.setActivated(friend.isActivated());
		this.setFriend(true);
		this.type = TYPE_UC_U;
	}

	/**
	 * A User's orgId becomes parentDeptId and isFriend is false.
	 */
	public ContactItem(User user) {
		this.setPhotoUrl(user.getIconUrl());
		this.setId(user.getId());
		this.setDept(false);
		this.setMobilePhone(user.getMobilePhone());
		this.setName(user.getUserName());
		this.setRemark(user.getRemark());
		this.setSex(user.getSex());
		this.setTelephone(user.getTelephone());
		this.setHasPhoto(user.isHasPhoto());
		this.setActivated(user.isActivated());
		this.setParentDeptId(user.getOrgId());
		this.setFriend(false);
		this.type = TYPE_UC_U;
	}
	
	/**
	 * Text before the first colon is the type; with no colon the type is empty and every other
	 * field keeps its default. Example: "uc_u:(123)Alice:r" gives type uc_u, the trailing ":r" is
	 * stripped with cascade true, s1 is "(123)Alice", and the greedy parenthesised part is removed
	 * to leave name "Alice".
	 */
	public ContactItem(String data){
		int colonIndex = data.indexOf(":");
		if(colonIndex == -1){
			//解析错误;
			type = "";
			return;
		}
		type = data.substring(0, colonIndex);
		
		String s1 = null;
		if(data.endsWith(":r")){
			s1 = data.substring(colonIndex + 1, data.length() - 2);
			cascade = true;
		}else{
			s1 = data.substring(colonIndex + 1, data.length());
			cascade = false;
		}
		
		name = s1.replaceAll("\\(.*\\)", "");
		
		// The id is taken from the text ahead of the name's first occurrence: "(123)" strips to
		// "123" and id becomes 123, while for "uc_o:Bob" the name sits at index 0, the prefix is
		// empty and id stays 0.
		int index = s1.indexOf(name);
		if(index == -1){
			//解析错误
			id = 0;
		}else{
			String info = s1.substring(0, index).replaceAll("\\(", "").replaceAll("\\)", "");
			if(info.length() == 0){
				id = 0;
			}else{
				// Read with Integer.parseInt, so the number must fit an int even though id is a
				// long.
				id = Integer.parseInt(info);
			}
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDept() {
		return isDept;
	}

	public void setDept(boolean isDept) {
		this.isDept = isDept;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getParentDeptId() {
		return parentDeptId;
	}

	public void setParentDeptId(long parentDeptId) {
		this.parentDeptId = parentDeptId;
	}

	public boolean isHasPhoto() {
		return hasPhoto;
	}

	public void setHasPhoto(boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}

	@Override
    public int hashCode() {
	    final int prime = 31;
	    int result = 1;
	    // Folds the 64-bit id into an int the same way Long.hashCode does, matching equals, which
	    // compares only id.
	    result = prime * result + (int) (id ^ (id >>> 32));
	    return result;
    }

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		ContactItem other = (ContactItem) obj;
		// Entries with the same id are equal whatever their name, type or isDept; every entry
		// parsed without a number shares id 0.
		if (id != other.id) return false;
		return true;
	}

	/**
	 * Copies only department fields; isDept, type and cascade are not carried over.
	 */
	public Department convert2Department() {
		Department department = new Department();
		department.setIconUrl(photoUrl);
		department.setId(id);
		department.setName(name);
		department.setParentDeptId(parentDeptId);
		department.setHasPerm(hasPerm);
		return department;
	}

	/**
	 * parentDeptId, isFriend and type are not copied into the User.
	 */
	public User convert2User() {
		User user = new User();
		user.setIconUrl(photoUrl);
		user.setId(id);
		user.setMobilePhone(mobilePhone);
		user.setRemark(remark);
		user.setSex(sex);
		user.setTelephone(telephone);
		user.setUserName(name);
		user.setHasPhoto(hasPhoto);
		user.setActivated(isActivated);
		user.setHasPhoto(hasPhoto);
		return user;
	}

	public boolean isHasPerm() {
		return hasPerm;
	}

	public void setHasPerm(boolean hasPerm) {
		this.hasPerm = hasPerm;
	}

	public boolean isAdd() {
		return isAdd;
	}

	public void setAdd(boolean isAdd) {
		this.isAdd = isAdd;
	}

	public boolean isNoUser() {
		return noUser;
	}

	public void setNoUser(boolean noUser) {
		this.noUser = noUser;
	}

	public boolean isActivated() {
		return isActivated;
	}

	public void setActivated(boolean isActivated) {
		this.isActivated = isActivated;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isCascade() {
		return cascade;
	}

	public void setCascade(boolean cascade) {
		this.cascade = cascade;
	}

	public boolean isFriend() {
		return isFriend;
	}

	public void setFriend(boolean isFriend) {
		this.isFriend = isFriend;
	}
}
