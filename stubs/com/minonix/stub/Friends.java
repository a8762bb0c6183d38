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

	/** The owner's group with this id; null when none. */
	static JSONObject group(JSONObject own, long id) throws Exception {
		JSONArray groups = own.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			if (groups.getJSONObject(i).getLong("id") == id) {
				return groups.getJSONObject(i);
			}
		}
		return null;
	}

	/** The group holding the owner's friend entry for this user; null when the user is no friend. */
	static JSONObject groupOf(JSONObject own, long userId) throws Exception {
		JSONArray groups = own.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONArray list = groups.getJSONObject(i).optJSONArray("friends");
			for (int j = 0; list != null && j < list.length(); j++) {
				if (list.getJSONObject(j).getLong("userId") == userId) {
					return groups.getJSONObject(i);
				}
			}
		}
		return null;
	}

	/** The owner's friend entry for this user; null when the user is no friend. */
	static JSONObject entry(JSONObject own, long userId) throws Exception {
		JSONObject group = groupOf(own, userId);
		JSONArray list = group == null ? new JSONArray() : group.getJSONArray("friends");
		for (int j = 0; j < list.length(); j++) {
			if (list.getJSONObject(j).getLong("userId") == userId) {
				return list.getJSONObject(j);
			}
		}
		return null;
	}

	/** Takes the owner's friend entry for this user out of its group; null when the user is no friend. */
	static JSONObject take(JSONObject own, long userId) throws Exception {
		JSONObject group = groupOf(own, userId);
		JSONArray list = group == null ? new JSONArray() : group.getJSONArray("friends");
		for (int j = 0; j < list.length(); j++) {
			if (list.getJSONObject(j).getLong("userId") == userId) {
				return (JSONObject) list.remove(j);
			}
		}
		return null;
	}

	/** One more than the largest "id" of the items the key holds in every owner's groups (ids are the portal's, not an owner's). */
	static long nextId(JSONObject data, String key) throws Exception {
		long max = 0;
		JSONObject all = data.optJSONObject("friendGroups");
		for (java.util.Iterator<String> owners = all == null ? null : all.keys(); owners != null && owners.hasNext();) {
			JSONArray groups = all.getJSONObject(owners.next()).getJSONArray("groups");
			for (int i = 0; i < groups.length(); i++) {
				JSONArray items = key == null ? new JSONArray().put(groups.getJSONObject(i)) : groups.getJSONObject(i).optJSONArray(key);
				for (int j = 0; items != null && j < items.length(); j++) {
					max = Math.max(max, items.getJSONObject(j).getLong("id"));
				}
			}
		}
		return max + 1;
	}

	/** A change to the owner's friends: the version the friend list answers moves on by one. */
	static void changed(JSONObject own) throws Exception {
		own.put("version", own.optLong("version", 1) + 1);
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
