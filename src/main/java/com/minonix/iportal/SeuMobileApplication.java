/*
 * Sets up the app's process-wide services when the process starts: crash handling, sharing, the
 * default pull-to-refresh header, the skin engine, the image loader, the speech synthesizer and
 * MiPush registration. For the default process, whose name has no ':' suffix, init additionally
 * starts push commands, XMPP, the local HTTP service, cookie and login cleanup and URL setup. A
 * lifecycle callback counts started activities in the static mFinalCount, starting XMPP when the
 * first one starts and disconnecting it when the last one stops while a user is logged in.
 * loadUserConfig separately builds the per-role profile-editing rules and persists them as one
 * string.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import cn.jiguang.share.android.api.JShareInterface;
import cn.jpush.android.api.JPushInterface;

import com.baidu.tts.auth.AuthInfo;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.minonix.iportal.bdvoice.DigitalDialogInput;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.httpserver.HttpService;
import com.minonix.iportal.service.httpserver.SimpleServer;
import com.minonix.iportal.service.pushcmd.RegisterPushCmd;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.BadgeUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.CrashHandler;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.XRefresHeaderhView;
import com.xiaomi.mipush.sdk.MiPushClient;

import skin.support.SkinCompatManager;
import skin.support.design.app.SkinMaterialViewInflater;

@SuppressWarnings("deprecation")
public class SeuMobileApplication extends MultiDexApplication {
    /**
     * Public static, so these flags live for the whole process and are shared by every user of the
     * class; all start false.
     */
    public static boolean genAppEdit=false;
    public static boolean indexAppEdit=false;
    public static boolean newsColumnEdit=false;
    public static boolean AppEdit=false;
    public static boolean cleanMircroApp=false;
    /**
     * Held on the Application so one instance outlives any single activity; only the getter and
     * setter below touch it here.
     */
    private DigitalDialogInput digitalDialogInput;

    //语音合成模式
    protected TtsMode ttsMode = TtsMode.ONLINE;
    /**
     * Read inside the header creator each time a header is built, so a new value affects only
     * refresh layouts created after the change.
     */
    public static float smartRefreshHeaderMaxDragRate = 1.6f;
    public DigitalDialogInput getDigitalDialogInput() {
        return digitalDialogInput;
    }

    public void setDigitalDialogInput(DigitalDialogInput digitalDialogInput) {
        this.digitalDialogInput = digitalDialogInput;
    }

    public void onCreate() {
        super.onCreate();
        // Stored first, ahead of every later SeuMobileUtil call in this method.
        SeuMobileUtil.setContext(this.getApplicationContext());
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        JShareInterface.setDebugMode(true);
        JShareInterface.init(this);// 初始化
        // The creator runs once per refresh layout, so every layout gets its own header with the
        // same max drag rate and a drag rate of 1.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @NonNull
            @Override
            public RefreshHeader createRefreshHeader(@NonNull Context context, @NonNull RefreshLayout layout) {
                layout.setHeaderMaxDragRate(smartRefreshHeaderMaxDragRate);
                layout.setDragRate(1f);
                return new XRefresHeaderhView(context);
            }
        });

        String processName = SeuMobileUtil.getProcessName();
        //只在主进程中初始化
         if (processName != null) {
             // Android names a service declared with its own process as "package:name", so a name
             // without ':' marks the default process. A null name skips init entirely.
             boolean defaultProcess = processName.indexOf(":") == - 1;
             if (defaultProcess) {
                 init(this);
             }
         }
        PreferenceUtil.setMainProccess(true);
        //启动主题皮肤
        SkinCompatManager.withoutActivity(this)                         // 基础控件换肤初始化
                .addInflater(new SkinMaterialViewInflater())            // material design 控件换肤初始化
                .setSkinStatusBarColorEnable(true)                     // 开启状态栏换肤
                .setSkinWindowBackgroundEnable(true)                   // 开启windowBackground换肤
                .loadSkin();
        // Three loader threads, an LRU memory cache capped at SettingManager.MEMORY_CACHE_SIZE,
        // and disk cache files named by the MD5 of the image URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration
                .Builder(this)
                .threadPoolSize(3)
                .memoryCache(new LRULimitedMemoryCache(SettingManager.MEMORY_CACHE_SIZE))
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();
        ImageLoader.getInstance().init(config);

        initialTts(); // 初始化TTS引擎

        // The MiPush app id and key come from manifest meta-data. If either key is missing,
        // calling toString on null throws; the catch only prints it, so registration and the alias
        // are both skipped without stopping startup.
        if(SeuMobileUtil.shouldInit()) {
            ApplicationInfo ai = null;
            try {
                ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (ai != null) {
                    MiPushClient.registerPush(this, ai.metaData.get("MIPUSH_APPID").toString(), ai.metaData.get("MIPUSH_APPKEY").toString());
                    // The alias is the MD5 form of the user's serial number, the same alias
                    // startJPush gives JPush, so both push channels address one user.
                    MiPushClient.setAlias(this, SeuMobileUtil.getUserSerialNoMd5(SeuMobileApplication.this), null);//设置别名
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //前后台切换时启停XMPP连接
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(final Activity activity) {
                mFinalCount--;

                Log.i("onActivityStopped",mFinalCount+"");
                // 程序中已经没有Activity了
                if (mFinalCount == 0 &&SeuMobileUtil.getCurrentUser()!=null ) {
                    XMPPManager.getInstance().disconnect();
                    if (Urls.AppBadge == 1) {
                        long unReadNum = ChatOperationUtil.localQueryConvCount(getApplicationContext());
                        BadgeUtil.setBadge(activity, (int) unReadNum, "");
                    }
                }
            }

            @Override
            public void onActivityStarted(Activity arg0) {
                mFinalCount++;
                // 程序运行时至少有一个Activity
                if (mFinalCount == 1) {
                    XMPPManager.getInstance().start();
                    //在这里执行xmpp的重启
                }
            }

            @Override
            public void onActivityResumed(Activity arg0) {

            }

            @Override
            public void onActivityPaused(Activity arg0) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity arg0, Bundle arg1) {
            }

            @Override
            public void onActivityDestroyed(Activity arg0) {

            }

            @Override
            public void onActivityCreated(Activity arg0, Bundle arg1) {
            }
        });
    }

    public static boolean smallVersionHoneycomb() {
        // True on API level 11 itself as well as below it.
        return Build.VERSION.SDK_INT <= 11;
    }

    /**
     * Static and starting at 0; changed only by the lifecycle callbacks above.
     */
    public static int mFinalCount;

    /**
     * Runs from onCreate only in the default process. Calls go in order: preferences, push
     * commands, XMPP setup, the HTTP service, cookie cleanup, login reset, push registration and
     * finally URL initialisation.
     */
    public static void init(Context context){
        PreferenceUtil.setMainProccess(true);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .memoryCache(new LRULimitedMemoryCache(SettingManager.MEMORY_CACHE_SIZE))
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();
        ImageLoader.getInstance().init(config);
        RegisterPushCmd.init();
        XMPPManager.getInstance().init(context);

        // From Android O on, a background app may not start a plain service, so
        // startForegroundService is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, HttpService.class));
        } else {
            context.startService(new Intent(context, HttpService.class));
        }

        // Expired cookies are dropped, then session cookies, and the stored auth is cleared, so
        // each new process starts without a login session.
        SeuMobileUtil.getCookieManager().removeExpiredCookie();
        SeuMobileUtil.getCookieManager().removeSessionCookie();
        LoginService.getInstance().clearAuth();
        SeuMobileUtil.toRegisterPush(context);
        /* 初始化所有的URL信息 */
        Urls.init();
    }

    @Override
    public void onTerminate() {
        // Undoes the startup work: cookies are cleared, XMPP is disconnected, the embedded server
        // is stopped and the synthesizer set up in initialTts is released.
        super.onTerminate();
        SeuMobileUtil.getCookieManager().removeExpiredCookie();
        SeuMobileUtil.getCookieManager().removeSessionCookie();
        XMPPManager.getInstance().disconnect();
        SimpleServer.stopServer();

        mSpeechSynthesizer.release();
    }

    /*启动极光推送*/
    public static void startJPush(Context context) {
        // Debug logging is on, then init, then the alias. The alias is the same MD5 user serial
        // that MiPush uses.
        JPushInterface.setDebugMode(true);
        JPushInterface.init(context);
        JPushInterface.setAlias(context, SeuMobileUtil.getUserSerialNoMd5(context), null); //设置别名
    }

    /** 声音播放的相关配置 */
    public static SpeechSynthesizer mSpeechSynthesizer;
    /**
     * The shared synthesizer is stored in the static field. App id, API key and secret key are
     * read from manifest meta-data; if any is missing, the exception is printed and setup goes on
     * without credentials.
     */
    private void initialTts() {
        this.mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        this.mSpeechSynthesizer.setContext(this);
        ApplicationInfo ai = null;
        try {
            ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null) {
                String appId = ai.metaData.get("com.baidu.speech.APP_ID").toString();
                String appKey = ai.metaData.get("com.baidu.speech.API_KEY").toString();
                String secretKey = ai.metaData.get("com.baidu.speech.SECRET_KEY").toString();
                this.mSpeechSynthesizer.setAppId(appId);
                this.mSpeechSynthesizer.setApiKey(appKey, secretKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Speaker and mix-mode parameters are set before authorisation and engine start.
        this.mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "4");
        this.mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);
        // The auth result is only logged. initTts runs either way, in the mode held by ttsMode,
        // which is ONLINE by default.
        AuthInfo authInfo = this.mSpeechSynthesizer.auth(TtsMode.MIX);
        if (authInfo.isSuccess()) {
            Log.e("zjj", ">>>auth success.");
        } else {
            String errorMsg = authInfo.getTtsError().getDetailMessage();
            Log.e("zjj", ">>>auth failed errorMsg: " + errorMsg);
        }
        this.mSpeechSynthesizer.initTts(ttsMode);
    }

    /**
     * 生成用户信息各字段的编辑配置并持久化保存
     * @param context
     */
    public static void loadUserConfig(Context context) {
        // Tips are filled in only when IndexCardType is 0. For any other value every tip stays
        // empty.
        String teacherTip="",studentTip="";
        if(Urls.IndexCardType==0){
            teacherTip="请进入my.school.example->个人详细信息维护->工号->非常用信息页面中修改。联系方式默认设为了部门内公开，希望您修改为正确值并设置为全部公开（对校内教职工），有利于校内工作联系，学校也可通过短信、微信、邮件、掌上校园APP等通道向您发待办提醒消息及各部门通知。";
            studentTip="请进入my.school.example->基本信息维护中修改。";
        }
        // For example, IndexCardType 1 with NanWaiTeacher 0 leaves canEdit at "1". If
        // IndexCardType is 0 or NanWaiTeacher is 1, canEdit becomes "0".
        String canEdit="1";
        if(Urls.IndexCardType==0){
            canEdit="0";
        }
        if(Urls.NanWaiTeacher==1){
            canEdit="0";
        }
        // Opens the outer '{'. When NanWaiTeacher is 1, ContactTel stays editable even though
        // canEdit is then "0". Keys and values are single-quoted, and tips are spliced in
        // unescaped.
        String mTeacher = "{'teacher': [" +
                "{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
                "{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
                "{'propertyName': 'Gender','canEdit': '0','tip':'"+teacherTip+"','canUpdateShare': '1'}," +
                "{'propertyName': 'mobilePhone','canEdit': '"+canEdit+"','tip':'"+teacherTip+"','canUpdateShare': '1'}," +
                (Urls.NanWaiTeacher==1?"{'propertyName': 'ContactTel','canEdit': '1','tip':'"+teacherTip+"','canUpdateShare': '1'},":"{'propertyName': 'ContactTel','canEdit': '"+canEdit+"','tip':'"+teacherTip+"','canUpdateShare': '1'},") +
                "{'propertyName': 'Field4','canEdit': '1','tip':'','canUpdateShare': '1'}," +
                "{'propertyName':\t'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'}," +
                "{'propertyName':\t'Email','canEdit': '"+canEdit+"','tip':'"+teacherTip+"','canUpdateShare': '1'}]," ;
        // IndexCardType 0 keeps only dormitory, 1 keeps only dormitoryTel, and any other value
        // keeps both. Student Email is never editable.
        String mStudent="'student': [" +
                "{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
                "{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
                "{'propertyName': 'Gender','canEdit': '0','tip':'"+studentTip+"','canUpdateShare': '1'}," +
                "{'propertyName': 'mobilePhone','canEdit': '"+canEdit+"','tip':'"+studentTip+"','canUpdateShare': '1'}," +
                (Urls.IndexCardType==0? "" : "{'propertyName': 'dormitoryTel','canEdit': '1','tip':'','canUpdateShare': '1'}," )+
                (Urls.IndexCardType==1? "" : "{'propertyName': 'dormitory','canEdit': '0','tip':'"+studentTip+"','canUpdateShare': '1'}," )+
                "{'propertyName': 'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'}," +
                "{'propertyName':\t'Email','canEdit': '0','tip':'"+"邮箱值不给修改"+"','canUpdateShare': '1'}], " ;
        // Same shape as the student list, except that Email follows canEdit.
        String mGraduate="'graduate': [" +
                "{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
                "{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
                "{'propertyName': 'Gender','canEdit': '0','tip':'"+studentTip+"','canUpdateShare': '1'}," +
                "{'propertyName': 'mobilePhone','canEdit': '"+canEdit+"','tip':'"+studentTip+"','canUpdateShare': '1'}," +
                (Urls.IndexCardType==0? "" : "{'propertyName': 'dormitoryTel','canEdit': '1','tip':'','canUpdateShare': '1'}," )+
                (Urls.IndexCardType==1? "" : "{'propertyName': 'dormitory','canEdit': '0','tip':'"+studentTip+"','canUpdateShare': '1'}," )+
                "{'propertyName': 'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'}," +
                "{'propertyName':\t'Email','canEdit': '"+canEdit+"','tip':'"+studentTip+"','canUpdateShare': '1'}], " ;
        // Parents have no Gender or selfIntro, and canUpdateShare is '0' on every field.
        String mParents="'parents': [" +
                "{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
                "{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
                "{'propertyName': 'mobilePhone','canEdit': '"+canEdit+"','tip':'"+studentTip+"','canUpdateShare': '0'}," +
                "{'propertyName': 'ContactTel','canEdit': '"+canEdit+"','tip':'"+teacherTip+"','canUpdateShare': '0'}," +
                "{'propertyName': 'Email','canEdit': '"+canEdit+"','tip':'"+studentTip+"','canUpdateShare': '0'}], " ;
        String mOther="'other': [" +
                "{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
                "{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
                "{'propertyName': 'Gender','canEdit': '0','tip':'"+studentTip+"','canUpdateShare': '1'}," +
                "{'propertyName': 'mobilePhone','canEdit': '"+canEdit+"','tip':'"+studentTip+"','canUpdateShare': '1'}," +
                "{'propertyName':\t'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'}," +
                "{'propertyName':\t'Email','canEdit': '"+canEdit+"','tip':'"+studentTip+"','canUpdateShare': '1'}]" ;
        // The first four parts end with "]," and the last with "]", so appending "}" closes one
        // object keyed teacher, student, graduate, parents and other. It is stored under
        // "systemConfig".
        String temp=mTeacher+mStudent+mGraduate+mParents+mOther+"}";
        PreferenceUtil.getInstance(context).savePersistSys("systemConfig", temp);
    }
}
