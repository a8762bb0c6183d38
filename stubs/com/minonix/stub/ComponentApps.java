package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's list of cards a user may put on the home page (Urls.Component_App_URL,
 * and signed out Urls.Component_App_AnonymousApp_URL), as ComponentConfigActivity reads it: data is
 * the built-in entry (id 0) with the data's "homeComponents", then each app of the data offering
 * widgets (signed out: only those open to anonymous use, authType 2, 3 or 5), as the app list
 * (QueryIndexApp) gives it.
 */
class ComponentApps implements PortalServer.Handler {

	private final boolean signedIn;

	ComponentApps(boolean signedIn) {
		this.signedIn = signedIn;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		if (signedIn && Sessions.user(request) == null) {
			return Sessions.notSignedIn();
		}
		JSONObject data = request.server.data();
		JSONArray list = new JSONArray();
		list.put(new JSONObject().put("id", "0")
				.put("component", new JSONObject().put("widget", data.optJSONArray("homeComponents"))));
		JSONArray apps = data.optJSONArray("apps");
		for (int i = 0; apps != null && i < apps.length(); i++) {
			JSONObject app = apps.getJSONObject(i);
			int authType = app.optInt("authType");
			JSONObject component = app.optJSONObject("component");
			if (component == null || component.optJSONArray("widget") == null || component.getJSONArray("widget").length() == 0
					|| !signedIn && authType != 2 && authType != 3 && authType != 5) {
				continue;
			}
			list.put(QueryIndexApp.entry(request, app));
		}
		return new JSONObject().put("result", "1").put("data", list);
	}
}
