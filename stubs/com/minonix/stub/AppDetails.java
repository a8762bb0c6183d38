package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app store's app details (Urls.Query_AppDetails_URL), as LightAppFragment and
 * ComponentConfigActivity send it and JSONObjectUtil.setApp reads it: the app of the data whose id
 * is the "id" param or whose package ("appName") is the "packageName" param, as the app list
 * (QueryIndexApp) gives it.
 */
class AppDetails implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		String id = request.param("id");
		String packageName = request.param("packageName");
		JSONArray apps = request.server.data().optJSONArray("apps");
		for (int i = 0; apps != null && i < apps.length(); i++) {
			JSONObject app = apps.getJSONObject(i);
			if (!id.isEmpty() && id.equals(app.getString("id"))
					|| !packageName.isEmpty() && packageName.equals(app.optString("appName"))) {
				return new JSONObject().put("result", "1").put("data", QueryIndexApp.entry(request, app));
			}
		}
		return new JSONObject().put("result", "0").put("reason", "no such app");
	}
}
