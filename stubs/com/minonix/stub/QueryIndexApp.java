package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app store's app list (Urls.Query_Index_App_URL, and signed out
 * Urls.Query_Index_App_Anony_URL), as SudaAppFragment, AppShtvuFragment and ShtvuAddAppActivity read
 * it: data.ranks, the data's "apps" (signed out only those open to anonymous use, authType 2 or 5),
 * each with its categories ("categoryIds", else its "categoryId"), the download path of its
 * package, its test version ({} when none), its icons' and a web app's addresses on this server; paged by beginIndex and pageSize (0: all).
 */
class QueryIndexApp implements PortalServer.Handler {

	private final boolean signedIn;

	QueryIndexApp(boolean signedIn) {
		this.signedIn = signedIn;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		if (signedIn && Sessions.user(request) == null) {
			return Sessions.notSignedIn();
		}
		int begin = request.param("beginIndex").isEmpty() ? 0 : Integer.parseInt(request.param("beginIndex"));
		int size = request.param("pageSize").isEmpty() ? 0 : Integer.parseInt(request.param("pageSize"));
		JSONArray apps = request.server.data().optJSONArray("apps");
		JSONArray ranks = new JSONArray();
		int seen = 0;
		for (int i = 0; apps != null && i < apps.length(); i++) {
			JSONObject app = apps.getJSONObject(i);
			int authType = app.optInt("authType");
			if (!signedIn && authType != 2 && authType != 5) {
				continue;
			}
			if (seen++ < begin || size > 0 && ranks.length() >= size) {
				continue;
			}
			JSONObject entry = entry(request, app);
			entry.put("categoryIds", app.optString("categoryIds", String.valueOf(app.opt("categoryId"))));
			ranks.put(entry);
		}
		return new JSONObject().put("result", "1").put("data", new JSONObject().put("ranks", ranks));
	}

	/** An app of the data as the store's calls give it: with its package's download path, its test version, its and its widgets' icons and a web app's address on this server. */
	static JSONObject entry(PortalServer.Request request, JSONObject app) throws Exception {
		JSONObject entry = new JSONObject(app.toString());
		entry.remove("isDefault");
		entry.put("downloadUrl", AppPackage.PATH + app.getString("id") + ".zip");
		entry.put("testVersion", app.has("testVersion") ? app.getJSONObject("testVersion") : new JSONObject());
		if (app.optInt("type") == 4 && app.optString("mainUrl").startsWith("/")) {
			entry.put("mainUrl", request.server.address() + app.getString("mainUrl"));
		}
		onServer(request, entry);
		JSONArray widgets = entry.has("component") ? entry.getJSONObject("component").optJSONArray("widget") : null;
		for (int i = 0; widgets != null && i < widgets.length(); i++) {
			onServer(request, widgets.getJSONObject(i));
		}
		return entry;
	}

	/** An icon given as a path on this server, as the app loads it: its full address. */
	private static void onServer(PortalServer.Request request, JSONObject item) throws Exception {
		if (item.optString("iconUrl").startsWith("/")) {
			item.put("iconUrl", request.server.address() + item.getString("iconUrl"));
		}
	}
}
