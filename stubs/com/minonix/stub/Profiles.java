package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in portal's profiles (data "profiles": userId → the attribute lists "normal", "phone",
 * "mail", "im", each item id, name, value and shares) and their share rules (data "shareRules":
 * key and name of each scope an attribute may be shared with).
 */
class Profiles {

	/** The profile of the request's signed-in user, made empty on first use; null when signed out. */
	static JSONObject of(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return null;
		}
		JSONObject data = request.server.data();
		JSONObject profiles = data.optJSONObject("profiles");
		if (profiles == null) {
			profiles = new JSONObject();
			data.put("profiles", profiles);
		}
		String id = String.valueOf(user.getLong("userId"));
		if (!profiles.has(id)) {
			profiles.put(id, new JSONObject());
		}
		JSONObject profile = profiles.getJSONObject(id);
		for (String list : new String[] {"normal", "phone", "mail", "im"}) {
			if (!profile.has(list)) {
				profile.put(list, new JSONArray());
			}
		}
		return profile;
	}

	/** The share keys of a comma-joined list the app sends, empty ones dropped; null if one is no rule. */
	static JSONArray shares(JSONObject data, String joined) {
		JSONArray out = new JSONArray();
		for (String key : joined.split(",")) {
			key = key.trim();
			if (key.isEmpty()) {
				continue;
			}
			if (rule(data, key) == null) {
				return null;
			}
			out.put(key);
		}
		return out;
	}

	static JSONObject rule(JSONObject data, String key) {
		JSONArray rules = data.optJSONArray("shareRules");
		for (int i = 0; rules != null && i < rules.length(); i++) {
			if (key.equals(rules.optJSONObject(i).optString("key"))) {
				return rules.optJSONObject(i);
			}
		}
		return null;
	}

	/** The item of a list with this id (ignoring case); null when none. */
	static JSONObject item(JSONArray list, String id) {
		for (int i = 0; i < list.length(); i++) {
			if (id.equalsIgnoreCase(list.optJSONObject(i).optString("id"))) {
				return list.optJSONObject(i);
			}
		}
		return null;
	}

	static JSONObject refuse(String reason) throws Exception {
		return new JSONObject().put("result", "0").put("reason", reason);
	}
}
