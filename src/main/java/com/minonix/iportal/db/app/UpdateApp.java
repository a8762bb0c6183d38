/*
 * Holds one app record that ORMLite maps to the t_m_updateapp table, with one column per persisted
 * field and a plain getter and setter for each. Display options are not separate columns: they
 * live as keys in one JSON object stored as text in urlExtra. Each option getter parses urlExtra
 * afresh and returns a default when the key is missing or parsing fails. Each option setter parses
 * urlExtra, or starts an empty object when it is null or empty, puts one key and writes the whole
 * object back as a string. Successive setters therefore add keys to the same stored text.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.Serializable;

import org.json.JSONObject;

@DatabaseTable(tableName = "t_m_updateapp")
public class UpdateApp implements Serializable {
    /**
     * Kept fixed so that serialized records still match this class after compatible changes;
     * change it only when old serialized records must be rejected.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Values that the type field is meant to hold; the field starts at 1, which equals
     * AppType_PreApk, until a setter or a database load overwrites it.
     */
    public static int AppType_LocalHtml = 2;
    public static int AppType_NativeApk = 3;
    public static int AppType_PreApk = 1;
    public static int AppType_URL = 4;

    /**
     * id = true makes this the primary key without a generated value, so the id must be set before
     * the record is stored.
     */
    @DatabaseField(id = true)
    private long id;
    @DatabaseField
    private long oldAppId;
    @DatabaseField
    private long orginAppId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String iconUrl;
    @DatabaseField
    private int type = 1;
    @DatabaseField
    private String mainUrl;
    @DatabaseField
    private String externalUrl;
    @DatabaseField
    private String installUrl;
    @DatabaseField
    private String pushShowUrl;
    @DatabaseField
    private int state;
    @DatabaseField
    private long publishTime;
    @DatabaseField
    private String version;
    @DatabaseField
    private int rankAmount;
    @DatabaseField
    private int rankCount;
    @DatabaseField
    private int installCount;
    @DatabaseField
    private String description;
    @DatabaseField
    private String keywords;
    @DatabaseField
    private long appCategoryId;
    @DatabaseField
    private int clickCount;
    @DatabaseField
    private String screenshots;
    @DatabaseField
    private String downloadUrl;
    @DatabaseField
    private String newFunction;
    @DatabaseField
    private String author;
    @DatabaseField
    private String developer;
    @DatabaseField
    private String compatibility;
    @DatabaseField
    private String appSize;
    @DatabaseField
    private String installMode;
    /**
     * Stored in a column of its own, unlike hideStatusBar, hideCloseButton and hideBackButton,
     * which are kept as keys inside urlExtra.
     */
    @DatabaseField
    private int hideActionbar;
    /**
     * JSON object text with display options, saved as this one string so a new option needs no new
     * column; besides its own getter and setter, the option accessors below read and rewrite it.
     */
    @DatabaseField
    private String urlExtra;
    @DatabaseField
    private int authType;
    @DatabaseField
    private String packageName;
    @DatabaseField
    private String permissions;
    @DatabaseField
    private String certSHA1;
    @DatabaseField
    private String transactionCountUrl;//交易量接口
    @DatabaseField
    private String categoryIds;
    @DatabaseField
    private int fixed;
    @DatabaseField
    private int canEnter;

    private boolean showNewFunction = false;




    public int getCanEnter() {
        return canEnter;
    }

    public void setCanEnter(int canEnter) {
        this.canEnter = canEnter;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
    public long getOldAppId() {
        return oldAppId;
    }

    public void setOldAppId(long oldAppId) {
        this.oldAppId = oldAppId;
    }

    public long getOrginAppId() {
        return orginAppId;
    }

    public void setOrginAppId(long orginAppId) {
        this.orginAppId = orginAppId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    /**
     * Any int is accepted; nothing here limits the value to the four AppType constants.
     */
    public void setType(int type) {
        this.type = type;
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

    public String getInstallUrl() {
        return installUrl;
    }

    public void setInstallUrl(String installUrl) {
        this.installUrl = installUrl;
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


    public String getNewFunction() {
        return newFunction;
    }

    public void setNewFunction(String newFunction) {
        this.newFunction = newFunction;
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

    public String getCompatibility() {
        return compatibility;
    }

    public void setCompatibility(String compatibility) {
        this.compatibility = compatibility;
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

    public String getInstallMode() {
        return installMode;
    }

    public void setInstallMode(String installMode) {
        this.installMode = installMode;
    }
    public int getHideActionbar() {
        return hideActionbar;
    }

    public void setHideActionbar(int hideActionbar) {
        this.hideActionbar = hideActionbar;
    }
    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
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

    public String getPermissions() {
        return permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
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

    public int getFixed() {
        return fixed;
    }

    public void setFixed(int fixed) {
        this.fixed = fixed;
    }

    /**
     * Values getOrientation is expected to return; the getter does not check the stored text, so
     * any other string under the orientation key comes back unchanged.
     */
    public final static String Screen_Orientation_Portrait = "portrait";
    public final static String Screen_Orientation_Landscape = "landscape";
    public final static String Screen_Orientation_Sensor = "sensor";


    /**
     * 获取UrlExtra中的orientation参数
     * @return String
     */
    public String getOrientation(){
        // Used when urlExtra has no orientation key or cannot be parsed, so a record whose
        // urlExtra is null reports portrait.
        String orientation = Screen_Orientation_Portrait;
        try {
            // Parsing runs on every call and nothing is cached, so a change made through
            // setUrlExtra or an option setter shows up at once.
            JSONObject jUrlExtra = new JSONObject(urlExtra);
            if(jUrlExtra.has("orientation")){
                orientation = jUrlExtra.getString("orientation");
            }
        } catch (Exception e) {
            // The failure is printed to standard error and logged through SeuLogUtil, then
            // swallowed, so the caller gets the default value instead of an exception.
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return orientation;
    }

    /**
     * 设置UrlExtra中的orientaion参数
     * @param orientation
     */
    public void setOrientation(String orientation){
        // Stays null when the existing urlExtra text fails to parse, and the check at the end then
        // leaves urlExtra as it was.
        JSONObject jUrlExtra = null;
        try {
            // Null and empty text both start from an empty object because parsing either would
            // throw; with urlExtra null, setOrientation("landscape") leaves
            // {"orientation":"landscape"}.
            if (urlExtra == null || urlExtra.equals("") ) {
                jUrlExtra = new JSONObject();
            } else {
                // Parsing the current text first keeps every other key, so setting orientation
                // does not drop a title or hideStatusBar already stored.
                jUrlExtra = new JSONObject(urlExtra);
            }
            // put replaces any earlier orientation value; with a null argument the JSON library
            // removes the key instead of storing a value.
            jUrlExtra.put("orientation", orientation);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        // The object is written back as newly serialized text, so key order and spacing in
        // urlExtra can change even when only one value is set; when the old text was unparseable,
        // it stays and the new value is not stored.
        if (jUrlExtra != null) {
            urlExtra = jUrlExtra.toString();
        }
    }
    /**
     * 获取UrlExtra中的hideStatusBar参数
     * @return int
     */
    public int getHideStatusBar(){
        // 0 is returned when the key is missing, when urlExtra cannot be parsed or when the stored
        // value cannot be read as an int.
        int hideStatusBar = 0;
        try {
            JSONObject jUrlExtra = new JSONObject(urlExtra);
            if(jUrlExtra.has("hideStatusBar")){
                hideStatusBar = jUrlExtra.getInt("hideStatusBar");
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return hideStatusBar;
    }

    /**
     * 设置UrlExtra中的hideStatusBar参数
     * @param hideStatusBar int
     */
    public void setHideStatusBar(int hideStatusBar){
        // Same read, put and write-back steps as setOrientation, storing a JSON number; after
        // setOrientation("landscape") then setHideStatusBar(1), urlExtra holds both keys.
        JSONObject jUrlExtra = null;
        try {
            if (urlExtra == null || urlExtra.equals("") ) {
                jUrlExtra = new JSONObject();
            } else {
                jUrlExtra = new JSONObject(urlExtra);
            }
            jUrlExtra.put("hideStatusBar", hideStatusBar);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        if (jUrlExtra != null) {
            urlExtra = jUrlExtra.toString();
        }
    }


    /**
     * 获取UrlExtra中的hideCloseButton参数
     * @return int
     */
    public int getHideCloseButton(){
        // Same 0 default and fallbacks as getHideStatusBar, applied to the hideCloseButton key.
        int hideCloseButton = 0;
        try {
            JSONObject jUrlExtra = new JSONObject(urlExtra);
            if(jUrlExtra.has("hideCloseButton")){
                hideCloseButton = jUrlExtra.getInt("hideCloseButton");
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return hideCloseButton;
    }
    /**
     * 设置UrlExtra中的hideCloseButton参数
     * @param hideCloseButton int
     */
    public void setHideCloseButton(int hideCloseButton){
        // Adds or replaces hideCloseButton while keeping the other keys, in the same steps as
        // setHideStatusBar.
        JSONObject jUrlExtra = null;
        try {
            if (urlExtra == null || urlExtra.equals("") ) {
                jUrlExtra = new JSONObject();
            } else {
                jUrlExtra = new JSONObject(urlExtra);
            }
            jUrlExtra.put("hideCloseButton", hideCloseButton);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        if (jUrlExtra != null) {
            urlExtra = jUrlExtra.toString();
        }
    }

    /**
     * 获取UrlExtra中的RightButtonType参数
     * @return String
     */
    public String getRightButtonType(){
        // An empty string, not null, is returned when the key is absent or urlExtra fails to
        // parse.
        String rightButtonType = "";
        try {
            JSONObject jUrlExtra = new JSONObject(urlExtra);
            // This key starts with a capital R, unlike the other option keys, and JSON lookups are
            // case-sensitive, so the data must use exactly RightButtonType.
            if(jUrlExtra.has("RightButtonType")){
                rightButtonType = jUrlExtra.getString("RightButtonType");
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return rightButtonType;
    }

    /**
     * 设置UrlExtra中的RightButtonType参数
     * @param rightButtonType String
     */
    public void setRightButtonType(String rightButtonType){
        JSONObject jUrlExtra = null;
        try {
            if (urlExtra == null || urlExtra.equals(""))
                jUrlExtra = new JSONObject();
            else
                jUrlExtra = new JSONObject(urlExtra);
            // Written under the same capitalised key that getRightButtonType reads, so the two
            // stay in step only while both use this spelling.
            jUrlExtra.put("RightButtonType", rightButtonType);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        if (jUrlExtra != null) {
            urlExtra = jUrlExtra.toString();
        }
    }

    /**
     * 获取UrlExtra中的navBarColor参数
     * @return String
     */
    public String getNavBarColor(){
        // Returns the stored text as it is, with no check of its color format; an empty string
        // means the option is not set.
        String navBarColor = "";
        try {
            JSONObject jUrlExtra = new JSONObject(urlExtra);
            if(jUrlExtra.has("navBarColor")){
                navBarColor = jUrlExtra.getString("navBarColor");
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return navBarColor;
    }

    /**
     * 设置UrlExtra中的navBarColor参数
     * @param navBarColor String
     */
    public void setNavBarColor(String navBarColor){
        // Any text is accepted and saved; the value is not checked as a color here.
        JSONObject jUrlExtra = null;
        try {
            if (urlExtra == null || urlExtra.equals(""))
                jUrlExtra = new JSONObject();
            else
                jUrlExtra = new JSONObject(urlExtra);
            jUrlExtra.put("navBarColor", navBarColor);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        if (jUrlExtra != null) {
            urlExtra = jUrlExtra.toString();
        }
    }

    /**
     * 获取UrlExtra中的hideBackButton参数
     * @return int
     */
    public int getHideBackButton(){
        // Stays 0 unless urlExtra parses and its hideBackButton value can be read as an int.
        int hideBackButton = 0;
        try {
            JSONObject jUrlExtra = new JSONObject(urlExtra);
            if(jUrlExtra.has("hideBackButton")){
                hideBackButton = jUrlExtra.getInt("hideBackButton");
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return hideBackButton;
    }

    /**
     * 设置UrlExtra中的hideBackButton参数
     * @param hideBackButton int
     */
    public void setHideBackButton(int hideBackButton){
        // Stores a JSON number, so getHideBackButton reads it back with getInt.
        JSONObject jUrlExtra = null;
        try {
            if (urlExtra == null || urlExtra.equals("") ) {
                jUrlExtra = new JSONObject();
            } else {
                jUrlExtra = new JSONObject(urlExtra);
            }
            jUrlExtra.put("hideBackButton", hideBackButton);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        if (jUrlExtra != null) {
            urlExtra = jUrlExtra.toString();
        }
    }

    /**
     * 获取UrlExtra中的title参数
     * @return String
     */
    public String getTitle(){
        String title = name;
        try {
            JSONObject jUrlExtra = new JSONObject(urlExtra);
            // The name is used when the key is missing or holds an empty string, and when
            // urlExtra is null, empty or cannot be parsed.
            if(jUrlExtra.has("title") && !jUrlExtra.getString("title").equals("")){
                // The value is read a second time after the emptiness test; with name "Portal",
                // {"title":"News"} yields "News" while {"title":""} yields "Portal".
                title = jUrlExtra.getString("title");
            }else{
                title = name;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return title;
    }

    /**
     * 设置UrlExtra中的title参数
     * @param title String
     */
    public void setTitle(String title){
        JSONObject jUrlExtra = null;
        try {
            if (urlExtra == null || urlExtra.equals("") ) {
                jUrlExtra = new JSONObject();
            } else {
                jUrlExtra = new JSONObject(urlExtra);
            }
            // An empty title may be stored, and getTitle then falls back to name, so setTitle("")
            // makes the title read as the app name again.
            jUrlExtra.put("title", title);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        if (jUrlExtra != null) {
            urlExtra = jUrlExtra.toString();
        }
    }


    /**
     * 获取UrlExtra中的injectJs参数
     * @return String
     */
    public String getInjectJs(){
        // An empty string means no script; it is also what a failed parse returns.
        String injectJs = "";
        try {
            JSONObject jUrlExtra = new JSONObject(urlExtra);
            // A missing key and an empty stored value give the same empty result, so callers
            // cannot tell the two apart.
            if(jUrlExtra.has("injectJs") && !jUrlExtra.getString("injectJs").equals("")){
                injectJs = jUrlExtra.getString("injectJs");
            }else{
                injectJs = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return injectJs;
    }

    /**
     * 设置UrlExtra中的injectJs参数
     * @param injectJs String
     */
    public void setInjectJs(String injectJs){
        JSONObject jUrlExtra = null;
        try {
            if (urlExtra == null || urlExtra.equals("") ) {
                jUrlExtra = new JSONObject();
            } else {
                jUrlExtra = new JSONObject(urlExtra);
            }
            // The script is kept as a JSON string value, so quotes and line breaks in it are
            // escaped inside urlExtra and restored when getInjectJs reads it.
            jUrlExtra.put("injectJs", injectJs);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        if (jUrlExtra != null) {
            urlExtra = jUrlExtra.toString();
        }
    }


}
