/*
 * Three checks of shared plumbing, none of which needs the server: the Otto bus from BusProvider,
 * the JSON form of JsCall.Result, and JsCompress's one-line output. Screen records the thread of
 * each delivery, so the bus test can count deliveries and see where they ran. The bus is one
 * shared instance, and the test unregisters its screen before it ends.
 */
package com.minonix.iportal.event;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.service.js.JsCall;
import com.minonix.iportal.service.js.JsCompress;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules the web-app and chat screens rest on: a screen registered in onCreate and again in
 * onResume gets each event once and is gone after one unregister; events posted off the main
 * thread reach handlers on it. The JS bridge answers pages with {"code","msg","data"} and puts
 * scripts on one line without changing them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BusAndJsBridgeRulesTest {

    public static class Screen {
        /**
         * One entry per delivered event, in delivery order, holding the thread it ran on.
         */
        final List<Thread> deliveries = new ArrayList<Thread>();

        @Subscribe
        public void onTitle(HtmlTitleEvent event) {
            deliveries.add(Thread.currentThread());
        }
    }

    @Test
    public void twiceRegisteredScreenGetsEachEventOnceOnTheMainThread() throws Exception {
        Bus bus = BusProvider.getInstance();
        Screen screen = new Screen();
        bus.register(screen);
        // The second register must not add a second handler, or the post below would be counted
        // twice.
        bus.register(screen);
        bus.post(new HtmlTitleEvent("a"));
        assertEquals(1, screen.deliveries.size());

        Thread poster = new Thread(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(new HtmlTitleEvent("b"));
            }
        });
        poster.start();
        // join makes sure the post has been made before the main looper is idled; the delivery is
        // then expected on the main thread.
        poster.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, screen.deliveries.size());
        assertSame(Looper.getMainLooper().getThread(), screen.deliveries.get(1));

        bus.unregister(screen);
        // A single unregister removes the screen even though it was registered twice, so the count
        // stays at 2.
        bus.post(new HtmlTitleEvent("c"));
        assertEquals(2, screen.deliveries.size());
    }

    @Test
    public void resultIsTheJsonObjectThePageReceives() {
        JSONObject data = new JSONObject();
        data.put("color", "#fff");
        JSONObject ok = JSON.parseObject(new JsCall.Result(1, "成功", data).toString());
        assertEquals(1, ok.getIntValue("code"));
        assertEquals("成功", ok.getString("msg"));
        assertEquals("#fff", ok.getJSONObject("data").getString("color"));

        JSONObject failed = JSON.parseObject(new JsCall.Result(0, "失败", null).toString());
        assertEquals(0, failed.getIntValue("code"));
        // A null data is left out of the JSON entirely rather than written as null.
        assertFalse(failed.containsKey("data"));
    }

    @Test
    public void compressedScriptIsOneLineWithCommentsGoneAndLiteralsKept() {
        String js = "var a = 1 // one\n"
                + "/* block\n comment */ var s = 'x // y', t = \"/* z */\";\n"
                + "  var r = /\\/\\*[/]/g;\n"
                + "return a\n+ +b;";
        String out = new JsCompress().compress(js);
        assertFalse(out.contains("\n"));
        // Newlines become U+2028, comments and their line breaks are dropped, and spaces around =
        // and after commas are removed. Text inside string and regex literals is kept, and "+ +b"
        // keeps its space so it stays two plus signs rather than ++.
        assertEquals("var a=1\u2028var s='x // y',t=\"/* z */\";\u2028var r=/\\/\\*[/]/g;\u2028return a\u2028+ +b;", out);
        assertTrue(out.length() < js.length());
    }
}
