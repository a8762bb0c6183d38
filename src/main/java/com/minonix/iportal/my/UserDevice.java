/*
 * Plain data holder for one bound device, read and written only through its getters and setters.
 */
package com.minonix.iportal.my;

/**
 * A device bound to the user's account.
 */
public class UserDevice {

    private long id;
    private String name;
    private String deviceName;
    private long lastLoginTime;
    /**
     * Only setCurrent changes this value; the class never works it out itself.
     */
    private boolean current;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }
}
