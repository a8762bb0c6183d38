package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the friend list (Urls.Query_Friend_List_URL, optional param version), read by
 * FriendUtil: result "-1" when the app's version is the owner's current one, else "1" with the
 * version and every group with its friends.
 */
class FriendList implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		JSONObject own = Friends.of(request.server.data(), user.getLong("userId"));
		String version = String.valueOf(own.optLong("version", 1));
		if (version.equals(request.param("version"))) {
			return new JSONObject().put("result", "-1").put("version", version);
		}
		JSONArray groups = own.getJSONArray("groups");
		JSONArray out = new JSONArray();
		for (int i = 0; i < groups.length(); i++) {
			JSONObject g = groups.getJSONObject(i);
			JSONArray friends = new JSONArray();
			JSONArray list = g.optJSONArray("friends");
			for (int j = 0; list != null && j < list.length(); j++) {
				friends.put(Friends.row(request.server.data(), list.getJSONObject(j), g.getLong("id")));
			}
			out.put(new JSONObject().put("id", g.getLong("id")).put("name", g.getString("name")).put("sort", g.optInt("sort"))
					.put("isSystem", g.optString("isSystem", "0")).put("isBlackList", g.optString("isBlackList", "0"))
					.put("friends", friends));
		}
		return new JSONObject().put("result", "1").put("version", version).put("data", out);
	}
}
