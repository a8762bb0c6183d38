package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's contact search (Urls.RemoteContactSearch), read by
 * search/IndexSearchActivity and SingleSearchActivity; signed in only. Param keyword. Answers data,
 * the data's "users" whose name or department's name (data "departments") holds the keyword, as
 * uid, uname and oname (the department's name).
 */
class SearchContacts implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		if (Sessions.user(request) == null) {
			return Sessions.notSignedIn();
		}
		String keyword = request.param("keyword");
		JSONArray users = request.server.data().optJSONArray("users");
		JSONArray found = new JSONArray();
		for (int i = 0; users != null && i < users.length() && !keyword.isEmpty(); i++) {
			JSONObject user = users.getJSONObject(i);
			String dept = department(request.server.data(), user.optString("departmentId"));
			if (user.optString("username").contains(keyword) || dept.contains(keyword)) {
				found.put(new JSONObject().put("uid", String.valueOf(user.getLong("userId")))
						.put("uname", user.optString("username")).put("oname", dept));
			}
		}
		return new JSONObject().put("result", "1").put("data", found);
	}

	static String department(JSONObject data, String id) {
		JSONArray departments = data.optJSONArray("departments");
		for (int i = 0; departments != null && i < departments.length(); i++) {
			if (id.equals(departments.optJSONObject(i).optString("id"))) {
				return departments.optJSONObject(i).optString("name");
			}
		}
		return "";
	}
}
