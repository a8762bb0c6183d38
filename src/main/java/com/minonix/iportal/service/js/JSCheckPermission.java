/*
 * Decides whether a web page may use a native feature by reading the jsPermission text stored for
 * its micro-app in the local database. Callers pass one of the iapp.perm.* names below together
 * with the page's address. The singleton holds no state between lookups, and each lookup closes
 * the DBHelper when it finishes.
 */
package com.minonix.iportal.service.js;

import android.content.Context;

import com.j256.ormlite.dao.GenericRawResults;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.util.SeuLogUtil;

import java.sql.SQLException;

public class JSCheckPermission {
    private static JSCheckPermission instance;

    public static JSCheckPermission getInstance() {
        if (instance == null) {
            instance = new JSCheckPermission();
        }
        return instance;
    }

    //调用摄像头
    public static String PermTake_Photo = "iapp.perm.Take_Photo";
    //调用短信
    public static String PermSend_SMS = "iapp.perm.Send_SMS";
    //调用邮箱
    public static String PermSend_Email = "iapp.perm.Send_Email";
    //调用电话
    public static String PermCall_Phone = "iapp.perm.Call_Phone";
    //调用系统震动
    public static String PermVibrate = "iapp.perm.Vibrate";
    //调用录音
    public static String PermRecord_Audio = "iapp.perm.Record_Audio";
    //获取地理位置
    public static String PermAccess_Location = "iapp.perm.Access_Location";
    //获取通讯录
    public static String PermRead_Friends = "iapp.perm.Read_Friends";
    //打开移动门户会话
    public static String PermOpen_IM = "iapp.perm.Open_IM";
    //调用支付功能
    public static String PermPay = "iapp.perm.Pay";


    /**
     * Protocol "a" or "m" looks the app up by appId. Protocol "w" finds the component by comId and
     * takes jsPermission from the micro-app joined through orginAppId. Any other protocol, no
     * matching row, or a null or empty value means no permission. If several rows match, the last
     * one read wins.
     */
    public boolean hasPermission(Context context, String perm, String url) {
        boolean ispermission;
        JSAddress jsAddress = new JSAddress(url);
        String jsPermission = "";

        if (jsAddress.getProtocol().equals("a") || jsAddress.getProtocol().equals("m")) {
            try {
                GenericRawResults<String[]> results = DBHelper.getInstance(context).getMicroAppDao().queryRaw(
                        "select jsPermission from t_m_microapp where appId=?", jsAddress.getPath());
                for (String[] item : results) {
                    jsPermission = item[0];
                }
                results.close();
            } catch (SQLException e) {
                SeuLogUtil.error(e);
                e.printStackTrace();
            }finally {
                // Runs whether or not the query failed, so the helper is closed after every
                // lookup.
                DBHelper.getInstance(context).close();
            }


        } else if(jsAddress.getProtocol().equals("w")) {
            try {
                GenericRawResults<String[]> results = DBHelper.getInstance(context).getMicroAppDao().queryRaw(
                        "select a.jsPermission from t_m_microapp a join tbl_Component ac on a.orginAppId=ac.appId where ac.comId=?",
                        jsAddress.getPath());
                for (String[] item : results) {
                    jsPermission = item[0];
                }
                results.close();
            } catch (SQLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }finally{
                DBHelper.getInstance(context).close();
            }
        }
        if (jsPermission == null || jsPermission.length() == 0) {
            ispermission = false;
        } else {
            // Presence is a substring search; for example, a stored value of
            // "iapp.perm.Take_Photo,iapp.perm.Pay" grants both names.
            int index = jsPermission.indexOf(perm);
            ispermission = index != -1;
        }
        return ispermission;
    }
}
