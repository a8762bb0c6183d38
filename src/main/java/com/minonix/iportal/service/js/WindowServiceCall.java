/*
 * Bridges JavaScript calls from a WebView to window actions, chosen by subname. The call entry
 * point reposts work to the main thread, and call0 does the work. The openWindow action starts
 * OpenWindowActivity, passing the options as intent extras. It also stores a CallbackHandler in
 * the static handlers map under a random id, which travels in the intent as handlerId; whoever
 * holds that id can fetch the handler through getHandlers and call doCallback. The closeWindow
 * action closes the current web view or activity, and setWidgetHeight resizes the WebView and can
 * also save the height on a Component row.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.SeuWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WindowServiceCall implements JsCall {

	/**
	 * Shared by every instance and keyed by the handlerId extra. Entries are only added here, in
	 * openWindow.
	 */
	private final static Map<String, CallbackHandler> handlers = new HashMap<>();

	/**
	 * Views and activities must be touched on the main thread, so the work is posted there and
	 * null is returned at once. JavaScript never gets a synchronous value; setWidgetHeight reports
	 * its errors through call.sendResult.
	 */
	public Result call(final WebView webView, final String subname, final Map<String, String> param, final Callback call) {
		AsyncUtil.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				call0(webView, subname, param, call);
			}
		});
		return null;
	}

	/**
	 * <h3>openWindow(url, callback, options)</h3> 打开一个新的window,在打开window后，如果存在callback可能需要在新打开的window中通过closeWindow([result])返回结果。<br/>
	 *
	 * <pre>
	 * 参数：
	 * url - 打开的新window的url
	 * callback - 用于操作新window的回调函数，调用时会传入参数[result]，该参数的取值取决于新window调用closeWindow时所传入的参数
	 * options - 可选项，支持传入以下参数：
	 * hideNavigationBar - true表示在打开新窗口时隐藏导航栏，false表示在打开新窗口时显示导航栏；
	 * hideStatusBar - true表示在打开新窗口时隐藏状态栏，false表示在打开新窗口时显示状态栏；
	 * hideCloseButton - true表示在打开新窗口时左边的返回图标变为不可用状态，并且任何情况下都不能使用手机的返回按钮返回到上一页，false表示在打开新窗口时左边返回图标变为可用状态；
	 * title - 窗口的标题；
	 * rightButton - 窗口的右边按钮，可取值为：close表示“完成”按钮；
	 * navBarColor - 窗口导航栏的背景色(hex).
	 *
	 * 返回值：无
	 *
	 * 示例：
	 * 在alias为main的window中打开了一个新窗口，并通过callback将结果带回。
	 * main.js代码：
	 * context.window({alias: 'main', file: 'index.html' });
	 * var openWindow = function() {
	 *     var openUrl = "http://www.hao123.com";
	 *     context.openWindow({
	 *         url: openUrl,
	 *         callback: function(data) {
	 *             context.alert({message: 'hao123页面返回了值' + data});
	 *         },
	 *         options: { title: 'hao123', hideStatusBar: true }
	 *     });
	 * }
	 * context.getDom("bt_openWindow").onclick = this.openWindow;
	 *
	 * hao123.js代码（点击Close按钮时关闭hao123页面，并向main页面传递参数）：
	 * window({alias: 'hao123', isWeb: true });
	 * context.closeWindow({result: 'it works(hao123)'});
	 * </pre>
	 *
	 * @param {string} url
	 * @param {void} callback
	 * @param {object} options
	 * @return void
	 */
	public Result call0(final WebView webView, final String subname, final Map<String, String> param, final Callback call) {
		if ("openWindow".equals(subname)) {
			String url = param.get("url");
			String callback = param.get("callback");
			String options = param.get("options");
			// A missing options value becomes an empty object, so parsing succeeds and only the
			// default title is applied.
			if (options == null) options = "{}";
			Intent intent = new Intent(webView.getContext(), OpenWindowActivity.class);
			try {
				JSONObject json = new JSONObject(options);
				// Booleans are stored as 1 or 0 ints, and hideNavigationBar goes under the key
				// appDisplayBar. If a value is not a boolean, JSONException skips the remaining
				// options, but the window still opens with the url and handlerId.
				if (json.has("hideNavigationBar")) intent.putExtra("appDisplayBar", json.getBoolean("hideNavigationBar") ? 1 : 0);
				if (json.has("hideStatusBar")) intent.putExtra("hideStatusBar", json.getBoolean("hideStatusBar") ? 1 : 0);
				if (json.has("hideCloseButton")) intent.putExtra("hideCloseButton", json.getBoolean("hideCloseButton") ? 1 : 0);
				if (json.has("hideBackButton")) intent.putExtra("hideBackButton", json.getBoolean("hideBackButton") ? 1 : 0);
				if (json.has("orientation")) intent.putExtra("orientation", json.getString("orientation"));
				if (json.has("title")) {
					String title = json.getString("title");
					// An empty title falls back to the current page title, so {"title": ""} shows
					// the calling page's title.
					intent.putExtra("title", (title == null || title.length() <= 0) ? webView.getTitle() : title);
				} else intent.putExtra("title", webView.getTitle());
				if (json.has("rightButton")) intent.putExtra("rightButtonType", json.getString("rightButton"));
				if (json.has("navBarColor")) intent.putExtra("navBarColor", json.getString("navBarColor"));
			} catch (JSONException e) {
				SeuLogUtil.error(e);
			}
			intent.putExtra("url", url);
			// A random UUID keeps concurrent openWindow calls, from the same or different
			// WebViews, from overwriting each other's handler.
			String handlerId = UUID.randomUUID().toString();
			intent.putExtra("handlerId", handlerId);
			// The handler is stored before startActivity, so it is already registered when the new
			// activity starts.
			handlers.put(handlerId, new CallbackHandler(webView, callback));
			webView.getContext().startActivity(intent);
			PreferenceUtil.getInstance(webView.getContext()).savePersistSys("NEED_REFRESH_INDEX", false);
		} else if ("closeWindow".equals(subname)) {
			String result = param.get("result");
			boolean closed = false;
			if (webView instanceof SeuWebView) {
				SeuWebView web = (SeuWebView) webView;
				// When closeWebview reports true, the web view handled the close itself, and no
				// activity is finished below.
				closed = web.closeWebview(result);
			}
			// Only OpenWindowActivity passes the result back, through finishWithResult. Any other
			// activity except MainActivity is simply finished and the result is dropped.
			// MainActivity is never finished here.
			if (webView.getContext() instanceof OpenWindowActivity) {
				OpenWindowActivity a = (OpenWindowActivity) webView.getContext();
				if (!closed) a.finishWithResult(result);
			} else {
				if (!(webView.getContext() instanceof MainActivity)) {
					if (!closed) ((Activity) webView.getContext()).finish();
				}
				if (!(webView.getContext() instanceof MainActivity)) {
					if (webView.getContext() instanceof SudyActivity && !closed) ((SudyActivity) webView.getContext()).finish();
				}
			}
		} else if("setWidgetHeight".equals(subname)){
			String height = param.get("height");
			String persistent = param.get("isPersistent");
			String windowId = param.get("windowId");
			// Both height and windowId must be non-empty; otherwise the caller gets code 0 with an
			// error message.
			if(height==null || height.length() == 0 || windowId == null || windowId.length() == 0){
				call.sendResult(new com.minonix.iportal.service.js.JsCall.Result(0,"setWidgetHeight请传人正确的参数！",null));
				return null;
			}
			Log.e("setWidgetHeight", "setWidgetHeight 动态的高度"+height);
			int heightValue;
			try {
				// The height must be a whole number of dp, so "120" is accepted and "12.5" or
				// "120px" are rejected.
				heightValue = Integer.parseInt(height);
			} catch (NumberFormatException e) {
				call.sendResult(new com.minonix.iportal.service.js.JsCall.Result(0,"setWidgetHeight请传人正确的参数！",null));
				return null;
			}
			// The layout params are replaced with FrameLayout params: full parent width, and the
			// height converted from dp to pixels.
			webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UICommonUtil.dp2px(SeuMobileUtil.getContext(), heightValue)));
			if ("true".equals(persistent)){
				// The path of windowId must be the numeric Component id. A non-numeric path throws
				// inside the try below and is only logged.
				JSAddress addr = new JSAddress(windowId);
				// 更新数据库组件信息
				try {
					Dao<Component, Long> componentDPDao = DBHelper.getInstance(webView.getContext()).getComponentDao();
					// If no row has that id, the update is skipped without an error.
					Component component = componentDPDao.queryForId(Long.parseLong(addr.getPath()));
					if (component!=null){
						component.setHeight(Integer.parseInt(height));
						componentDPDao.update(component);
					}
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				} finally {
					// The helper is closed whether the query and update succeeded or not.
					DBHelper.getInstance(webView.getContext()).close();
				}
			}
		}
		return null;
	}

	public static Map<String, CallbackHandler> getHandlers() {
		return handlers;
	}

	/**
	 * Holds the calling WebView and the name of its JavaScript callback function. It is created in
	 * call0 on the main thread, so its messages are handled on that thread's looper.
	 */
	static class CallbackHandler extends Handler {
		private WebView webView;
		private String callback;

		public CallbackHandler(WebView webView, String callback) {
			this.webView = webView;
			this.callback = callback;
		}

		private final static int doCallback = 1;

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// String.valueOf turns a null result into the text "null", which the callback then
			// receives as a quoted string.
			final String result = String.valueOf(msg.obj);
			if (msg.what == doCallback) {
				((Activity) webView.getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// For example, callback "onDone" and result it works give
						// javascript:onDone("it works");
						webView.loadUrl("javascript:" + callback + "(" + toJsString(result) + ");");
					}
				});
			}
		}

		/**
		 * JSONObject.quote escapes quotes, backslashes and control characters. A % is escaped
		 * because loadUrl with a javascript: URL can percent-decode it. U+2028 and U+2029 are
		 * legal in JSON but end a line inside a JavaScript string literal in older engines.
		 */
		private static String toJsString(String value) {
			return JSONObject.quote(value)
					.replace("%", "\\u0025")
					.replace(String.valueOf((char) 0x2028), "\\u2028")
					.replace(String.valueOf((char) 0x2029), "\\u2029");
		}

		/**
		 * Can be called from any thread: the message moves the work to the handler's thread, and
		 * handleMessage then runs it on the UI thread.
		 */
		public void doCallback(String result) {
			Message msg = obtainMessage(doCallback);
			msg.obj = result;
			sendMessage(msg);
		}

		public WebView getWebView() {
			return webView;
		}

	}

}
