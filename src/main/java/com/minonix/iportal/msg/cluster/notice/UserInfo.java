/*
 * A plain bean for one member's id and name, filled and read only through its getters and setters;
 * it has no checks, so null values pass through unchanged.
 */
package com.minonix.iportal.msg.cluster.notice;

/**
 * A group member in a notice's read list, read from the server's JSON.
 */
public class UserInfo {

    private String userId;
    private String userName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
