/*
 * Plain data holder for one affair in a reminder list. Every field is a String, so callers parse
 * createTime themselves and compare isRead against the two read markers.
 */
package com.minonix.iportal.remind;

/**
 * One pending, processed or tracked affair. createTime holds milliseconds as digits; isRead is
 * "y" or "已读" once read.
 */
public class UnDealtBean {

    private String createTime;
    private String title;
    private String type;
    private String url;
    private String isRead;

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIsRead() {
        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }
}
