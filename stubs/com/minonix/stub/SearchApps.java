package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's app search (Urls.Query_Apps_Like_URL, signed out
 * Urls.Query_Apps_Like_Anony_URL), read by search/IndexSearchActivity and SingleSearchActivity:
 * data, the data's "apps" whose name holds the param name (signed out only those open to anonymous
 * use, authType 2 or 5), each as the app list (QueryIndexApp) gives it and
 * JSONObjectUtil.analysisCacheApp reads it.
 */
class SearchApps implements PortalServer.Handler {

	private final boolean signedIn;

	SearchApps(boolean signedIn) {
		this.signedIn = signedIn;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		if (signedIn && Sessions.user(request) == null) {
			return Sessions.notSignedIn();
		}
		String name = request.param("name");
		JSONArray apps = request.server.data().optJSONArray("apps");
		JSONArray found = new JSONArray();
		for (int i = 0; apps != null && i < apps.length() && !name.isEmpty(); i++) {
			JSONObject app = apps.getJSONObject(i);
			int authType = app.optInt("authType");
			if (!app.getString("name").contains(name) || !signedIn && authType != 2 && authType != 5) {
				continue;
			}
			JSONObject entry = QueryIndexApp.entry(request, app);
			entry.put("categoryIds", app.optString("categoryIds", String.valueOf(app.opt("categoryId"))));
			found.put(entry);
		}
		return new JSONObject().put("result", "1").put("data", found);
	}
}
