/*
 * For "getAppVersion", sends the page code 1 with {"version": ...} holding the fixed string
 * "1.3.1", not a value read from the package; other methods are ignored.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class VersionCall implements JsCall{

	private Context context;

	private String version;

	@Override
	public Result call(WebView wv, String method, Map<String, String> params,Callback callback) {

		context = wv.getContext();

		if("getAppVersion".equals(method)){

			version = "1.3.1";

			Log.e("'test", "version:" + version);

			JSONObject json = new JSONObject();

			json.put("version",version);

			callback.sendResult(new Result(1, null, json));

		}

		return null;
	}

}
