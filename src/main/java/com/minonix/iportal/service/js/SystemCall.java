/*
 * Routes JavaScript bridge calls from a WebView page, chosen by method name, to Android activity
 * launches. startActivity builds an explicit or action-based intent from string parameters,
 * openSchema views a URI, and openFeedback opens the feedback screen for a signed-in user. Every
 * branch returns null, and any result reaches the page through the callback.
 */
package com.minonix.iportal.service.js;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.minonix.iportal.my.UserFeedBackActivity;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemCall implements JsCall{

	@Override
	public Result call(WebView wv, String method,
			Map<String, String> params, Callback callback) {
		if("startActivity".equals(method)){
			String packageName = params.get("packageName");
			String className = params.get("className");
			// Falls back to the "calssName" key when "className" is missing or blank.
			if(className == null || className.trim().length() == 0){
				className = params.get("calssName");
			}
			String action = params.get("action");
			String data = params.get("data");
			String type = params.get("type");
			String extras = params.get("extras");

			Intent intent = new Intent();
			// A non-empty package makes the intent explicit and the action parameter is ignored;
			// otherwise only the action selects the target.
			if(packageName != null && packageName.length() > 0){
				intent.setComponent(new ComponentName(packageName, className));
			}else{
				intent.setAction(action);
			}

			// Data and type are set in one call because setting one after the other would clear
			// the first.
			if(data != null && data.length() > 0 && type != null && type.length() > 0){
				intent.setDataAndType(Uri.parse(data), type);
			}else if(data != null && data.length() > 0){
				intent.setData(Uri.parse(data));
			}else if(type != null && type.length() > 0){
				intent.setType(type);
			}
			
			// Each extras key becomes a string extra; on a JSON error the launch still goes ahead
			// with the extras added before it.
			try {
				JSONObject json = new JSONObject(extras);
				Iterator<String> keyIterator = json.keys();
				while(keyIterator.hasNext()){
					String key = keyIterator.next();
					intent.putExtra(key, json.getString(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
                SeuLogUtil.error(e);
			}

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // A page starts only what another app could start itself: an exported activity.
            if (!JSUtil.isExported(wv.getContext(), intent)) {
                // A refused launch reports code 0 with an empty message instead of starting
                // anything.
                callback.sendResult(new Result(0, "", null));
                return null;
            }
            JSUtil.startActivity(wv.getContext(), intent, callback);
        }

        else if("openSchema".equals(method)) {
            String schema = params.get("schema");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(schema));

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            JSUtil.startActivity(wv.getContext(), intent, callback);
        }

        else if("openFeedback".equals(method)) {
            // Without a current user the login screen opens instead and the callback is never
            // invoked.
            if (SeuMobileUtil.getCurrentUser() == null) {
                SeuMobileUtil.startLoginActivity(wv.getContext());
                return null;
            }
            Intent intent = new Intent(wv.getContext(), UserFeedBackActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Started without the callback, so the page gets no launch result.
            JSUtil.startActivity(wv.getContext(), intent);
        }

        return null;
	}

}
