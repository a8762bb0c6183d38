package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in portal's groups as the group calls check them (data "clusters": boxId, groupName,
 * createrId, createrName, createTime, type and "members": userId, userName, userLevel), and the
 * lists it keeps per group under a key of its own (boxId → list).
 */
class ClusterAccess {

	static JSONObject cluster(JSONObject data, String boxId) {
		JSONArray all = data.optJSONArray("clusters");
		for (int i = 0; all != null && i < all.length(); i++) {
			if (boxId.equals(all.optJSONObject(i).optString("boxId"))) {
				return all.optJSONObject(i);
			}
		}
		return null;
	}

	/** -1 for someone outside the group, else the member's level; the creator is the master (2). */
	static int level(JSONObject cluster, long userId) {
		if (cluster == null) {
			return -1;
		}
		if (String.valueOf(userId).equals(cluster.optString("createrId"))) {
			return 2;
		}
		JSONArray members = cluster.optJSONArray("members");
		for (int i = 0; members != null && i < members.length(); i++) {
			if (members.optJSONObject(i).optLong("userId") == userId) {
				return members.optJSONObject(i).optInt("userLevel");
			}
		}
		return -1;
	}

	/** The group's list under the key, made empty on first use. */
	static JSONArray list(JSONObject data, String key, String boxId) throws Exception {
		if (!data.has(key)) {
			data.put(key, new JSONObject());
		}
		if (!data.getJSONObject(key).has(boxId)) {
			data.getJSONObject(key).put(boxId, new JSONArray());
		}
		return data.getJSONObject(key).getJSONArray(boxId);
	}

	/** The entry of the list whose field has the value; null when none. */
	static JSONObject find(JSONArray list, String field, String value) {
		for (int i = 0; i < list.length(); i++) {
			if (value.equals(list.optJSONObject(i).optString(field))) {
				return list.optJSONObject(i);
			}
		}
		return null;
	}

	/** The next id of the counter in data, from the start given. */
	static String nextId(JSONObject data, String counter, long start) throws Exception {
		long id = data.optLong(counter, start) + 1;
		data.put(counter, id);
		return String.valueOf(id);
	}
}
