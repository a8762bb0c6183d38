package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the portal's news-column calls, read by news/NewsFragment and RssColumnEditActivity:
 * Get(Sys)NavigationRss_URL (the system columns, sys=true, in sort order, as tabs; a signed-in
 * user's are the same, as the app sends no choice of its own) and Query_Column_Rss(_Anony)_URL
 * (every column one may subscribe to). Columns come from the data's "newsColumns"
 * [{id, columnName, type, columnId, siteId, sort, linkUrl?, sys?}].
 */
class NewsColumns implements PortalServer.Handler {

	/** true: the tab columns (data.update, data.subs with sort); false: all options (data.subs). */
	private final boolean navigation;

	NewsColumns(boolean navigation) {
		this.navigation = navigation;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONArray all = request.server.data().optJSONArray("newsColumns");
		List<JSONObject> columns = new ArrayList<JSONObject>();
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject column = all.getJSONObject(i);
			if (!navigation || column.optBoolean("sys")) {
				columns.add(column);
			}
		}
		Collections.sort(columns, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Integer.compare(a.optInt("sort"), b.optInt("sort"));
			}
		});
		JSONArray subs = new JSONArray();
		for (JSONObject column : columns) {
			JSONObject sub = new JSONObject().put("id", column.getLong("id")).put("columnName", column.getString("columnName"))
					.put("type", column.optString("type", "1")).put("columnId", column.getLong("columnId"))
					.put("siteId", column.getLong("siteId"));
			if (navigation) {
				sub.put("sort", String.valueOf(column.optInt("sort")));
				if (column.has("linkUrl")) {
					String link = column.getString("linkUrl");
					sub.put("linkUrl", link.startsWith("/") ? request.server.address() + link : link);
				}
			}
			subs.put(sub);
		}
		JSONObject data = new JSONObject().put("subs", subs);
		if (navigation) {
			data.put("update", "0");
		}
		return new JSONObject().put("result", "1").put("data", data);
	}
}
