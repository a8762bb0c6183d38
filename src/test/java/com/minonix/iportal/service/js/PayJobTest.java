/*
 * Runs the app end to end in Robolectric against the server AppRun starts once for the class. It
 * writes a bottom-bar config, launches MainActivity and taps the 应用 tab, then opens the 报修 web app
 * and calls its JavaScript bridge directly for two pay actions. Each pay call starts a pay
 * activity. The page's reply is read back from the last javascript: URL the WebView loaded, so
 * answer must poll after every exec. Both pay calls share one WebView and run in the order shown.
 */
package com.minonix.iportal.service.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppRun;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.app.HomeAppsChoiceTest;
import com.minonix.iportal.util.InitUtil;
import com.minonix.mobile.init.upgrader.Upgrader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A web app with the pay permission, opened from the app centre tab, pays through the bridge: with
 * Alipay and WeChat out of reach (their stand-ins), the page's callback gets the unpaid answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PayJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppRun.startServer();
    }

    @Test
    public void pagePaysAndGetsTheUnpaidAnswer() throws Exception {
        // Upgrader.init builds and seeds the database before any screen reads it; launching
        // MainActivity first would find no tables.
        Upgrader.init(RuntimeEnvironment.getApplication());
        AppRun.onWifi();
        // As the start does: a bottom bar with the app centre tab.
        new InitUtil(Robolectric.buildActivity(SudyActivity.class).get()).analyzeBottomBar(RuntimeEnvironment.getApplication(),
                new org.json.JSONObject("{bottomMenu:{config:[{name:'首页',icon:'/i/1.png',type:'index',sort:'1',link:''},"
                        + "{name:'应用',icon:'/i/2.png',type:'app',sort:'2',link:''}]}}"));
        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        AppRun.loop(300);
        assertTrue(HomeAppsChoiceTest.clickItem(main.getWindow().getDecorView(), "应用"));
        View apps = main.findViewById(R.id.suda_app_rv);
        // The app list fills asynchronously from the server, so this polls up to 100 times at 50
        // ms, about 5 seconds of looper time, until the label appears; if it never does, clickItem
        // below fails the test.
        for (int i = 0; i < 100 && !AppRun.texts(apps).contains("报修"); i++) {
            AppRun.loop(50);
        }
        // The web app 报修 (its pay permission from the store) opens on its address.
        assertTrue(HomeAppsChoiceTest.clickItem(apps, "报修"));
        Activity web = AppRun.next();
        assertEquals(WebAppActivity.class, web.getClass());
        AppRun.loop(300);
        WebView webView = (WebView) web.findViewById(R.id.app_html_webview);
        // The bridge is registered under the name _suAndroidCall; the shadow hands back the object
        // the page would call, so exec runs on the test thread.
        JsInterface bridge = (JsInterface) shadowOf(webView).getJavascriptInterface("_suAndroidCall");

        // payReq is itself a JSON string inside params, hence the double escaping; exec returns an
        // empty string and the real result arrives later through the onPay callback.
        assertEquals("", bridge.exec("{\"service\":\"PayService\",\"action\":\"aliPay\",\"params\":{\"payReq\":\"{\\\"orderInfo\\\":\\\"order-1\\\"}\"},\"callback\":\"onPay\"}"));
        Activity pay = AppRun.waitForNext(2000);
        assertEquals(ZFBPayApi.class, pay.getClass());
        // The page gets code 0 with resultStatus "4000", and the pay activity must have finished
        // itself by the time the answer is read.
        JSONObject answer = answer(webView, "onPay");
        assertEquals(0, answer.getIntValue("code"));
        assertEquals("4000", answer.getJSONObject("data").getString("resultStatus"));
        assertTrue(pay.isFinishing());

        // The return value of exec is not checked here; only the callback's answer counts.
        bridge.exec("{\"service\":\"PayService\",\"action\":\"wxPay\",\"params\":{\"payReq\":\"{\\\"appId\\\":\\\"wx1\\\",\\\"partnerId\\\":\\\"p\\\"}\"},\"callback\":\"onWxPay\"}");
        pay = AppRun.waitForNext(2000);
        assertEquals(WXPayApi.class, pay.getClass());
        answer = answer(webView, "onWxPay");
        assertEquals(0, answer.getIntValue("code"));
        assertEquals("微信应用未安装", answer.getString("msg"));
        assertTrue(pay.isFinishing());
    }

    /**
     * Polls for a last URL beginning with javascript:<callback>( and parses what lies between that
     * prefix and the last two characters, so it expects the URL to end in ");". For example,
     * javascript:onPay({"code":0}); yields {"code":0}. After 100 rounds of 50 ms it fails, putting
     * the last URL in the message.
     */
    private static JSONObject answer(WebView webView, String callback) throws Exception {
        String prefix = "javascript:" + callback + "(";
        for (int i = 0; i < 100; i++) {
            String last = shadowOf(webView).getLastLoadedUrl();
            if (last != null && last.startsWith(prefix)) {
                return JSON.parseObject(last.substring(prefix.length(), last.length() - 2));
            }
            AppRun.loop(50);
        }
        throw new AssertionError("no answer for " + callback + ": " + shadowOf(webView).getLastLoadedUrl());
    }
}
