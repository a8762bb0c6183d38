/*
 * Holds the display data for one entry of a list: title, subtitle, left and right icons,
 * separator, arrow, tip and switch flags, a click listener, and a group of suda fields. viewType
 * selects the kind of entry from the Type_ constants. Every field is a plain property with a
 * getter and setter, and nothing here checks that the set fields suit the chosen type.
 */
package com.minonix.iportal.my;

import android.view.View;

public class MyItem {

    /**
     * 标题
     */
    private String title;

    /**
     * 右侧副标题
     */
    private String subTitle;

    /**
     * 左边图标
     */
    private int leftIcon;

    /**
     * 右边图标
     */
    private int rightIcon;

    /**
     * 是否需要显示分割栏
     */
    private boolean showTopSep = true;


    /**
     * 是否需要显示箭头
     */
    private boolean showArrow = true;

    /**
     * 是否有小红点
     */
    private boolean showTip;

    /**
     * 绑定的点击事件
     */
    private View.OnClickListener mItemClickListener;

    /**
     * 开关的状态
     */
    private boolean isOn = false;


    /**
     * Free-form string kept for callers; nothing in this class reads or checks it.
     */
    private String sudaCode;

    /**
     * Switch state, false until setIsOn is called.
     */
    public boolean getIsOn() {
        return isOn;
    }

    public void setIsOn(boolean isOn) {
        this.isOn = isOn;
    }

    public String getSudaCode() {
        return sudaCode;
    }

    public void setSudaCode(String sudaCode) {
        this.sudaCode = sudaCode;
    }

    /**
     * sudaloading is an int rather than a boolean, so callers decide what its values mean; it is 0
     * when never set.
     */
    public int getSudaloading() {
        return sudaloading;
    }

    public void setSudaloading(int sudaloading) {
        this.sudaloading = sudaloading;
    }

    /**
     * An int like leftIcon, 0 when never set.
     */
    public int getSudaleftIcon() {
        return sudaleftIcon;
    }

    public void setSudaleftIcon(int sudaleftIcon) {
        this.sudaleftIcon = sudaleftIcon;
    }

    public String getSudatitle() {
        return sudatitle;
    }

    public void setSudatitle(String sudatitle) {
        this.sudatitle = sudatitle;
    }

    public String getSudaintegral() {
        return sudaintegral;
    }

    public void setSudaintegral(String sudaintegral) {
        this.sudaintegral = sudaintegral;
    }

    public String getSudasubtitle() {
        return sudasubtitle;
    }

    public void setSudasubtitle(String sudasubtitle) {
        this.sudasubtitle = sudasubtitle;
    }

    /**
     * suda 是否正在加载中
     */
    private int sudaloading;
    /**
     * suda 头像
     */
    private int sudaleftIcon;
    /**
     * suda 姓名
     */
    private String sudatitle;
    /**
     * suda 积分
     */
    private String sudaintegral;
    /**
     * suda 等级（级别）
     */
    private String sudasubtitle;

    /**
     * 是否需要显示分割栏
     */
    private boolean showBottomSep = true;

    /**
     * Defaults to true like showTopSep, so an entry gets both separators unless a caller turns one
     * off.
     */
    public boolean isShowBottomSep() {
        return showBottomSep;
    }

    public void setShowBottomSep(boolean showBottomSep) {
        this.showBottomSep = showBottomSep;
    }


    /**
     * 是否显示
     */
    private int value;


    /**
     * An unset viewType stays 0, which compares equal to Type_Head.
     */
    private int viewType;


    /**
     * The six constants run from 0 through 5 and are all distinct, so any one of them can be told
     * apart by a plain equality check or a switch.
     */
    public static final int Type_Head = 0x00;
    public static final int Type_Sep = 0x01;
    public static final int Type_Normal = 0x02;
    public static final int Type_Suda = 0x03;
    public static final int Type_SwitchBtn = 0x04;
    public static final int Type_LoginOut = 0x05;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /**
     * Defaults to true, so the arrow is on unless a caller clears it.
     */
    public boolean isShowArrow() {
        return showArrow;
    }

    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
    }

    public int getLeftIcon() {
        return leftIcon;
    }

    public void setLeftIcon(int leftIcon) {
        this.leftIcon = leftIcon;
    }

    public int getRightIcon() {
        return rightIcon;
    }

    public void setRightIcon(int rightIcon) {
        this.rightIcon = rightIcon;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getValue() {
        return value;
    }

    /**
     * Stores any int without checking its range.
     */
    public void setValue(int value) {

        this.value = value;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }


    /**
     * Returns the listener exactly as stored, or null when none was set.
     */
    public View.OnClickListener getmItemClickListener() {
        return mItemClickListener;
    }

    public void setmItemClickListener(View.OnClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }


    /**
     * Defaults to false, unlike the separator and arrow flags.
     */
    public boolean isShowTip() {
        return showTip;
    }

    public void setShowTip(boolean showTip) {
        this.showTip = showTip;
    }

    public boolean isShowTopSep() {
        return showTopSep;
    }

    public void setShowTopSep(boolean showTopSep) {
        this.showTopSep = showTopSep;
    }
}
