package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in portal's groups (data "clusters": boxId without "b:", groupName, createrId,
 * createrName, createTime, type and members {userId, userName, pinyin, userLevel: 2 owner,
 * 1 manager, 0 member}) and Urls.GROUP_QUERY_LIST_URL (ownerId: the signed-in user's id): the
 * groups the user is a member of, each with its members, as MsgClusterActivity reads them.
 * A message to "b:&lt;boxId&gt;" goes to the group's members (see XmppServer and Messages). The
 * group calls check membership here, and keep their lists per group under keys of their own
 * (boxId → list).
 */
class Clusters implements PortalServer.Handler {

	/** The group of a box address "b:&lt;boxId&gt;"; null for any other address. */
	static JSONObject byAddress(JSONObject data, String address) {
		JSONArray all = data.optJSONArray("clusters");
		for (int i = 0; all != null && address.startsWith("b:") && i < all.length(); i++) {
			if (address.substring(2).equals(all.optJSONObject(i).optString("boxId"))) {
				return all.optJSONObject(i);
			}
		}
		return null;
	}

	/** Whether the user ("u:&lt;id&gt;") is a member of the group. */
	static boolean isMember(JSONObject cluster, String user) {
		return level(cluster, Long.parseLong(user.substring(2))) >= 0;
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

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		if (!String.valueOf(user.getLong("userId")).equals(request.param("ownerId"))) {
			return new JSONObject().put("result", "0").put("reason", "无权访问");
		}
		JSONArray all = request.server.data().optJSONArray("clusters");
		JSONArray out = new JSONArray();
		for (int i = 0; all != null && i < all.length(); i++) {
			if (isMember(all.getJSONObject(i), "u:" + user.getLong("userId"))) {
				out.put(all.getJSONObject(i));
			}
		}
		return new JSONObject().put("result", "1").put("data", out);
	}
}
