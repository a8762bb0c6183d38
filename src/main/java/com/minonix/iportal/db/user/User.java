/*
 * ORMLite entity for table t_m_user, holding one user's profile: names, pinyin, icon, flags, sex,
 * phone numbers, email, remark, organisation ids, uxid, device, mtc, mtn, operator, sort, groups,
 * identity, dormitory details, selefIntroduce and field4. It has plain getters and setters only.
 * Each annotated field is a column named after the field, so renaming a field renames its column,
 * and stored rows no longer map to it.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_user")
public class User implements Serializable {
	/**
	 * Fixed at 1L, so Java serialization still reads older User objects after fields are added or
	 * removed; changing an existing field's type breaks that.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A primary key supplied by the caller (id = true), not generated, so the same id always maps
	 * to the same row.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String userName;
	@DatabaseField
	private String loginName;
	@DatabaseField
	private String pinyin;
	/**
	 * iconUrl and hasPhoto are independent columns; setting one does not update the other.
	 */
	@DatabaseField
	private String iconUrl;
	@DatabaseField
	private boolean hasPhoto;
	@DatabaseField
	private String sex;
	/**
	 * The field name gives the accessor pair isActivated and setActivated.
	 */
	@DatabaseField
	private boolean isActivated;
	@DatabaseField
	private String mobilePhone;
	@DatabaseField
	private String telephone;
	@DatabaseField
	private String email;
	@DatabaseField
	private String remark;
	/**
	 * orgId holds one long, while orgIds holds a string; the two are separate columns and nothing
	 * here keeps them consistent.
	 */
	@DatabaseField
	private long orgId;
	@DatabaseField
	private String orgIds;
	@DatabaseField
	private String uxid;
	@DatabaseField
	private String device;
	@DatabaseField
	private String mtc;
	@DatabaseField
	private String mtn;
	/**
	 * operator, sort and identity are ints that default to 0 when never set; this class gives
	 * their values no meaning.
	 */
	@DatabaseField
	private int operator;
	@DatabaseField
	private int sort;
	/**
	 * A single string column with no declared link to t_m_group; whoever sets it decides how any
	 * list in it is encoded.
	 */
	@DatabaseField
	private String groups;
	@DatabaseField
	private int identity;
	@DatabaseField
	private String dormitoryAddr;
	@DatabaseField
	private String dormitoryTel;
	@DatabaseField
	private String selefIntroduce;
	@DatabaseField
	private String field4;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getOrgIds() {
		return orgIds;
	}

	public void setOrgIds(String orgIds) {
		this.orgIds = orgIds;
	}

	public String getUxid() {
		return uxid;
	}

	public void setUxid(String uxid) {
		this.uxid = uxid;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getMtc() {
		return mtc;
	}

	public void setMtc(String mtc) {
		this.mtc = mtc;
	}

	public String getMtn() {
		return mtn;
	}

	public void setMtn(String mtn) {
		this.mtn = mtn;
	}

	public int getOperator() {
		return operator;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getGroups() {
		return groups;
	}

	public void setGroups(String groups) {
		this.groups = groups;
	}

	public int getIdentity() {
		return identity;
	}

	public void setIdentity(int identity) {
		this.identity = identity;
	}

	public String getDormitoryAddr() {
		return dormitoryAddr;
	}

	public void setDormitoryAddr(String dormitoryAddr) {
		this.dormitoryAddr = dormitoryAddr;
	}

	public String getDormitoryTel() {
		return dormitoryTel;
	}

	public void setDormitoryTel(String dormitoryTel) {
		this.dormitoryTel = dormitoryTel;
	}

	public String getSelefIntroduce() {
		return selefIntroduce;
	}

	public void setSelefIntroduce(String selefIntroduce) {
		this.selefIntroduce = selefIntroduce;
	}

	public String getField4() {
		return field4;
	}

	public void setField4(String field4) {
		this.field4 = field4;
	}

}
