/*
 * Turns server JSON into database entities: app records (CacheApp and the RecoApp and RankApp
 * types passed through it, plus UpdateApp), a contact item with its share ids, and the widget and
 * message-component lists of an integrated app. analysisAppCom parses an app's widgets and message
 * components, then hands them to insertToDb on a short-lived instance that carries a Context.
 * insertToDb uses login state, Urls.SetCommponet and stored preferences to choose which component,
 * user-link and message tables to rewrite, and then updates the app row. isChange decides whether
 * stored components must be replaced. Parsing errors are caught and logged, so the analysis
 * methods return objects that may be only partly filled.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.componment.ComponentConfigActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.index.UserComponent;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.RefreshAddCardEvent;
import com.minonix.iportal.my.AttributesItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.RandomUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method except the insert helpers is static; those helpers are instance methods only so
 * that they can read ctx.
 */
public class JSONObjectUtil {

    /**
     * Set only on the instance that analysisAppCom creates; insertToDb and its helpers use it to
     * reach DBHelper and PreferenceUtil.
     */
    private Context ctx;

    /**
     * 解析app的json，转成数据库的格式
     */
    public static CacheApp analysisCacheApp(JSONObject jsonObject) {
        CacheApp app  = new CacheApp();
        // analysisApp fills the object it is given and returns that same reference.
        return analysisApp(jsonObject, app);
    }

    /**
     * 解析app的json，转成数据库的格式
     */
    public static RecoApp analysisRecoApp(JSONObject jsonObject) {
        RecoApp app  = new RecoApp();
        // The cast holds because analysisApp returns the exact RecoApp passed in, not a new
        // CacheApp.
        return (RecoApp) analysisApp(jsonObject, app);
    }

    /**
     * 解析app的json，转成数据库的格式
     */
    public static RankApp analysisRankApp(JSONObject jsonObject) {
        RankApp app  = new RankApp();
        // Same pattern as analysisRecoApp, with a fresh RankApp filled in place.
        return (RankApp) analysisApp(jsonObject, app);
    }


    /**
     * Fills the given app in place and returns it. Keys read with getString or getJSONArray and no
     * has() guard are required: a missing one throws JSONException, and parsing stops at that key.
     * Fields set before it keep their values, and later ones stay as the object had them. Number
     * fields are parsed with Integer.parseInt or Long.parseLong, so a value such as "3.5" or ""
     * throws NumberFormatException and also stops parsing at that point.
     */
    public static CacheApp analysisApp(JSONObject jsonObject, CacheApp app) {
        try {
            // Missing or empty hideNavigationBar gives 0. Any other value is parsed through
            // toString, so 1 and "1" both give 1. A value such as "true" throws
            // NumberFormatException here, before even the id is set.
            app.setHideActionbar(jsonObject.has("hideNavigationBar") && !"".equals(jsonObject.get("hideNavigationBar")) ?
                    Integer.parseInt(jsonObject.get("hideNavigationBar").toString()) : 0);
            app.setAppId(Long.parseLong(jsonObject.getString("id")));
            app.setAppName(jsonObject.getString("name"));
            app.setOrginAppId(Long.parseLong(jsonObject.getString("orginAppId")));
            app.setInstallMode(jsonObject.getString("installMode"));
            app.setType(Integer.parseInt(jsonObject.getString("type")));
            // Stored as an int flag: true gives 1 and false gives 0. A missing key defaults to 1.
            if (jsonObject.has("canEnter")) {
                app.setCanEnter(jsonObject.getBoolean("canEnter") ? 1 : 0);
            } else {
                app.setCanEnter(1);
            }
            app.setIconUrl(jsonObject.getString("iconUrl"));

            if (jsonObject.has("mainUrl")) {
                String mainUrl = jsonObject.getString("mainUrl");
                // Splits at the first '|' only. For "a|b|c", installUrl becomes "a" and mainUrl
                // becomes "b|c". Without a '|', the whole string goes to mainUrl and installUrl is
                // left untouched.
                if(mainUrl != null && mainUrl.indexOf("|") != -1) {
                    app.setInstallUrl(mainUrl.substring(0,mainUrl.indexOf("|")));
                    app.setMainUrl(mainUrl.substring(mainUrl.indexOf("|")+1,mainUrl.length()));
                } else {
                    app.setMainUrl(mainUrl);
                }
            }

            // The JSON key installUrl is stored as externalUrl. The app's installUrl comes only
            // from the prefix of mainUrl above.
            app.setExternalUrl(jsonObject.getString("installUrl"));
            app.setPushShowUrl(jsonObject.getString("pushShowUrl"));
            app.setPublishTime(Long.parseLong(jsonObject.getString("publishTime")));
            if (jsonObject.has("description")) {
                app.setDescription(jsonObject.getString("description").trim());
            }
            // Joins the entries into one comma-separated string. ["a","b"] builds ",a,b", and
            // substring(1) drops the leading comma to give "a,b". An empty array leaves
            // screenshots unset. A non-string entry throws ClassCastException, which neither catch
            // clause handles, so it reaches the caller.
            JSONArray screenShotJsonArray = jsonObject.getJSONArray("screenshots");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < screenShotJsonArray.length(); i++) {
                sb.append("," + (String)screenShotJsonArray.get(i));
            }
            if(sb.length() > 0)
                app.setScreenshots(sb.toString().substring(1));
            // downloadUrl arrives as a path that is appended to Urls.URL_APP_STORE.
            app.setDownloadUrl(Urls.URL_APP_STORE + jsonObject.getString("downloadUrl"));
            app.setInstallCount(Integer.parseInt(jsonObject.getString("installCount")));
            app.setClickCount(Integer.parseInt(jsonObject.getString("clickNum")));
            app.setAppCategoryId(Long.parseLong(jsonObject.getString("categoryId")));
            app.setAuthor(jsonObject.getString("author"));
            app.setAppSize(jsonObject.getString("apkSize"));
            app.setDeveloper(jsonObject.getString("developer"));
            app.setCompatibility(jsonObject.getString("compatibility"));
            app.setRankAmount(Integer.parseInt(jsonObject.getString("rankAmount")));
            app.setRankCount(Integer.parseInt(jsonObject.getString("rankCount")));
            if (jsonObject.has("version")) {
                app.setVersion(jsonObject.getString("version"));
            }
            app.setNewFunction(jsonObject.getString("newFunction"));
            // This top-level authType is overwritten when an auth object is present.
            app.setAuthType(Integer.parseInt(jsonObject.getString("authType")));
            // indexApp defaults to 0 when absent.
            if (jsonObject.has("indexApp")) {
                app.setIsIndexApp(Integer.parseInt(jsonObject.getString("indexApp")));
            } else {
                app.setIsIndexApp(0);
            }
            if(jsonObject.has("jsPermission")) {
                app.setJsPermission(jsonObject.getString("jsPermission"));
            }
            if(jsonObject.has("urlScope")) {
                app.setUrlScope(jsonObject.getString("urlScope"));
            }
            // Each missing sub-key becomes an empty string. A missing authType inside auth becomes
            // "0", so the presence of an auth object resets the authType set above to 0 unless
            // auth supplies its own value.
            if(jsonObject.has("auth")) {
                JSONObject auth = jsonObject.getJSONObject("auth");
                app.setProxyUrl((auth.has("url") ? auth.getString("url") : ""));
                app.setProxyEncoding((auth.has("encoding") ? auth.getString("encoding") : ""));
                app.setProxyMothod((auth.has("method") ? auth.getString("method") : ""));
                app.setAuthType(Integer.parseInt((auth.has("authType") ? auth.getString("authType") : "0")));
                app.setProxyUserName((auth.has("username") ? auth.getString("username") : ""));
                app.setProxyPassword((auth.has("password") ? auth.getString("password") : ""));
                app.setPreLoginUrl((auth.has("preLoginUrl") ? auth.getString("preLoginUrl") : ""));
            }
            if(jsonObject.has("isTest")) {
                app.setTest(jsonObject.getBoolean("isTest"));
            }
            if (jsonObject.has("testVersion")) {
                // The nested object is stored as its JSON text rather than as separate fields.
                JSONObject testVersionObj = jsonObject.getJSONObject("testVersion");
                app.setTestVersion(testVersionObj!=null? testVersionObj.toString() : "");
            }
            if(jsonObject.has("hideStatusBar")) {
                app.setHideStatusBar(Integer.parseInt(jsonObject.getString("hideStatusBar")));
            }
            if(jsonObject.has("hideCloseButton")) {
                app.setHideCloseButton(Integer.parseInt(jsonObject.getString("hideCloseButton")));
            }
            // 是否隐藏返回按钮
            if(jsonObject.has("hideBackButton")) {
                app.setHideBackButton(Integer.parseInt(jsonObject.getString("hideBackButton")));
            }
            if(jsonObject.has("title")) {
                app.setTitle(jsonObject.getString("title"));
            }
            if(jsonObject.has("rightButton")) {
                app.setRightButtonType(jsonObject.getString("rightButton"));
            }
            if(jsonObject.has("injectJs")) {
                app.setInjectJs(jsonObject.getString("injectJs"));
            }
            if(jsonObject.has("orientation")) {
                app.setOrientation(jsonObject.getString("orientation"));
            }
            if(jsonObject.has("appName")) {
                app.setPackageName(jsonObject.getString("appName"));
            }
            if(jsonObject.has("permissions")) {
                app.setPermissions(jsonObject.getString("permissions"));
            }
            if(jsonObject.has("building")) {
                app.setBuilding(jsonObject.getBoolean("building"));
            }
            if(jsonObject.has("forenotice")) {
                app.setForenotice(jsonObject.getString("forenotice"));
            }
            if(jsonObject.has("recommend")) {
                app.setRecommend(jsonObject.getBoolean("recommend"));
            }
            if(jsonObject.has("top")) {
                app.setTop(jsonObject.getBoolean("top"));
            }
            //导航栏颜色
            if(jsonObject.has("navBarColor")) {
                app.setNavBarColor(jsonObject.getString("navBarColor"));
            }
            if(jsonObject.has("sort")) {
                // sort and indexSort are read with getInt, unlike the string-then-parse pattern
                // used for other numbers.
                app.setSort(jsonObject.getInt("sort"));
            }
            if(jsonObject.has("indexSort")) {
                app.setIndexSort(jsonObject.getInt("indexSort"));
            }
            if(jsonObject.has("certSHA1")) {
                app.setCertSHA1(jsonObject.getString("certSHA1"));
            }
            // 业务量统计接口url
            if(jsonObject.has("transactionCountUrl")) {
                app.setTransactionCountUrl(jsonObject.getString("transactionCountUrl"));
            }
            //分类
            if(jsonObject.has("categoryIds")) {
                // Wraps the id list in commas so each id sits between two commas: "3,7" becomes
                // ",3,7,". A value that already starts with a comma is stored as it is, so ",3,7"
                // stays unchanged.
                String coategoryIds = jsonObject.getString("categoryIds");
                app.setCategoryIds(coategoryIds.startsWith(",")? coategoryIds : ","+coategoryIds+",");
            }
            //固定角标
            if(jsonObject.has("fixed")) {
                app.setFixed(Integer.parseInt(jsonObject.getString("fixed")));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        // The same object is returned even after a caught exception, so callers cannot tell a
        // partial parse from a full one.
        return app;
    }

    /**
     * 解析升级接口获得的数据，转换为数据库的格式
     */
    public static UpdateApp analysisUpdateApp(JSONObject jsonObject) {
        // Follows analysisApp field for field, with these differences: it writes to setId and
        // setName, additionally requires oldAppId, and skips indexApp, jsPermission, urlScope,
        // auth, isTest, testVersion, building, forenotice, recommend, top, sort, indexSort and
        // fixed. Fields that are absent or unreached keep UpdateApp's initial values.
        UpdateApp app  = new UpdateApp();
        try {
            app.setHideActionbar(jsonObject.has("hideNavigationBar") && !"".equals(jsonObject.get("hideNavigationBar")) ?
                    Integer.parseInt(jsonObject.get("hideNavigationBar").toString()) : 0);
            app.setId(Long.parseLong(jsonObject.getString("id")));
            app.setName(jsonObject.getString("name"));
            app.setOrginAppId(Long.parseLong(jsonObject.getString("orginAppId")));
            // oldAppId is required here. If it is missing, JSONException ends parsing before
            // installMode and everything after it.
            app.setOldAppId(Long.parseLong(jsonObject.getString("oldAppId")));
            app.setInstallMode(jsonObject.getString("installMode"));
            if (jsonObject.has("mainUrl")) {
                String mainUrl = jsonObject.getString("mainUrl");
                // Same split at the first '|' as in analysisApp: the prefix becomes installUrl and
                // the rest becomes mainUrl.
                if(mainUrl != null && mainUrl.indexOf("|") != -1) {
                    app.setInstallUrl(mainUrl.substring(0,mainUrl.indexOf("|")));
                    app.setMainUrl(mainUrl.substring(mainUrl.indexOf("|")+1,mainUrl.length()));
                } else {
                    app.setMainUrl(mainUrl);
                }
            }
            app.setExternalUrl(jsonObject.getString("installUrl"));
            app.setType(Integer.parseInt(jsonObject.getString("type")));
            app.setIconUrl(jsonObject.getString("iconUrl"));
            app.setPushShowUrl(jsonObject.getString("pushShowUrl"));
            app.setPublishTime(Long.parseLong(jsonObject.getString("publishTime")));
            if (jsonObject.has("description")) {
                app.setDescription(jsonObject.getString("description").trim());
            }
            if (jsonObject.has("canEnter")) {
                app.setCanEnter(jsonObject.getBoolean("canEnter") ? 1 : 0);
            } else {
                app.setCanEnter(1);
            }

            // Same comma join as in analysisApp; ["x"] gives "x".
            JSONArray screenShotJsonArray = jsonObject.getJSONArray("screenshots");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < screenShotJsonArray.length(); i++) {
                sb.append("," + (String)screenShotJsonArray.get(i));
            }
            if(sb.length() > 0)
                app.setScreenshots(sb.toString().substring(1));
            app.setDownloadUrl(Urls.URL_APP_STORE + jsonObject.getString("downloadUrl"));
            app.setInstallCount(Integer.parseInt(jsonObject.getString("installCount")));
            app.setClickCount(Integer.parseInt(jsonObject.getString("clickNum")));
            app.setAppCategoryId(Long.parseLong(jsonObject.getString("categoryId")));
            app.setAuthor(jsonObject.getString("author"));
            app.setAppSize(jsonObject.getString("apkSize"));
            app.setDeveloper(jsonObject.getString("developer"));
            app.setCompatibility(jsonObject.getString("compatibility"));
            app.setRankAmount(Integer.parseInt(jsonObject.getString("rankAmount")));
            app.setRankCount(Integer.parseInt(jsonObject.getString("rankCount")));
            if (jsonObject.has("version")) {
                app.setVersion(jsonObject.getString("version"));
            }
            app.setNewFunction(jsonObject.getString("newFunction"));
            app.setAuthType(Integer.parseInt(jsonObject.getString("authType")));
            if(jsonObject.has("hideStatusBar")) {
                app.setHideStatusBar(Integer.parseInt(jsonObject.getString("hideStatusBar")));
            }
            if(jsonObject.has("hideCloseButton")) {
                app.setHideCloseButton(Integer.parseInt(jsonObject.getString("hideCloseButton")));
            }
            // 是否隐藏返回按钮
            if(jsonObject.has("hideBackButton")) {
                app.setHideBackButton(Integer.parseInt(jsonObject.getString("hideBackButton")));
            }
            if(jsonObject.has("title")) {
                app.setTitle(jsonObject.getString("title"));
            }
            if(jsonObject.has("rightButton")) {
                app.setRightButtonType(jsonObject.getString("rightButton"));
            }
            if(jsonObject.has("injectJs")) {
                app.setInjectJs(jsonObject.getString("injectJs"));
            }
            if(jsonObject.has("orientation")) {
                app.setOrientation(jsonObject.getString("orientation"));
            }
            if(jsonObject.has("appName")) {
                app.setPackageName(jsonObject.getString("appName"));
            }
            if(jsonObject.has("permissions")) {
                app.setPermissions(jsonObject.getString("permissions"));
            }
            if(jsonObject.has("certSHA1")) {
                app.setCertSHA1(jsonObject.getString("certSHA1"));
            }
            //导航栏颜色
            if(jsonObject.has("navBarColor")) {
                app.setNavBarColor(jsonObject.getString("navBarColor"));
            }
            // 业务量统计接口url
            if(jsonObject.has("transactionCountUrl")) {
                app.setTransactionCountUrl(jsonObject.getString("transactionCountUrl"));
            }
            //分类
            if(jsonObject.has("categoryIds")) {
                String coategoryIds = jsonObject.getString("categoryIds");
                // Same comma wrapping as in analysisApp.
                app.setCategoryIds(coategoryIds.startsWith(",")? coategoryIds : ","+coategoryIds+",");
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        return app;
    }

    /**
     * Refills an existing CacheApp from JSON, using the same rules as analysisApp. It leaves out
     * hideNavigationBar, certSHA1 and transactionCountUrl, so an app passed in keeps its current
     * values for those three fields. On a caught exception, the app is returned with whatever
     * fields were reached before the failure.
     */
    public static CacheApp setApp(JSONObject jsonObject, CacheApp app) {
        try {
            app.setAppId(Long.parseLong(jsonObject.getString("id")));
            app.setAppName(jsonObject.getString("name"));
            app.setOrginAppId(Long.parseLong(jsonObject.getString("orginAppId")));
            app.setInstallMode(jsonObject.getString("installMode"));
            if (jsonObject.has("mainUrl")) {
                String mainUrl = jsonObject.getString("mainUrl");
                if(mainUrl != null && mainUrl.indexOf("|") != -1) {
                    app.setInstallUrl(mainUrl.substring(0,mainUrl.indexOf("|")));
                    app.setMainUrl(mainUrl.substring(mainUrl.indexOf("|")+1,mainUrl.length()));
                } else {
                    app.setMainUrl(mainUrl);
                }
            }
            app.setExternalUrl(jsonObject.getString("installUrl"));
            app.setType(Integer.parseInt(jsonObject.getString("type")));
            app.setIconUrl(jsonObject.getString("iconUrl"));
            app.setPushShowUrl(jsonObject.getString("pushShowUrl"));
            app.setPublishTime(Long.parseLong(jsonObject.getString("publishTime")));
            if (jsonObject.has("description")) {
                app.setDescription(jsonObject.getString("description").trim());
            }
            if (jsonObject.has("canEnter")) {
                app.setCanEnter(jsonObject.getBoolean("canEnter") ? 1 : 0);
            } else {
                app.setCanEnter(1);
            }

            JSONArray screenShotJsonArray = jsonObject.getJSONArray("screenshots");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < screenShotJsonArray.length(); i++) {
                sb.append("," + (String)screenShotJsonArray.get(i));
            }
            if(sb.length() > 0)
                app.setScreenshots(sb.toString().substring(1));
            app.setDownloadUrl(Urls.URL_APP_STORE + jsonObject.getString("downloadUrl"));
            app.setInstallCount(Integer.parseInt(jsonObject.getString("installCount")));
            app.setClickCount(Integer.parseInt(jsonObject.getString("clickNum")));
            app.setAppCategoryId(Long.parseLong(jsonObject.getString("categoryId")));
            app.setAuthor(jsonObject.getString("author"));
            app.setAppSize(jsonObject.getString("apkSize"));
            app.setDeveloper(jsonObject.getString("developer"));
            app.setCompatibility(jsonObject.getString("compatibility"));
            app.setRankAmount(Integer.parseInt(jsonObject.getString("rankAmount")));
            app.setRankCount(Integer.parseInt(jsonObject.getString("rankCount")));
            if (jsonObject.has("version")) {
                app.setVersion(jsonObject.getString("version"));
            }
            app.setNewFunction(jsonObject.getString("newFunction"));
            app.setAuthType(Integer.parseInt(jsonObject.getString("authType")));
            if (jsonObject.has("indexApp")) {
                app.setIsIndexApp(Integer.parseInt(jsonObject.getString("indexApp")));
            } else {
                app.setIsIndexApp(0);
            }
            if(jsonObject.has("jsPermission")) {
                app.setJsPermission(jsonObject.getString("jsPermission"));
            }
            if(jsonObject.has("urlScope")) {
                app.setUrlScope(jsonObject.getString("urlScope"));
            }
            if(jsonObject.has("auth")) {
                JSONObject auth = jsonObject.getJSONObject("auth");
                app.setProxyUrl((auth.has("url") ? auth.getString("url") : ""));
                app.setProxyEncoding((auth.has("encoding") ? auth.getString("encoding") : ""));
                app.setProxyMothod((auth.has("method") ? auth.getString("method") : ""));
                // As in analysisApp, an auth object without its own authType sets authType to 0.
                app.setAuthType(Integer.parseInt((auth.has("authType") ? auth.getString("authType") : "0")));
                app.setProxyUserName((auth.has("username") ? auth.getString("username") : ""));
                app.setProxyPassword((auth.has("password") ? auth.getString("password") : ""));
                app.setPreLoginUrl((auth.has("preLoginUrl") ? auth.getString("preLoginUrl") : ""));
            }
            if(jsonObject.has("isTest")) {
                app.setTest(jsonObject.getBoolean("isTest"));
            }
            if (jsonObject.has("testVersion")) {
                JSONObject testVersionObj = jsonObject.getJSONObject("testVersion");
                app.setTestVersion(testVersionObj!=null? testVersionObj.toString() : "");
            }
            if(jsonObject.has("hideStatusBar")) {
                app.setHideStatusBar(Integer.parseInt(jsonObject.getString("hideStatusBar")));
            }
            if(jsonObject.has("hideCloseButton")) {
                app.setHideCloseButton(Integer.parseInt(jsonObject.getString("hideCloseButton")));
            }
            //导航栏颜色
            if(jsonObject.has("navBarColor")) {

                app.setNavBarColor(jsonObject.getString("navBarColor"));
            }
            // 是否隐藏返回按钮
            if(jsonObject.has("hideBackButton")) {
                app.setHideBackButton(Integer.parseInt(jsonObject.getString("hideBackButton")));
            }
            if(jsonObject.has("title")) {
                app.setTitle(jsonObject.getString("title"));
            }
            if(jsonObject.has("rightButton")) {
                app.setRightButtonType(jsonObject.getString("rightButton"));
            }
            if(jsonObject.has("injectJs")) {
                app.setInjectJs(jsonObject.getString("injectJs"));
            }
            if(jsonObject.has("orientation")) {
                app.setOrientation(jsonObject.getString("orientation"));
            }
            if(jsonObject.has("appName")) {
                app.setPackageName(jsonObject.getString("appName"));
            }
            if(jsonObject.has("permissions")) {
                app.setPermissions(jsonObject.getString("permissions"));
            }
            if(jsonObject.has("building")) {
                app.setBuilding(jsonObject.getBoolean("building"));
            }
            if(jsonObject.has("forenotice")) {
                app.setForenotice(jsonObject.getString("forenotice"));
            }
            if(jsonObject.has("recommend")) {
                app.setRecommend(jsonObject.getBoolean("recommend"));
            }
            if(jsonObject.has("top")) {
                app.setTop(jsonObject.getBoolean("top"));
            }
            if(jsonObject.has("sort")) {
                app.setSort(jsonObject.getInt("sort"));
            }
            if(jsonObject.has("indexSort")) {
                app.setIndexSort(jsonObject.getInt("indexSort"));
            }
            //分类
            if(jsonObject.has("categoryIds")) {
                String coategoryIds = jsonObject.getString("categoryIds");
                // Same comma wrapping: "5" becomes ",5,".
                app.setCategoryIds(coategoryIds.startsWith(",")? coategoryIds : ","+coategoryIds+",");
            }
            if(jsonObject.has("fixed")) {
                app.setFixed(Integer.parseInt(jsonObject.getString("fixed")));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return app;
    }

    /**
     * 解析集成app服务端返回的数据
     * @param jsonObject   为空表示解析iportalApp中的json字段
     */
    public static void analysisAppCom(Context context, IportalApp iportalApp, JSONObject jsonObject){
        // The helpers that write to the database are instance methods that need ctx, so a
        // throwaway instance carries the context for this one call.
        JSONObjectUtil instance = new JSONObjectUtil();
        instance.ctx = context;
        // Directory of this app's files. Entrances of local HTML components resolve under its www
        // folder.
        String filePath = SettingManager.getSettingsManager(context).getAppDirectory(iportalApp.getOrginAppId());
        // With no JSON passed in, the app's stored json text is parsed instead. A null text
        // returns at once, with no database writes. Malformed text is only logged, which leaves
        // jsonObject null; the first has() call then throws NullPointerException, which the outer
        // catch absorbs, so nothing is written.
        if (jsonObject == null) { //用json字段填充
            if (iportalApp.getJson() == null){
                return;
            }
            try {
                jsonObject = new JSONObject(iportalApp.getJson());
            } catch (JSONException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
        try {

            // Display settings are copied onto the app before the lists are read, so they stay set
            // on the object even if a later required key fails.
            if(jsonObject.has("hideStatusBar")) {
                iportalApp.setHideStatusBar(Integer.parseInt(jsonObject.getString("hideStatusBar")));
            }
            if(jsonObject.has("hideCloseButton")) {
                iportalApp.setHideCloseButton(Integer.parseInt(jsonObject.getString("hideCloseButton")));
            }
            // 是否隐藏返回按钮
            if(jsonObject.has("hideBackButton")) {
                iportalApp.setHideBackButton(Integer.parseInt(jsonObject.getString("hideBackButton")));
            }
            if(jsonObject.has("title")) {
                iportalApp.setTitle(jsonObject.getString("title"));
            }
            if(jsonObject.has("rightButton")) {
                iportalApp.setRightButtonType(jsonObject.getString("rightButton"));
            }
            if(jsonObject.has("injectJs")) {
                iportalApp.setInjectJs(jsonObject.getString("injectJs"));
            }
            if(jsonObject.has("orientation")) {
                iportalApp.setOrientation(jsonObject.getString("orientation"));
            }
            // 业务量统计接口url
            if(jsonObject.has("transactionCountUrl")) {
                iportalApp.setTransactionCountUrl(jsonObject.getString("transactionCountUrl"));
            }
            //导航栏颜色
            if(jsonObject.has("navBarColor")) {
                iportalApp.setNavBarColor(jsonObject.getString("navBarColor"));
            }

            // The widget array is required. Without it, JSONException skips every remaining step,
            // including insertToDb.
            JSONArray jsonObjects = jsonObject.getJSONArray("widget");
            // Unlike analysisApp, this branch does not default an empty string to 0. "" throws
            // NumberFormatException, and the outer catch then skips all database writes.
            if(jsonObject.has("hideNavigationBar")){
                iportalApp.setHideActionbar(Integer.parseInt(jsonObject.get("hideNavigationBar").toString()));
            }
            List<Component> componentList = new ArrayList<Component>();
            for (int i = 0; i < jsonObjects.length(); i++) {

                JSONObject jsonObject1 = jsonObjects.getJSONObject(i);
                Component component = new Component();
                component.setComId(Long.parseLong(jsonObject1.getString("id")));
                component.setName(jsonObject1.getString("name"));
                component.setType(Integer.parseInt(jsonObject1.getString("type")));
                if (jsonObject1.has("fixed")) {
                    component.setFixed(Integer.parseInt(jsonObject1.getString("fixed")));
                }//强制角标
                component.setIconUrl(jsonObject1.getString("iconUrl"));
                // An empty height gives 0 and "120" gives 120. The height key itself must exist,
                // or getString throws.
                component.setHeight(Integer.parseInt((jsonObject1.getString("height") != null && !jsonObject1.getString("height").equals("") ? jsonObject1.getString("height") : "0")));

                if (component.getType() == Component.Component_LocalHtmlType) {
                    if(jsonObject1.getString("entrance").startsWith("/")){
                        component.setMainUrl("file:///" + filePath + "/www" + jsonObject1.getString("entrance"));
                     Log.e("component","component.getMainUrl"+component.getMainUrl());
                    }else {
                        component.setMainUrl("file:///" + filePath + "/www/" + jsonObject1.getString("entrance"));
                        Log.e("component", "component.getMainUrl2"+component.getMainUrl());
                    }
                } else {
                    component.setMainUrl(jsonObject1.getString("entrance"));

                }
                // parseBoolean gives true only for "true" in any letter case; any other text gives
                // false. The key is still required.
                component.setVerticalToutchEvent(Boolean.parseBoolean(jsonObject1.getString("verticalTouchEvent")));
                component.setAppId(iportalApp.getOrginAppId());
                component.setAppName(iportalApp.getAppName());
                // Replaces the widget's own iconUrl, set a few lines above, with the app's icon.
                component.setIconUrl(iportalApp.getIconUrl());
                // While the configuration screen's flag is set, only the widget whose name equals
                // ComponentConfigActivity.ComponetName gets state 1 and every other widget gets 0.
                // Otherwise state comes from index, or defaults to 1.
                if(ComponentConfigActivity.isStartCompont){
                    String ComponetName=jsonObject1.getString("name");
                    if(ComponentConfigActivity.ComponetName.equals(ComponetName)){
                        component.setState(1);
                    }else{
                        component.setState(0);
                    }
                }else{
                    if(jsonObject1.has("index")){
                        component.setState(Integer.parseInt(jsonObject1.getString("index")));
                    }else{
                        component.setState(1);
                    }
                }
                // A sort value from the server is offset by 100, so 3 becomes 103. Without one,
                // the sort is taken from the stored component of the same app with the same name.
                // If the app has no stored components, the sort becomes queryMaxSort() + i + 5:
                // with a maximum of 20, the widget at i = 2 gets 27.
                if(jsonObject1.has("sort")){
                    component.setSort(Integer.parseInt(jsonObject1.getString("sort"))+100);
                    SeuLogUtil.error("zjj","analysisAppCom: 有sort");
                }else{
                    SeuLogUtil.error("zjj","analysisAppCom: 没sort");
                    SeuLogUtil.error("zjj","analysisAppCom: orginAppId-->"+iportalApp.getOrginAppId());
                    // This query runs once for each widget that lacks a sort, inside the loop.
                    List<Component> list = DBQueryUtil.list(
                            "select c.* from tbl_Component c where c.appId = ?",
                            Component.class, String.valueOf(iportalApp.getOrginAppId()));
                    SeuLogUtil.error("zjj","analysisAppCom: list 是否为空-->"+ (list==null));
                    if(list == null || list.size() <= 0){
                        component.setSort(AppOperationUtil.queryMaxSort()+i+5);
                        SeuLogUtil.error("zjj","analysisAppCom: 无sort且无数据");
                    }else{
                        SeuLogUtil.error("zjj","analysisAppCom: list size-->"+list.size());
                        // If no stored component matches by name, sort keeps the value a new
                        // Component starts with.
                        for (Component c : list) {
                            if(jsonObject1.getString("name").equals(c.getName())){
                                component.setSort(c.getSort());
                                SeuLogUtil.error("zjj","analysisAppCom: 设置了");
                                break;
                            }
                        }
                    }
                }
                SeuLogUtil.error("zjj","analysisAppCom: sort-->"+component.getSort());
                // Component id 1 always ends with sort -2, overriding any value chosen above.
                if (component.getComId() == 1) {
                    component.setSort(-2);//编号为1的组件单独设置sort值
                }
                componentList.add(component);
            }
            // The flag is cleared after the loop, so the name-based state rule applies to only one
            // parse.
            if (ComponentConfigActivity.isStartCompont) {
                ComponentConfigActivity.isStartCompont = false;
            }
            // The messageComponent array is also required. If it is missing, the widgets parsed
            // above are never written.
            JSONArray messageJsonArray = jsonObject.getJSONArray("messageComponent");
            List<MessageComponent> messageComponentList = new ArrayList<MessageComponent>();
            for (int i = 0; i < messageJsonArray.length(); i++) {
                JSONObject jsonObject1 = messageJsonArray.getJSONObject(i);
                MessageComponent messageComponent = new MessageComponent();
                // Ids are random on every parse, which is why insertToDb deletes the app's old
                // message rows before inserting these ones.
                messageComponent.setId(RandomUtils.nextLong());
                messageComponent.setBizType(jsonObject1.getString("bizType"));
                messageComponent.setType(Integer.parseInt(jsonObject1.getString("type")));
                messageComponent.setAppId(iportalApp.getOrginAppId());
                messageComponent.setAppPackageName(iportalApp.getPackageName());
                // orientation defaults to "portrait" when absent.
                messageComponent.setOrientation(jsonObject1.has("orientation")? jsonObject1.getString("orientation") : "portrait");

                // Same rule as for widgets: "/a.html" and "a.html" both resolve to filePath +
                // "/www/a.html".
                if(messageComponent.getType() == MessageComponent.MessageComponent_LocalHtmlType) {
                    if (jsonObject1.getString("entrance").startsWith("/")) {
                        messageComponent.setEntrance("file:///" + filePath + "/www" + jsonObject1.getString("entrance"));
                    } else {
                        messageComponent.setEntrance("file:///" + filePath + "/www/" + jsonObject1.getString("entrance"));
                    }
                } else {
                    messageComponent.setEntrance(jsonObject1.getString("entrance"));
                }
                // Takes the app's own value, which an optional "hideNavigationBar" set above.
                messageComponent.setHideActionbar(iportalApp.getHideActionbar());
                messageComponentList.add(messageComponent);
            }
            if(jsonObject.has("jsPermission")) {
                iportalApp.setJsPermission(jsonObject.getString("jsPermission"));
            }
            if(jsonObject.has("urlScope")) {
                iportalApp.setUrlScope(jsonObject.getString("urlScope"));
            }
            // Same defaults as in analysisApp: empty strings for missing sub-keys, and authType 0
            // when auth has none.
            if(jsonObject.has("auth")) {
                JSONObject auth = jsonObject.getJSONObject("auth");
                iportalApp.setProxyUrl((auth.has("url") ? auth.getString("url") : ""));
                iportalApp.setProxyEncoding((auth.has("encoding") ? auth.getString("encoding") : ""));
                iportalApp.setProxyMothod((auth.has("method") ? auth.getString("method") : ""));
                iportalApp.setAuthType(Integer.parseInt((auth.has("authType") ? auth.getString("authType") : "0")));
                iportalApp.setProxyUserName((auth.has("username") ? auth.getString("username") : ""));
                iportalApp.setProxyPassword((auth.has("password") ? auth.getString("password") : ""));
                iportalApp.setPreLoginUrl((auth.has("preLoginUrl") ? auth.getString("preLoginUrl") : ""));
            }
            if(jsonObject.has("certSHA1")) {
                iportalApp.setCertSHA1(jsonObject.getString("certSHA1"));
            }
            //分类
            if(jsonObject.has("categoryIds")) {
                String coategoryIds = jsonObject.getString("categoryIds");
                // Same comma wrapping as in analysisApp.
                iportalApp.setCategoryIds(coategoryIds.startsWith(",")? coategoryIds : ","+coategoryIds+",");
            }
            // Reached only if every step above succeeded. Any exception skips all database writes,
            // including the update of the app row.
            instance.insertToDb(componentList, messageComponentList, iportalApp);


        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    // 插入数据库
    private void  insertToDb(List<Component> componentList,List<MessageComponent> messageComponentList,IportalApp app) {
        // Chooses how to store the parsed lists. For a logged-in user, Urls.SetCommponet == 1 or a
        // false "isUsedDefaultApp" preference rewrites components, user links and message
        // components; otherwise only component rows are replaced. For an anonymous user,
        // SetCommponet == 1 takes the full path. Failing that, "anonyHasDefaultApp" equal to "1"
        // replaces only component rows, and any other value takes the full path.
        try {
            Dao msgComponentDao = DBHelper.getInstance(ctx).getMsgComponentDao();

            Dao<CacheApp, Long> cacheAppDao = DBHelper.getInstance(ctx).getCacheAppDao();
            Dao<MicroApp, Long> microAppDao = DBHelper.getInstance(ctx).getMicroAppDao();
            Log.e("yang test", "compontes 开关值：" + Urls.SetCommponet + "AppSetCom:" + Urls.AppSetCom);
            if (SeuMobileUtil.getCurrentUser() != null) {
                boolean isNotDefaultAPP = PreferenceUtil.getInstance(ctx).queryPersistSysBooleanHasUser("isUsedDefaultApp");// 是否使用普通app界面
                if (Urls.SetCommponet == 1 || !isNotDefaultAPP) {
                    insertComponentDB(componentList,app);
                    // Message rows are deleted before insertion because their ids are random, so
                    // createOrUpdate alone would add duplicates on each parse.
                    msgComponentDao.executeRaw("delete from t_m_msgcomponent where appId=?", app.getOrginAppId()+"");
                    insertMsgComponentDB(messageComponentList, msgComponentDao);
                } else {
                    insertOnlyComponentDB(componentList,app);
                }
            } else {
                String anonyHasDefaultApp = PreferenceUtil.getInstance(ctx).queryPersistSysString("anonyHasDefaultApp");// 是否使用普通app界面
                if (Urls.SetCommponet == 1) {
                    insertComponentDB(componentList,app);
                    msgComponentDao.executeRaw("delete from t_m_msgcomponent where appId=?", app.getOrginAppId()+"");
                    insertMsgComponentDB(messageComponentList, msgComponentDao);
                } else {
                    if (anonyHasDefaultApp != null && anonyHasDefaultApp.equals("1")) {
                        insertOnlyComponentDB(componentList,app);
                    } else {
                        insertComponentDB(componentList,app);
                        msgComponentDao.executeRaw("delete from t_m_msgcomponent where appId=?", app.getOrginAppId()+"");
                        insertMsgComponentDB(messageComponentList, msgComponentDao);
                    }
                }

            }
            // Runs after the component writes and inside the same try, so a failure while writing
            // components also skips this update of the app row.
            if (app instanceof CacheApp) {
                cacheAppDao.update((CacheApp) app);
            } else {
                microAppDao.update((MicroApp) app);
            }

        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);

        }
    }

    /**
     * Replaces an app's components only when isChange reports a difference. In that case, every
     * component row of the app is deleted and user links of old components whose name is absent
     * from the new list are removed. Each new component is then written, and every known user gets
     * a link to it, either moved from the old component with the same name or newly created. When
     * nothing changed, rows and links are rewritten as they are. Either way, a
     * RefreshAddCardEvent(1) is posted afterwards.
     */
    private void insertComponentDB(List<Component> componentList, IportalApp app) throws Exception {
        Dao componentDao = DBHelper.getInstance(ctx).getComponentDao();
        Dao usercomDao = DBHelper.getInstance(ctx).getUserComDao();
        List<Component> oldComponentList = componentDao.queryForEq("appId", app.getOrginAppId()+"");
        if(isChange(oldComponentList, componentList)) { //有变化
            componentDao.executeRaw("delete from tbl_Component where appId=?", app.getOrginAppId()+"");
            // Users who already have this app, plus the current user, added with value 0 so that
            // the current user always gets links too.
            LongSparseArray<Long> users = AppOperationUtil.queryUser(app.getOrginAppId());
            users.put(SeuMobileUtil.getCurrentUserId(), 0l);
            // 要删除的
            for (Component oldCom : oldComponentList) {
                boolean containNew = false;
                for (Component newCom : componentList) {
                    // Old and new components are matched by name, not by id, since a new list can
                    // reuse a name under a new id.
                    if (oldCom.getName().equals(newCom.getName())) {
                        containNew = true;
                        break;
                    }
                }
                if (!containNew) {
                    componentDao.executeRaw("delete from tbl_ComponentUser where componentId=?", oldCom.getComId() + "");
                }
            }
            // 要修改的
            for (Component newCom : componentList) {
                Component oldC = null;
                // This loop has no break, so when several old components share a name, the last
                // one wins.
                for (Component oldCom : oldComponentList) {
                    if (oldCom.getName().equals(newCom.getName())) {
                        oldC = oldCom;
                    }
                }
                componentDao.createOrUpdate(newCom);

                if (oldC != null) {
                    for(int i = 0 ; i < users.size() ; i++) {
                        // A user link's key is the user id and component id joined by "_": user 42
                        // with component 7 gives "42_7".
                        UserComponent uc = (UserComponent)usercomDao.queryForId(users.keyAt(i)+"_"+oldC.getComId());
                        if (uc == null) {
                            uc = new UserComponent(newCom, users.keyAt(i));
                            AppOperationUtil.createUserCom(uc);
                        } else {
                            // The key embeds the component id, so the link is deleted and
                            // recreated under the new id with the new component's sort, rather
                            // than updated in place.
                            usercomDao.delete(uc);
                            uc.setComponentId(newCom.getComId());
                            uc.setSort(newCom.getSort());
                            AppOperationUtil.createUserCom(uc);
                        }
                    }
                } else {
                    // For a component that is new by name, only users with no existing link get
                    // one.
                    for(int i=0; i < users.size(); i++) {
                        Long u = users.keyAt(i);
                        UserComponent uc = (UserComponent)usercomDao.queryForId(u +"_"+newCom.getComId());
                        if (uc == null) {
                            uc = new UserComponent(newCom, u);
                            // Users other than the current one get an unfixed link placed after
                            // the current maximum sort: with a maximum of 20, sort 21.
                            if(u != SeuMobileUtil.getCurrentUserId()){
                                int ma = AppOperationUtil.queryMaxSort();
                                uc.setFixed(0);//非当前用户不固定角标
                                uc.setSort(ma + 1);
                            }
                            AppOperationUtil.createUserCom(uc);
                        }

                    }
                }
            }
        } else { //无变化
            // Even without changes, each component is rewritten and a user link is created again
            // through createUserCom.
            for(Component com:componentList){
                componentDao.createOrUpdate(com);
                UserComponent userComponent = new UserComponent(com);
                AppOperationUtil.createUserCom(userComponent);
            }
        }
        RefreshAddCardEvent event = new RefreshAddCardEvent(1);
        BusProvider.getInstance().post(event);
        if(ComponentConfigActivity.isComConfigActivity){
            // Clearing the switch makes later calls to insertToDb skip the SetCommponet == 1
            // branches.
            Urls.SetCommponet = 0;
        }
    }

    /**
     * Replaces the app's component rows the same way insertComponentDB does, and drops user links
     * of components whose name disappeared. It creates or moves no user links, and posts no event.
     * When isChange finds no difference, nothing is written.
     */
    private void insertOnlyComponentDB(List<Component>componentList, IportalApp app) throws Exception {
        Dao componentDao = DBHelper.getInstance(ctx).getComponentDao();
        List<Component> oldComponentList = componentDao.queryForEq("appId", app.getOrginAppId()+"");
        if(isChange(oldComponentList, componentList)) {
            componentDao.executeRaw("delete from tbl_Component where appId=?", app.getOrginAppId()+"");
            AppOperationUtil.queryUser(app.getOrginAppId()).put(SeuMobileUtil.getCurrentUserId(), 0l);
            // 要删除的
            for (Component oldCom : oldComponentList) {
                boolean containNew = false;
                for (Component newCom : componentList) {
                    if (oldCom.getName().equals(newCom.getName())) {
                        containNew = true;
                        break;
                    }
                }
                if (!containNew) {
                    componentDao.executeRaw("delete from tbl_ComponentUser where componentId=?", oldCom.getComId() + "");
                }
            }
            for (Component newCom : componentList) {
                Component oldComponent = null;
                for (Component oldCom : oldComponentList) {
                    if (oldCom.getName().equals(newCom.getName())) {
                        oldComponent = oldCom;
                    }
                }
                componentDao.createOrUpdate(newCom);
            }
        }
    }

    private void insertMsgComponentDB(List<MessageComponent> messageComponentList, Dao<MessageComponent, Long> messageComponentDao)
            throws Exception {
        // Writes each message component by its id. An empty list writes nothing.
        for(MessageComponent messageComponent : messageComponentList) {
            messageComponentDao.createOrUpdate(messageComponent);
        }
    }

    // 解析联系人条目及其共享属性
    public static ContactSomeOneItem getContactSomeOneItem(JSONObject jsonObject, String type) {
        // Copies id, value (as content) and name, together with the given type. Each entry of the
        // optional shares array becomes an AttributesItem carrying that entry as its id. The
        // permission list is set only when shares is non-empty, and otherwise stays unset. On any
        // exception, the item is returned with whatever fields were set before the failure.
        ContactSomeOneItem item = new ContactSomeOneItem();
        try {
            item.setId(jsonObject.getString("id"));
            item.setContent(jsonObject.getString("value"));
            item.setName(jsonObject.getString("name"));
            item.setType(type);
            List<AttributesItem> attributesItemList = new ArrayList<>();
            if(jsonObject.has("shares")) {
                JSONArray shares = jsonObject.getJSONArray("shares");
                if (shares != null && shares.length()>0) {
                    for (int i = 0 ; i < shares.length() ; i ++) {
                        AttributesItem attributesItem = new AttributesItem();
                        attributesItem.setId(shares.getString(i));
                        attributesItemList.add(attributesItem);
                    }
                    item.setPermission(attributesItemList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return item;
    }

    // 判断新旧componentList是否有变化
    private static boolean isChange(List<Component> oldComponentList, List<Component> newComponentList) {

        // Different sizes always count as a change. With equal sizes, a change is reported only if
        // some old component is not contained in the new list by Component.equals, so order is
        // ignored. [A,B] against [B,A] gives false. Only old items are checked, so old [A,A]
        // against new [A,B] also gives false.
        if (oldComponentList.size() != newComponentList.size()) {
            return true;
        }
        for (Component component : oldComponentList) {
            if (!newComponentList.contains(component)) {
                return true;
            }
        }
        return false;
    }
}
