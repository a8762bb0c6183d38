package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the portal's recommended apps (Urls.Recommond_User_App, and signed out
 * Urls.Recommond_Anony_App), as IndexDefaultFragment and AppShtvuFragment read them: params clientType
 * and count; data.appVOslist, up to count of the data's apps not added yet, each as the app list
 * (QueryIndexApp) gives it. Signed in, those the user's device has neither been given as a default app
 * (InitBottomBar's "userDefaultApps") nor installed (OpenApp's "installedApps"); signed out, those open to
 * anonymous use (authType 2 or 5) that are not given to every visitor ("isDefault").
 */
class RecommendApps implements PortalServer.Handler {

	private final boolean signedIn;

	RecommendApps(boolean signedIn) {
		this.signedIn = signedIn;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		if (signedIn && Sessions.user(request) == null) {
			return Sessions.notSignedIn();
		}
		JSONObject devices = request.server.data().optJSONObject("devices");
		JSONObject device = devices == null || !signedIn ? null : devices.optJSONObject(Sessions.md5(Sessions.session(request).optString("serialNo")));
		Set<String> added = new HashSet<String>();
		JSONArray given = device == null ? null : device.optJSONArray("userDefaultApps");
		JSONArray installed = device == null ? null : device.optJSONArray("installedApps");
		for (int i = 0; given != null && i < given.length(); i++) {
			added.add(given.getString(i));
		}
		for (int i = 0; installed != null && i < installed.length(); i++) {
			added.add(installed.getString(i).split(":")[0]);
		}
		int count = request.param("count").isEmpty() ? 0 : Integer.parseInt(request.param("count"));
		JSONArray apps = request.server.data().optJSONArray("apps");
		JSONArray list = new JSONArray();
		for (int i = 0; apps != null && i < apps.length() && (count == 0 || list.length() < count); i++) {
			JSONObject app = apps.getJSONObject(i);
			if (signedIn ? !added.contains(app.getString("id"))
					: !app.optBoolean("isDefault") && (app.optInt("authType") == 2 || app.optInt("authType") == 5)) {
				list.put(QueryIndexApp.entry(request, app));
			}
		}
		return new JSONObject().put("result", "1").put("data", new JSONObject().put("appVOslist", list));
	}
}
