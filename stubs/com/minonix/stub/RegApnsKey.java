package com.minonix.stub;

import org.json.JSONObject;

/**
 * Stand-in for the push-key registration (Urls.REG_APNSKEY_URL, posted by SeuMobileUtil.regApns at
 * a start with a user signed in): serialNo, apnsKey, appName, kept under the signed-in user's
 * "apnsKeys" by device. Without a session it answers 401, which the app takes as not registered.
 */
class RegApnsKey implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null || request.param("serialNo").isEmpty()) {
			request.status = 401;
			return Sessions.notSignedIn();
		}
		JSONObject keys = user.optJSONObject("apnsKeys");
		if (keys == null) {
			keys = new JSONObject();
			user.put("apnsKeys", keys);
		}
		keys.put(request.param("serialNo"), new JSONObject().put("apnsKey", request.param("apnsKey")).put("appName", request.param("appName")));
		return new JSONObject().put("result", "1");
	}
}
