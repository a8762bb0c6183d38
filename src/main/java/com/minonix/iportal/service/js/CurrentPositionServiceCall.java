/*
 * Returns the device location to a web page after checking that the page's current window has the
 * location permission. If the permission is denied, a failure Result is sent. For
 * "currentPosition", GPS being off or an empty reading only shows a toast and sends nothing.
 * Otherwise the location JSON string from PositionUtil is parsed and sent as the data.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.R;
import com.minonix.iportal.util.PositionUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.view.SeuWebView;

import java.text.MessageFormat;
import java.util.Map;

/** 
 * 获取地理位置.
 * 
 */
public class CurrentPositionServiceCall implements JsCall {

	
	/**
	 * The permission check runs before the function name is looked at, so it applies to every
	 * call; webView must be a SeuWebView so its current window id can be read.
	 */
	@Override
	public Result call(WebView webView, String function, Map<String, String> params, Callback callback) {
		// 判断权限
		boolean ret = JSCheckPermission.getInstance().hasPermission(webView.getContext(), JSCheckPermission.PermAccess_Location, ((SeuWebView)webView).getCurWindowId());
		if (!ret) {
			// The message fills the permJsCheck string with the action name and the permission
			// constant.
			String message = MessageFormat.format(webView.getContext().getResources().getString(R.string.permJsCheck), "获取地理位置",
					JSCheckPermission.PermAccess_Location);
			callback.sendResult(new Result(0, message, null));
			return null;
		}

		if ("currentPosition".equals(function)) {
			PositionUtil up = new PositionUtil(webView.getContext());
			
			// 检查gps是否打开
			if (!up.isGpsEnable()) {
				// On this path and the empty-location path the callback is never called, so the
				// page gets no Result.
				ToastUtil.show("请打开GPS定位");
				return null;
			}
			
			String jsonStr = up.getLocationStr();
			
			if (jsonStr == null || jsonStr.length() == 0) {
				ToastUtil.show("当前GPS信号不好，建议到户外重新定位");
				return null;
			} else {
				JSONObject jsonObject = JSON.parseObject(jsonStr);
				callback.sendResult(new Result(1, null, jsonObject));
			}
		}
		return null;
	}
}
