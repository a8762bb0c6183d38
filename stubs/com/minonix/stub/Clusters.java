package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in portal's groups (data "clusters": boxId without "b:", groupName, createrId,
 * createrName, createTime, type and members {userId, userName, pinyin, userLevel: 2 owner,
 * 1 manager, 0 member}) and Urls.GROUP_QUERY_LIST_URL (ownerId: the signed-in user's id): the
 * groups the user is a member of, each with its members, as MsgClusterActivity reads them.
 * A message to "b:&lt;boxId&gt;" goes to the group's members (see XmppServer and Messages).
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
		JSONArray members = cluster.optJSONArray("members");
		for (int i = 0; members != null && i < members.length(); i++) {
			if (("u:" + members.optJSONObject(i).optString("userId")).equals(user)) {
				return true;
			}
		}
		return false;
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
