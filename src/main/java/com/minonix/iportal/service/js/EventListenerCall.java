/*
 * Lets page scripts subscribe to push or XMPP broadcasts. The instance that handles call builds
 * one child receiver per event type, registers it on the WebView's context and keeps it in
 * receiverMap under the type string; removeEventListener takes it out and unregisters it. On a
 * matching broadcast, each child wraps the type and the parsed data as JSON and runs the page's
 * named callback through loadUrl.
 */
package com.minonix.iportal.service.js;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class EventListenerCall extends BroadcastReceiver implements JsCall {

    public static String FLAG_RECEIVER_PUSH = EventListenerCall.class.getName() + "_receiver_push";
    public static String FLAG_RECEIVER_XMPP = EventListenerCall.class.getName() + "_receiver_xmpp";
    /**
     * Held weakly so a registered receiver does not keep the page alive; once the WebView is
     * collected, messages are dropped.
     */
    private WeakReference<WebView> webView;
    private String eventCallback;
    /**
     * Only filled on the instance that handles call; child receivers keep theirs empty.
     */
    private Map<String, EventListenerCall> receiverMap = new HashMap<String, EventListenerCall>();
    private Context context;

    @Override
    public Result call(WebView webView, String action, Map<String, String> blocks, Callback callback) {
        // Replaced on each call, so removal and finalize use the most recently seen WebView's
        // context.
        this.context = webView.getContext();
        if ("addEventListener".equals(action)) {
            String type = blocks.get("type");
            EventListenerCall broadcastReceiver = new EventListenerCall();
            broadcastReceiver.webView = new WeakReference<WebView>(webView);
            broadcastReceiver.eventCallback = blocks.get("eventCallback");
            IntentFilter filter = new IntentFilter();
            if (type.equalsIgnoreCase("PushMsg")) {
                filter.addAction(FLAG_RECEIVER_PUSH);
            } else if (type.equalsIgnoreCase("XmppMsg")) {
                filter.addAction(FLAG_RECEIVER_XMPP);
            } else {
                // Unknown types register nothing.
                return null;
            }
            // Keyed by the type string exactly as passed; a repeat keeps the first listener and
            // its callback.
            if (receiverMap.containsKey(type)) {
                return null;
            }
            receiverMap.put(type, broadcastReceiver);
            // RECEIVER_NOT_EXPORTED (API 33) keeps other apps' broadcasts of these actions out.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(broadcastReceiver, filter);
            }
        } else if ("removeEventListener".equals(action)) {
            String type = blocks.get("type");
            EventListenerCall broadcastReceiver = null;
            if (receiverMap.containsKey(type)) {
                broadcastReceiver = receiverMap.get(type);
                receiverMap.remove(type);
            }
            if (broadcastReceiver != null) {
                context.unregisterReceiver(broadcastReceiver);
            }
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        JSONObject resultJson = new JSONObject();
        // The filter admits only the two actions, so anything other than push is reported as XMPP.
        if (intent.getAction().equals(FLAG_RECEIVER_PUSH)) {
            resultJson.put("type", "PushMsg");
        } else {
            resultJson.put("type", "XmppMsg");
        }
        // The data extra is parsed as a JSON object, e.g. {"a":1} on the push action gives
        // {"type":"PushMsg","data":{"a":1}}.
        resultJson.put("data", JSON.parseObject(intent.getStringExtra("data")));
        sendMsg(resultJson);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Unregisters listeners still in the map, using the last stored context.
            if (receiverMap != null && !receiverMap.isEmpty()) {
                for (String key : receiverMap.keySet()) {
                    EventListenerCall call = receiverMap.get(key);
                    if (call != null) {
                        if (context != null) {
                            context.unregisterReceiver(call);
                        }
                    }
                }
            }
        } finally {
            super.finalize();
        }
    }

    private void sendMsg(JSONObject resultJson) {
        // The instance that handles call never gets a WebView, so it stops here.
        if (webView == null) {
            return;
        }
        WebView webView = this.webView.get();
        if (webView == null) {
            return;
        }
        String body = JSON.toJSONString(resultJson);
        String msg = "javascript:{0}({1});";
        // With callback onEvt this yields javascript:onEvt({"type":...}); which the page
        // evaluates.
        String scriptText = MessageFormat.format(msg, eventCallback, body);
        webView.loadUrl(scriptText);
    }

}
