package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the favourite ("常用") contacts (Urls.FavoriteContacts_URL), read by
 * GeneralContactActivity, ContactAdapter, ContactUserDetailActivity and SearchContactActivity:
 * act query, add or del (with userId) on the signed-in user's list in data "favoriteContacts"
 * (owner's userId → user ids, in the order added). Every answer is the whole list as data
 * [{id, name}], the names from the data's users; an unknown user is refused.
 */
class FavoriteContacts implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		JSONObject data = request.server.data();
		JSONObject all = data.optJSONObject("favoriteContacts");
		if (all == null) {
			all = new JSONObject();
			data.put("favoriteContacts", all);
		}
		String owner = String.valueOf(user.getLong("userId"));
		JSONArray ids = all.optJSONArray(owner);
		if (ids == null) {
			ids = new JSONArray();
			all.put(owner, ids);
		}
		String act = request.param("act");
		if (act.equals("add") || act.equals("del")) {
			long userId = Long.parseLong(request.param("userId"));
			if (!Friends.userById(data, userId).has("userId")) {
				return new JSONObject().put("result", "0").put("reason", "用户不存在");
			}
			for (int i = ids.length() - 1; i >= 0; i--) {
				if (ids.getLong(i) == userId) {
					ids.remove(i);
				}
			}
			if (act.equals("add")) {
				ids.put(userId);
			}
		}
		JSONArray list = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			list.put(new JSONObject().put("id", String.valueOf(ids.getLong(i)))
					.put("name", Friends.userById(data, ids.getLong(i)).optString("username")));
		}
		return new JSONObject().put("result", "1").put("data", list);
	}
}
