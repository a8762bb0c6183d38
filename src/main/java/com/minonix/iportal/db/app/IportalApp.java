/*
 * Holds one portal app's record as an ORMLite-mapped row that is also Java-serializable: each
 * field marked @DatabaseField becomes a column, while the layout flags, json and the two
 * permission caches live only in memory. Plain getters and setters expose the columns directly.
 * Display options such as orientation, title, bar and button visibility and injected script are
 * not columns of their own but keys inside the urlExtra JSON text. Each paired getter parses that
 * text and falls back to a default, and each setter parses it, changes one key and writes the
 * whole object back, so all those keys share one string. The permissions string is split lazily
 * into an id list and a name list whenever a perm getter finds its cache null or empty.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class IportalApp implements Serializable {
    /**
     * Kept fixed so that serialized instances can be read back; changing it makes older serialized
     * forms fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primary key of the table because of id = true; it is not a generated id, so callers must set
     * appId before the row is created, and DAO lookups, updates and deletes by id all go through
     * this value.
     */
    @DatabaseField(id = true)
    private long appId;// app唯一标识id
    @DatabaseField
    private long orginAppId;
    @DatabaseField
    private String appName;// 应用名称
    @DatabaseField
    private String packageName;// app的包名
    @DatabaseField
    private String installUrl;
    @DatabaseField
    private String mainUrl;
    @DatabaseField
    private String externalUrl;// 外部链接地址
    @DatabaseField
    private String preLoginUrl;// 预登录链接地址
    @DatabaseField
    private String pushShowUrl;// 推送页面地址
    /**
     * Holds one of the Install_Mode_* strings declared below, but the setter accepts any text and
     * nothing here checks it against them.
     */
    @DatabaseField
    private String installMode;
    /**
     * 当type=4时不是内部下载连接，可能是咱的URL也可能是apk下载链接
     */
    @DatabaseField
    private String downloadUrl;

    @DatabaseField
    private String version;// 当前版本号
    /**
     * Stored as text, while publishTime below is a long; no conversion between the two forms
     * happens in this class.
     */
    @DatabaseField
    private String updateTime;// 官网上立项时间
    @DatabaseField
    private long publishTime;// 官网上上线日期（预留）
    @DatabaseField
    private String description;// 应用描述
    @DatabaseField
    private String screenshots;// 预览图片
    @DatabaseField
    private String compatibility;// 兼容机型
    @DatabaseField
    private String author;// 提供者
    @DatabaseField
    private String keywords;
    @DatabaseField
    private String iconUrl;// logo图片url
    /**
     * The default 1 equals AppType_PreApk, so a freshly built instance counts as the jar-package
     * type until setType runs; AppType_ReactNative = 5 adds a value that the inline list stops
     * short of.
     */
    @DatabaseField
    private int type = 1;// 应用类型 1：存在jar包类型；2：本地html页面类型; 3:原生apk类型; 4:url类型
    /**
     * Persisted counterpart of the in-memory json field further down; only this one is written to
     * the table.
     */
    @DatabaseField
    private String jsonStr;// 存在jar包类型时为此类型插件jar包中app.json中的内容；本地html页面类型时为此类型插件应用json文件内容；点击后直接打开一个新的本地app插件
    @DatabaseField
    private int state;// 应用状态（审核通过、待审核、打回等）
    @DatabaseField
    private int clickCount;
    @DatabaseField
    private boolean isRecommend = false;// 是否推荐
    @DatabaseField
    private boolean isNeedUpdate = false;// 是否需要更新
    @DatabaseField
    private String newFunction;// 新功能介绍
    /**
     * The count of raters and the sum of their scores are stored separately and set independently;
     * nothing in this class derives an average from them or keeps them in step with the per-star
     * counters below.
     */
    @DatabaseField
    private int rankCount;// 打分的人数
    @DatabaseField
    private int rankAmount;// 分数的总数
    @DatabaseField
    private int installCount;// 下载人数
    @DatabaseField
    private long appCategoryId;
    /**
     * Kept as one string next to the single appCategoryId; this class never splits or parses it.
     */
    @DatabaseField
    private String categoryIds;
    private boolean showTopSpec = false;
    private boolean showBottomSpec = true;
    private boolean showLeftSpec = false;// 是否向左缩进
    private boolean showRightSpec = true;// 是否向右缩进
    private boolean showNewFunction = false;
    private boolean isLast = false;
    private boolean isNull = false;
    @DatabaseField
    private String appSize;// 包大小
    /**
     * An int flag rather than a boolean, so any value, not just 0 and 1, can be stored.
     */
    @DatabaseField
    private int isIndexApp;// 是否显示在首页搜索列表中
    @DatabaseField
    private int fiveRank;
    @DatabaseField
    private int fourRank;
    @DatabaseField
    private int threeRank;
    @DatabaseField
    private int twoRank;
    @DatabaseField
    private int oneRank;
    // Html用到的实体类
    @DatabaseField
    private String jsPermission;
    @DatabaseField
    private String urlScope;
    /**
     * Expected to hold one of the AUTHTYPE_* constants; the int default 0 means an unset row reads
     * as AUTHTYPE_UNIFIED.
     */
    @DatabaseField
    private int authType;

    @DatabaseField
    private String proxyUrl;
    @DatabaseField
    private String proxyMothod;
    @DatabaseField
    private String proxyEncoding;
    @DatabaseField
    private String proxyUserName;
    @DatabaseField
    private String proxyPassword;

    @DatabaseField
    private int canEnter;
    @DatabaseField
    private int hideActionbar;
    @DatabaseField
    private String testVersion;
    /**
     * JSON object text that backs the display-option accessors near the end of the class; the keys
     * used there are orientation, hideStatusBar, hideCloseButton, RightButtonType, NavBarColor,
     * hideBackButton, title and injectJs, matched case-sensitively, so the capitalised ones must
     * be written exactly that way by any other code touching this column.
     */
    @DatabaseField
    private String urlExtra;
    @DatabaseField
    private int sort;
    @DatabaseField
    private String permissions;
    @DatabaseField
    private boolean isBuilding;
    @DatabaseField
    private int fixed;
    @DatabaseField
    private String certSHA1;
    @DatabaseField
    private boolean isTop;
    @DatabaseField
    private String forenotice;

    @DatabaseField
    private int indexSort;
    @DatabaseField
    private String transactionCountUrl;

    /**
     * Not persisted; it lives only as long as the instance or its serialized copy.
     */
    private String json;
    @DatabaseField
    private boolean isTest;
    @DatabaseField
    private boolean isDownload;
    /**
     * Caches filled by analysisPerms from permissions; neither is a column, and they are
     * recomputed only while empty or null.
     */
    private String permNames;
    private String permDisplayNames;

    /**
     * Codes for authType ranging from 0 to 5; 0 doubles as the default of an unset int field.
     */
    public static final int AUTHTYPE_UNIFIED = 0;
    public static final int AUTHTYPE_NOTVERIFY = 1;
    public static final int AUTHTYPE_ANONYMOUS = 2;
    public static final int AUTHTYPE_PROXY = 3;
    public static final int AUTHTYPE_OAUTH = 4;
    public static final int AUTHTYPE_TRUSTEDANONYMOUS = 5;

    /**
     * getOrientation returns whatever string is stored under the orientation key, so these are the
     * expected values, with portrait as the fallback.
     */
    public static final String Screen_Orientation_Portrait = "portrait";// 竖屏
    public static final String Screen_Orientation_Landscape = "landscape";// 横屏
    public static final String Screen_Orientation_Sensor = "sensor";// 传感

    /**
     * These and the AppType_* values below are static but not final, so any code can reassign them
     * for the whole process.
     */
    public static String Install_Mode_External = "external";
    public static String Install_Mode_Register = "register";
    public static String Install_Mode_Download = "download";

    /**
     * Numbering matches the type field: 1 jar package, 2 local HTML, 3 native APK, 4 URL, plus 5
     * for React Native.
     */
    public static int AppType_PreApk = 1;
    public static int AppType_LocalHtml = 2;
    public static int AppType_NativeApk = 3;
    public static int AppType_URL = 4;
    public static int AppType_ReactNative = 5;


    /**
     * ORMLite creates each row object through this no-arg constructor before filling columns, so
     * it must stay and stay accessible.
     */
    public IportalApp() {
    }

    public int getCanEnter() {
        return canEnter;
    }

    public void setCanEnter(int canEnter) {
        this.canEnter = canEnter;
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public long getOrginAppId() {
        return orginAppId;
    }

    public void setOrginAppId(long orginAppId) {
        this.orginAppId = orginAppId;
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getInstallUrl() {
        return installUrl;
    }

    public void setInstallUrl(String installUrl) {
        this.installUrl = installUrl;
    }

    public String getMainUrl() {
        return mainUrl;
    }

    public void setMainUrl(String mainUrl) {
        this.mainUrl = mainUrl;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public String getPushShowUrl() {
        return pushShowUrl;
    }

    public void setPushShowUrl(String pushShowUrl) {
        this.pushShowUrl = pushShowUrl;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getRankAmount() {
        return rankAmount;
    }

    public void setRankAmount(int rankAmount) {
        this.rankAmount = rankAmount;
    }

    public int getRankCount() {
        return rankCount;
    }

    public void setRankCount(int rankCount) {
        this.rankCount = rankCount;
    }

    public int getInstallCount() {
        return installCount;
    }

    public void setInstallCount(int installCount) {
        this.installCount = installCount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public long getAppCategoryId() {
        return appCategoryId;
    }

    public void setAppCategoryId(long appCategoryId) {
        this.appCategoryId = appCategoryId;
    }

    public int getClickCount() {
        return clickCount;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }

    public boolean isRecommend() {
        return isRecommend;
    }

    public void setRecommend(boolean isRecommend) {
        this.isRecommend = isRecommend;
    }

    public String getScreenshots() {
        return screenshots;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setScreenshots(String screenshots) {
        this.screenshots = screenshots;
    }

    public boolean isNeedUpdate() {
        return isNeedUpdate;
    }

    public void setNeedUpdate(boolean isNeedUpdate) {
        this.isNeedUpdate = isNeedUpdate;
    }

    public String getNewFunction() {
        return newFunction;
    }

    public void setNewFunction(String newFunction) {
        this.newFunction = newFunction;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDeveloper() {
        return developer;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    /**
     * Persisted like the other columns; where a field sits in the class has no effect on ORMLite
     * mapping.
     */
    @DatabaseField
    private String developer;

    public String getCompatibility() {
        return compatibility;
    }

    public void setCompatibility(String compatibility) {
        this.compatibility = compatibility;
    }

    public boolean isShowTopSpec() {
        return showTopSpec;
    }

    public void setShowTopSpec(boolean showTopSpec) {
        this.showTopSpec = showTopSpec;
    }

    public boolean isShowBottomSpec() {
        return showBottomSpec;
    }

    public void setShowBottomSpec(boolean showBottomSpec) {
        this.showBottomSpec = showBottomSpec;
    }

    public boolean isShowLeftSpec() {
        return showLeftSpec;
    }

    public void setShowLeftSpec(boolean showLeftSpec) {
        this.showLeftSpec = showLeftSpec;
    }

    public boolean isShowRightSpec() {
        return showRightSpec;
    }

    public void setShowRightSpec(boolean showRightSpec) {
        this.showRightSpec = showRightSpec;
    }

    public boolean isLast() {
        return isLast;
    }

    public void setLast(boolean isLast) {
        this.isLast = isLast;
    }

    public boolean isNull() {
        return isNull;
    }

    public void setNull(boolean isNull) {
        this.isNull = isNull;
    }

    public String getAppSize() {
        return appSize;
    }

    public void setAppSize(String appSize) {
        this.appSize = appSize;
    }

    public boolean isShowNewFunction() {
        return showNewFunction;
    }

    public void setShowNewFunction(boolean showNewFunction) {
        this.showNewFunction = showNewFunction;
    }

    public int getIsIndexApp() {
        return isIndexApp;
    }

    public void setIsIndexApp(int isIndexApp) {
        this.isIndexApp = isIndexApp;
    }

    public int getFiveRank() {
        return fiveRank;
    }

    public void setFiveRank(int fiveRank) {
        this.fiveRank = fiveRank;
    }

    public int getFourRank() {
        return fourRank;
    }

    public void setFourRank(int fourRank) {
        this.fourRank = fourRank;
    }

    public int getThreeRank() {
        return threeRank;
    }

    public void setThreeRank(int threeRank) {
        this.threeRank = threeRank;
    }

    public int getTwoRank() {
        return twoRank;
    }

    public void setTwoRank(int twoRank) {
        this.twoRank = twoRank;
    }

    public int getOneRank() {
        return oneRank;
    }

    public void setOneRank(int oneRank) {
        this.oneRank = oneRank;
    }

    public String getJsPermission() {
        return jsPermission;
    }

    public void setJsPermission(String jsPermission) {
        this.jsPermission = jsPermission;
    }

    public String getUrlScope() {
        return urlScope;
    }

    public void setUrlScope(String urlScope) {
        this.urlScope = urlScope;
    }

    public String getInstallMode() {
        return installMode;
    }

    public void setInstallMode(String installMode) {
        this.installMode = installMode;
    }

    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public String getProxyUrl() {
        return proxyUrl;
    }

    public void setProxyUrl(String proxyUrl) {
        this.proxyUrl = proxyUrl;
    }

    public String getProxyMothod() {
        return proxyMothod;
    }

    public void setProxyMothod(String proxyMothod) {
        this.proxyMothod = proxyMothod;
    }

    public String getProxyEncoding() {
        return proxyEncoding;
    }

    public void setProxyEncoding(String proxyEncoding) {
        this.proxyEncoding = proxyEncoding;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public void setProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getPreLoginUrl() {
        return preLoginUrl;
    }

    public void setPreLoginUrl(String preLoginUrl) {
        this.preLoginUrl = preLoginUrl;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public boolean isDownload() {
        return isDownload;
    }

    public void setDownload(boolean isDownload) {
        this.isDownload = isDownload;
    }

    public int getHideActionbar() {
        return hideActionbar;
    }

    public void setHideActionbar(int hideActionbar) {
        this.hideActionbar = hideActionbar;
    }

    public boolean isTest() {
        return isTest;
    }

    public void setTest(boolean isTest) {
        this.isTest = isTest;
    }

    public String getTestVersion() {
        return testVersion;
    }

    public void setTestVersion(String testVersion) {
        this.testVersion = testVersion;
    }

    public String getUrlExtra() {
        return urlExtra;
    }

    public void setUrlExtra(String urlExtra) {
        this.urlExtra = urlExtra;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getIndexSort() {
        return indexSort;
    }

    public void setIndexSort(int indexSort) {
        this.indexSort = indexSort;
    }

    public String getPermissions() {
        return permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public boolean isBuilding() {
        return isBuilding;
    }

    public void setBuilding(boolean isBuilding) {
        this.isBuilding = isBuilding;
    }

    public String getForenotice() {
        return forenotice;
    }

    public void setForenotice(String forenotice) {
        this.forenotice = forenotice;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean isTop) {
        this.isTop = isTop;
    }

    public int getFixed() {
        return fixed;
    }

    public void setFixed(int fixed) {
        this.fixed = fixed;
    }

    public String getCertSHA1() {
        return certSHA1;
    }

    public void setCertSHA1(String certSHA1) {
        this.certSHA1 = certSHA1;
    }

    public String getTransactionCountUrl() {
        return transactionCountUrl;
    }

    public void setTransactionCountUrl(String transactionCountUrl) {
        this.transactionCountUrl = transactionCountUrl;
    }

    public String getCategoryIds() {
        return categoryIds;
    }

    public void setCategoryIds(String categoryIds) {
        this.categoryIds = categoryIds;
    }

    /**
     * Reads the orientation key from urlExtra, defaulting to portrait; the stored string is
     * returned unchecked, so it may be a value outside the three constants.
     */
    public String getOrientation() {
        JSONObject jsonObjectChat = null;
        String orientation = Screen_Orientation_Portrait;
        try {
            // Parsing a null or empty urlExtra throws, which the catch turns into a logged error
            // while the portrait default is still returned.
            jsonObjectChat = new JSONObject(urlExtra);
            if (jsonObjectChat.has("orientation")) {
                orientation = jsonObjectChat.getString("orientation");
            } else {
                orientation = Screen_Orientation_Portrait;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return orientation;
    }

    /**
     * Read-modify-write: the existing urlExtra object is parsed, one key is replaced and the whole
     * object is serialized back, so keys written by the other setters survive.
     */
    public void setOrientation(String orientation) {
        JSONObject jsonObjectChat = null;
        try {
            // A null or empty urlExtra would not parse, so a fresh object is started instead; for
            // example setOrientation("landscape") on an empty urlExtra leaves it as
            // {"orientation":"landscape"}.
            if (urlExtra == null || urlExtra.equals("")) {
                jsonObjectChat = new JSONObject();
            } else {
                jsonObjectChat = new JSONObject(urlExtra);
            }
            jsonObjectChat.put("orientation", orientation);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        // Assigned after the try block, so the new text replaces urlExtra only once the key has
        // been put.
        this.urlExtra = jsonObjectChat.toString();
    }

    /**
     * Returns the hideStatusBar integer from urlExtra, or 0 when the key is absent or urlExtra
     * does not parse.
     */
    public int getHideStatusBar() {
        JSONObject jsonObjectChat = null;
        int hideStatusBar = 0;
        try {
            jsonObjectChat = new JSONObject(urlExtra);
            if (jsonObjectChat.has("hideStatusBar")) {
                hideStatusBar = jsonObjectChat.getInt("hideStatusBar");
            } else {
                hideStatusBar = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        return hideStatusBar;
    }

    /**
     * Same parse, put and write-back pattern as setOrientation, storing the value as a JSON number
     * under hideStatusBar.
     */
    public void setHideStatusBar(int hideStatusBar) {
        JSONObject jsonObjectChat = null;
        try {
            if (urlExtra == null || urlExtra.equals("")) {
                jsonObjectChat = new JSONObject();
            } else {
                jsonObjectChat = new JSONObject(urlExtra);
            }
            jsonObjectChat.put("hideStatusBar", hideStatusBar);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        this.urlExtra = jsonObjectChat.toString();
    }

    /**
     * Returns the hideCloseButton integer from urlExtra, or 0 when the key is missing or parsing
     * fails.
     */
    public int getHideCloseButton() {
        JSONObject jsonObjectChat = null;
        int hideCloseButton = 0;
        try {
            jsonObjectChat = new JSONObject(urlExtra);
            if (jsonObjectChat.has("hideCloseButton")) {
                hideCloseButton = jsonObjectChat.getInt("hideCloseButton");
            } else {
                hideCloseButton = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return hideCloseButton;
    }

    public void setHideCloseButton(int hideCloseButton) {
        JSONObject jsonObjectChat = null;
        try {
            if (urlExtra == null || urlExtra.equals("")) {
                jsonObjectChat = new JSONObject();
            } else {
                jsonObjectChat = new JSONObject(urlExtra);
            }
            jsonObjectChat.put("hideCloseButton", hideCloseButton);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        this.urlExtra = jsonObjectChat.toString();
    }

    /**
     * Reads the key spelled RightButtonType with a capital R; an absent key or an unparsable
     * urlExtra gives an empty string.
     */
    public String getRightButtonType() {
        JSONObject jsonObjectChat = null;
        String rightButtonType = "";
        try {
            jsonObjectChat = new JSONObject(urlExtra);
            if (jsonObjectChat.has("RightButtonType")) {
                rightButtonType = jsonObjectChat.getString("RightButtonType");
            } else {
                rightButtonType = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return rightButtonType;
    }

    /**
     * Writes under the capitalised RightButtonType key, matching the getter, while leaving other
     * keys in urlExtra as they were.
     */
    public void setRightButtonType(String rightButtonType) {
        JSONObject jsonObjectChat = null;
        try {
            if (urlExtra == null || urlExtra.equals("")) {
                jsonObjectChat = new JSONObject();
            } else {
                jsonObjectChat = new JSONObject(urlExtra);
            }
            jsonObjectChat.put("RightButtonType", rightButtonType);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        this.urlExtra = jsonObjectChat.toString();
    }

    /**
     * Reads the key NavBarColor, capital N, returning an empty string when it is missing or
     * urlExtra cannot be parsed.
     */
    public String getNavBarColor() {
        JSONObject jsonObjectChat = null;
        String navBarColor = "";
        try {
            jsonObjectChat = new JSONObject(urlExtra);
            if (jsonObjectChat.has("NavBarColor")) {
                navBarColor = jsonObjectChat.getString("NavBarColor");
            } else {
                navBarColor = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return navBarColor;
    }

    /**
     * Stores the colour string under NavBarColor using the shared parse, put and write-back steps.
     */
    public void setNavBarColor(String navBarColor) {
        JSONObject jsonObjectChat = null;
        try {

            if (urlExtra == null || urlExtra.equals("")) {
                jsonObjectChat = new JSONObject();
            } else {
                jsonObjectChat = new JSONObject(urlExtra);
            }
            jsonObjectChat.put("NavBarColor", navBarColor);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        this.urlExtra = jsonObjectChat.toString();
    }

    /**
     * Returns the hideBackButton integer, or 0 when the key is missing or urlExtra cannot be
     * parsed.
     */
    public int getHideBackButton() {
        JSONObject jsonObjectChat = null;
        int hideBackButton = 0;
        try {
            jsonObjectChat = new JSONObject(urlExtra);
            if (jsonObjectChat.has("hideBackButton")) {
                hideBackButton = jsonObjectChat.getInt("hideBackButton");
            } else {
                hideBackButton = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return hideBackButton;
    }

    /**
     * Stores hideBackButton as a number through the same pattern, keeping the other display keys
     * intact.
     */
    public void setHideBackButton(int hideBackButton) {
        JSONObject jsonObjectChat = null;
        try {

            if (urlExtra == null || urlExtra.equals("")) {
                jsonObjectChat = new JSONObject();
            } else {
                jsonObjectChat = new JSONObject(urlExtra);
            }
            jsonObjectChat.put("hideBackButton", hideBackButton);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        this.urlExtra = jsonObjectChat.toString();
    }

    /**
     * A missing or empty "title" falls back to appName, as does a urlExtra that cannot be parsed.
     */
    public String getTitle() {
        JSONObject jsonObjectChat = null;
        String title = appName;
        try {
            jsonObjectChat = new JSONObject(urlExtra);
            // The && short-circuits, so getString runs only when the key exists; with {"title":""}
            // the title counts as blank, and an app named Mail gets Mail back.
            if (jsonObjectChat.has("title") && !jsonObjectChat.getString("title").equals("")) {
                title = jsonObjectChat.getString("title");
            } else {
                title = appName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return title;
    }

    /**
     * setTitle("") stores an empty title, which getTitle then reports as appName rather than as an
     * empty string.
     */
    public void setTitle(String title) {
        JSONObject jsonObjectChat = null;
        try {
            if (urlExtra == null || urlExtra.equals("")) {
                jsonObjectChat = new JSONObject();
            } else {
                jsonObjectChat = new JSONObject(urlExtra);
            }
            jsonObjectChat.put("title", title);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        this.urlExtra = jsonObjectChat.toString();
    }

    /**
     * Returns the injectJs text, with an absent key, an empty value and an unparsable urlExtra all
     * giving an empty string.
     */
    public String getInjectJs() {
        JSONObject jsonObjectChat = null;
        String injectJs = "";
        try {
            jsonObjectChat = new JSONObject(urlExtra);
            if (jsonObjectChat.has("injectJs") && !jsonObjectChat.getString("injectJs").equals("")) {
                injectJs = jsonObjectChat.getString("injectJs");
            } else {
                injectJs = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return injectJs;
    }

    /**
     * Writes injectJs through the same read-modify-write steps; passing an empty string leaves the
     * key present but makes the getter return empty.
     */
    public void setInjectJs(String injectJs) {
        JSONObject jsonObjectChat = null;
        try {
            if (urlExtra == null || urlExtra.equals("")) {
                jsonObjectChat = new JSONObject();
            } else {
                jsonObjectChat = new JSONObject(urlExtra);
            }
            jsonObjectChat.put("injectJs", injectJs);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        this.urlExtra = jsonObjectChat.toString();
    }

    /**
     * Fills the cache on demand: if permNames is null or empty, analysisPerms rebuilds both
     * permNames and permDisplayNames before the value is returned.
     */
    public String getPermNames() {
        if ((permNames == null) || (permNames.equals(""))) {
            analysisPerms();
        }
        return permNames;
    }

    /**
     * Shares analysisPerms with getPermNames, so calling either getter fills both caches at once.
     */
    public String getPermDisplayNames() {
        // "1:昵称,2:学号,3:密码"解析成permName="1,2,3"
        if ((permDisplayNames==null)||(permDisplayNames.equals(""))) {
            analysisPerms();
        }
        return permDisplayNames;
    }

    /**
     * Splits permissions on commas, then each entry on colons, collecting ids joined by commas and
     * names joined by "、"; for "1:A,2:B" it leaves permNames "1,2" and permDisplayNames "A、B".
     */
    private void analysisPerms() {

        // A null or empty permissions string yields a single space in both caches, which is not
        // empty, so the getters do not run the parse again on later calls.
        if ((permissions == null) || permissions.equals("")) {
            permNames = " ";
            permDisplayNames = " ";
        } else {

            // Both caches are reset to empty before entries are appended, so an earlier result is
            // not mixed into the new one.
            permNames = "";
            permDisplayNames = "";
            // "1:昵称,2:学号,3:密码"
            String[] permArray = permissions.split(",");
            // String.split drops trailing empty strings, so permissions of "," gives an empty
            // array, the loop does nothing and both caches stay empty, which makes the next getter
            // call parse again.
            for (String permAndName : permArray) {
                // "1:昵称"
                String[] perm = permAndName.split(":");
                // Only the first two parts are used, so "1:A:extra" contributes id 1 and name A;
                // each id gets a trailing comma and each name a trailing "、" for the trim below.
                if(perm.length>1){
                    permNames += perm[0] + ",";
                    permDisplayNames += perm[1] + "、";
                }else if(perm.length>0){
                    permNames = perm[0];
                    permDisplayNames = perm[0];
                }else{
                    permNames = " ";
                    permDisplayNames = " ";
                }
            }
            // Drops the separator left by the last two-part entry, turning "1,2," into "1,2".
            if (permNames.endsWith(",")) {
                permNames = permNames.substring(0, permNames.length() - 1);
            }
            // The same trim for names, turning "A、B、" into "A、B".
            if ( permDisplayNames.endsWith("、")) {
                permDisplayNames =  permDisplayNames.substring(0,  permDisplayNames.length() - 1);
            }
        }
    }

}
