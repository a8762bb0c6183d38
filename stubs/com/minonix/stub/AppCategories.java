package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app store's categories (Urls.Query_App_Category_URL, fetched by
 * AppCategoryUtil.saveCategorys at start): the data's "appCategories" (id, name, icon, type), in
 * the order of their "sort".
 */
class AppCategories implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONArray categories = request.server.data().optJSONArray("appCategories");
		java.util.List<JSONObject> list = new java.util.ArrayList<JSONObject>();
		for (int i = 0; categories != null && i < categories.length(); i++) {
			list.add(categories.getJSONObject(i));
		}
		list.sort((a, b) -> Integer.compare(a.optInt("sort"), b.optInt("sort")));
		JSONArray answer = new JSONArray();
		for (JSONObject category : list) {
			answer.put(new JSONObject().put("id", category.get("id")).put("name", category.getString("name"))
					.put("icon", category.optString("icon")).put("type", category.optInt("type")));
		}
		return new JSONObject().put("result", "1").put("data", answer);
	}
}
