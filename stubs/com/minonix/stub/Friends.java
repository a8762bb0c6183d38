package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in portal's friends (data "friendGroups": owner's userId → "version" and "groups", each
 * group id, name, sort, isSystem, isBlackList and "friends": id, userId, noteName), with the
 * friend rows the app reads, filled from the user's own data.
 */
class Friends {

	/** The owner's friend groups, made empty on first use. */
	static JSONObject of(JSONObject data, long ownerId) throws Exception {
		JSONObject all = data.optJSONObject("friendGroups");
		if (all == null) {
			all = new JSONObject();
			data.put("friendGroups", all);
		}
		String id = String.valueOf(ownerId);
		if (!all.has(id)) {
			all.put(id, new JSONObject().put("version", 1).put("groups", new JSONArray()));
		}
		return all.getJSONObject(id);
	}

	/** A friend as the app reads it: the entry's ids and remark, the user's name, login and phones. */
	static JSONObject row(JSONObject data, JSONObject friend, long groupId) throws Exception {
		JSONObject user = userById(data, friend.getLong("userId"));
		return new JSONObject().put("id", friend.getLong("id")).put("userId", friend.getLong("userId")).put("groupId", groupId)
				.put("noteName", friend.optString("noteName")).put("userName", user.optString("username"))
				.put("loginName", user.optString("loginName")).put("iconUrl", user.optString("iconUrl"))
				.put("hasPhoto", user.optString("hasPhoto", "0")).put("sex", user.optString("sex"))
				.put("mobilePhone", user.optString("mobile")).put("telePhone", user.optString("telephone"))
				.put("email", user.optString("email")).put("pinyin", user.optString("pinyin"))
				.put("isActivated", user.optString("isActivated", "1"));
	}

	static JSONObject userById(JSONObject data, long userId) throws Exception {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getLong("userId") == userId) {
				return users.getJSONObject(i);
			}
		}
		return new JSONObject();
	}
}
