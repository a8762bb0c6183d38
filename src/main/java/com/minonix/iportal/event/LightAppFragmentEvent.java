/*
 * Carries a public mRNFlag string plus private app and display settings. Each setting is read and
 * written through its own get/set pair, with no validation.
 */
package com.minonix.iportal.event;

public class LightAppFragmentEvent {
    /**
     * Starts as "0". The no-argument constructor keeps that value, and the one-argument
     * constructor replaces it, even with null.
     */
    public String mRNFlag = "0";


    /**
     * Each private field starts null, or 0 for mHideCloseButton, until its setter is called.
     */
    private String mAppUrl;
    private String mAppName;
    private String mAppDisplayBar;
    private String mAppID;
    private String mHideStatusBar;
    private String mHideBackButton;
    /**
     * The only int among the hide flags; mHideStatusBar and mHideBackButton are strings, so
     * callers set the three in different ways.
     */
    private int mHideCloseButton;
    private String mOrientation;
    private String mTitle;
    private String mRightButtonType;
    private String mNavBarColor;

    public LightAppFragmentEvent() {}

    public LightAppFragmentEvent(String mRNFlag) {this.mRNFlag = mRNFlag;}

    public String getmAppUrl() {
        return mAppUrl;
    }

    public void setmAppUrl(String mAppUrl) {
        this.mAppUrl = mAppUrl;
    }

    public String getmAppName() {
        return mAppName;
    }

    public void setmAppName(String mAppName) {
        this.mAppName = mAppName;
    }

    public String getmAppDisplayBar() {
        return mAppDisplayBar;
    }

    public void setmAppDisplayBar(String mAppDisplayBar) {
        this.mAppDisplayBar = mAppDisplayBar;
    }

    public String getmAppID() {
        return mAppID;
    }

    public void setmAppID(String mAppID) {
        this.mAppID = mAppID;
    }

    public String getmHideStatusBar() {
        return mHideStatusBar;
    }

    public void setmHideStatusBar(String mHideStatusBar) {
        this.mHideStatusBar = mHideStatusBar;
    }

    public String getmHideBackButton() {
        return mHideBackButton;
    }

    public void setmHideBackButton(String mHideBackButton) {
        this.mHideBackButton = mHideBackButton;
    }

    public int getmHideCloseButton() {
        return mHideCloseButton;
    }

    public void setmHideCloseButton(int mHideCloseButton) {
        this.mHideCloseButton = mHideCloseButton;
    }

    public String getmOrientation() {
        return mOrientation;
    }

    public void setmOrientation(String mOrientation) {
        this.mOrientation = mOrientation;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getmRightButtonType() {
        return mRightButtonType;
    }

    public void setmRightButtonType(String mRightButtonType) {
        this.mRightButtonType = mRightButtonType;
    }

    public String getmNavBarColor() {
        return mNavBarColor;
    }

    public void setmNavBarColor(String mNavBarColor) {
        this.mNavBarColor = mNavBarColor;
    }
}
