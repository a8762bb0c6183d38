/*
 * For the "call" method, opens the phone dialer with the given number. It first checks the
 * PermCall_Phone permission for the web view's current window id; when that is missing, the page
 * gets code 0 with a formatted prompt message and nothing else happens.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.minonix.iportal.R;
import com.minonix.iportal.view.SeuWebView;

import java.text.MessageFormat;
import java.util.Map;

public class PhoneCall implements JsCall{

	@Override
	public Result call(WebView wv, String method,
			Map<String, String> params, Callback callback) {

        // The cast requires the calling web view to be a SeuWebView.
        boolean hasPermission = JSCheckPermission.getInstance().hasPermission(wv.getContext(), JSCheckPermission.PermCall_Phone, ((SeuWebView)wv).getCurWindowId());
        if(!hasPermission)
        {
            String promtMsg = MessageFormat.format(wv.getContext().getResources().getString(R.string.permJsCheck), "拨打电话", JSCheckPermission.PermCall_Phone);
            Result r = new Result(0, promtMsg , null);
            callback.sendResult(r);
            return null;
        }
		if ("call".equals(method)) {
			String phoneNumber = params.get("phoneNumber");
			// ACTION_DIAL only fills the number into the dialer; the user still has to start the
			// call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                    + phoneNumber));
            JSUtil.startActivity(wv.getContext(), intent);
		}

		return null;
	}

}
