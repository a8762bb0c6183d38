package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's default apps and bottom bar (Urls.Anony_DefaultApp_Init_Bottom_Bar, and
 * with a session Urls.User_DefaultApp_Init_Bottom_Bar), as InitUtil.installAppAnonyFromNetAndInitBottom,
 * InitUtil.analyzeBottomBar and IndexDefaultFragment read it. Params: _p, mobileId, mobileType, os,
 * clientType, version. Answers data.bottomMenu.config (the data's "bottomBar") and data.defaultAppList:
 * first the built-in entry (id 0) carrying the data's "homeComponents", then the data's "apps" marked
 * "isDefault" (signed out: only those open to anonymous use, authType 2 or 5), each as the app list
 * (QueryIndexApp) gives it. The device is noted in "devices" with the apps it was given and the times it
 * asked ("userDefaultAsks", "anonyDefaultAsks").
 */
class InitBottomBar implements PortalServer.Handler {

	private final boolean signedIn;

	InitBottomBar(boolean signedIn) {
		this.signedIn = signedIn;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		String mobileId = request.param("mobileId");
		if (mobileId.isEmpty() || !"android".equals(request.param("clientType"))) {
			return new JSONObject().put("result", "0").put("reason", "mobileId and clientType=android are required");
		}
		if (signedIn && Sessions.user(request) == null) {
			return Sessions.notSignedIn();
		}
		JSONObject data = request.server.data();
		JSONArray list = new JSONArray();
		list.put(new JSONObject().put("id", "0")
				.put("component", new JSONObject().put("widget", data.optJSONArray("homeComponents"))));
		JSONArray given = new JSONArray();
		JSONArray apps = data.optJSONArray("apps");
		for (int i = 0; apps != null && i < apps.length(); i++) {
			JSONObject app = apps.getJSONObject(i);
			int authType = app.optInt("authType");
			if (!app.optBoolean("isDefault") || !signedIn && authType != 2 && authType != 5) {
				continue;
			}
			list.put(QueryIndexApp.entry(request, app));
			given.put(app.getString("id"));
		}
		JSONObject devices = data.optJSONObject("devices");
		if (devices == null) {
			devices = new JSONObject();
			data.put("devices", devices);
		}
		JSONObject device = devices.optJSONObject(mobileId);
		if (device == null) {
			device = new JSONObject().put("firstSeen", System.currentTimeMillis()).put("starts", 0);
			devices.put(mobileId, device);
		}
		device.put(signedIn ? "userDefaultApps" : "anonyDefaultApps", given);
		String asks = signedIn ? "userDefaultAsks" : "anonyDefaultAsks";
		device.put(asks, device.optInt(asks) + 1);

		JSONObject answer = new JSONObject()
				.put("bottomMenu", new JSONObject().put("config", data.optJSONArray("bottomBar")))
				.put("defaultAppList", list);
		return new JSONObject().put("result", "1").put("data", answer);
	}
}
