/*
 * Bridge object a WebView exposes to JavaScript. exec takes a JSON command naming a service,
 * action, params and callback, hands it to the JsCall registered under that service name, and
 * returns any immediate Result as a string. Results that come later go through the
 * JsCall.Callback, which calls the page's named callback function by loading a javascript: URL on
 * the UI thread. sendReuslt lets the page hand a string back to a native JsReceiver registered
 * earlier with addReceiver.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.SeuLogUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JsInterface {

    private WebView webView;
    /**
     * Filled once in the constructor; a service name not in this map makes getJsCall return null.
     */
    private Map<String, JsCall> callService = new HashMap<String, JsCall>();
    private Map<String, JsReceiver> receivers;

    public JsInterface(WebView webView) {
        callService.put("Ajax", new AjaxCall());
        callService.put("WindowService", new WindowServiceCall());
        callService.put("PhotoService", new PhotoServiceCall());
        callService.put("LocationService", new CurrentPositionServiceCall());
        callService.put("NewsService", new WidgetGetNewsCall());
        callService.put("LogService", new ErrorLogCall());
        callService.put("PhoneService", new PhoneCall());
        callService.put("MessageService", new MessageSendCall());
        callService.put("UserService", new OpenUserInfoCall());
        callService.put("ScanService", new ScanServiceCall());
        callService.put("SystemService", new SystemCall());
        callService.put("IMService", new IMCall());
        callService.put("CryptorService", new EncryptorCall());
        callService.put("AppService", new AppCall());
        callService.put("PayService", new PayCall());
        callService.put("EventListenerService", new EventListenerCall());
        callService.put("NavigationService", new NavigationCall());
        callService.put("ShareService", new ShareCall());
        callService.put("ColorService", new ColorCall());
        callService.put("VersionService", new VersionCall());
        callService.put("DownloadService", new DownloadServiceCall());
        callService.put("ProcessService", new ProcessedCall());
        callService.put("BiometricsService", new BiometricsServiceCall());
        receivers = new HashMap<String, JsReceiver>();
        this.webView = webView;
    }

    public void addReceiver(String id, JsReceiver receiver) {
        receivers.put(id, receiver);
    }

    public interface JsReceiver {
        void onResult(String result);
    }

    @JavascriptInterface
    public String sendReuslt(final String receiverId, final String result) {
        AsyncUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                JsReceiver receiver = receivers.get(receiverId);
                if (receiver != null) {
                    // The receiver is removed before onResult runs, so each one fires at most
                    // once, and an unknown or already used id is ignored. Lookup and removal
                    // happen on the main thread.
                    receivers.remove(receiverId);
                    receiver.onResult(result);
                }

            }
        });

        return "";
    }

    @JavascriptInterface
    public String exec(String str) {
        final Cmd cmd = new Cmd(str);
        // An unknown service gives null here. The NullPointerException from call.call is caught
        // below and returned as a failure Result with code 0.
        JsCall call = getJsCall(cmd.service);
        final JsCall.Result[] result = new JsCall.Result[1];
        try {
            result[0] = call.call(webView, cmd.action, cmd.params, new JsCall.Callback() {

                private static final long serialVersionUID = 1L;

                @Override
                public void sendResult(final JsCall.Result result) {
                    ((Activity) JsInterface.this.webView.getContext()).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Produces, for example, javascript:cb1(<result text>); from the
                            // command's callback name and result.toString(). The WebView's context
                            // must be an Activity, or the cast throws.
                            JsInterface.this.webView.loadUrl(MessageFormat.format("javascript:{0}({1});", cmd.callback, String
                                    .valueOf(result)));
                        }
                    });
                }

            });
        } catch (Exception e) {
            SeuLogUtil.error(e);
            result[0] = new JsCall.Result(0, e.getMessage(), null);
        }
        // Calls that answer only through the callback return null, which gives the page an empty
        // string here.
        return result[0] == null ? "" : result[0].toString();
    }

    private JsCall getJsCall(String service) {
        return callService.get(service);
    }

    class Cmd {
        private String service;
        private String action;
        private Map<String, String> params;
        private String callback;

        Cmd(String str) {
            parse(str);
        }

        /**
         * Parse errors are only logged and leave the unset fields null. service, action and
         * callback are required keys; params is optional, and every value is read as a string, so
         * nested objects arrive as their JSON text.
         */
        private void parse(String str) {
            try {
                JSONObject json = new JSONObject(str);
                this.service = json.getString("service");
                this.action = json.getString("action");
                this.callback = json.getString("callback");
                this.params = new HashMap<String, String>();
                if (json.has("params")) {
                    JSONObject parmObjec = json.getJSONObject("params");
                    Iterator<String> it = parmObjec.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        this.params.put(key, parmObjec.getString(key));
                    }
                }
            } catch (Exception e) {
                SeuLogUtil.error(e);
            }
        }
    }

    class Sync {
        private boolean waiting;
        private volatile boolean end;
        private Thread waitingThread;

        /**
         * Polls every 50 ms until wakeUp sets end. wakeUp's interrupt cuts the current sleep
         * short, and the InterruptedException is only logged before the loop checks the flags
         * again.
         */
        public void block() {
            waiting = true;
            waitingThread = Thread.currentThread();
            while (waiting && !end) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    SeuLogUtil.error(e);
                }
            }
        }

        public void wakeUp() {
            end = true;
            waiting = false;
            if (waitingThread != null)
                waitingThread.interrupt();
        }
    }
}
