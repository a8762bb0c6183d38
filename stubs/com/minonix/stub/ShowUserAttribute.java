package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's card of another user (Urls.ShowUserAttribute_URL, param userId), read by
 * ContactUserDetailActivity: that user's attributes ("normal", "phone", "mail", "im", each id, name
 * and value) that its share rules open to the signed-in viewer: "a" to all, "dept" to the same
 * department, "teacher" to staff (identity "1"). Unshared attributes are left out. "remark" is the
 * viewer's note name for that user when a friend, else empty.
 */
class ShowUserAttribute implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject viewer = Sessions.user(request);
		if (viewer == null) {
			return Sessions.notSignedIn();
		}
		JSONObject data = request.server.data();
		JSONObject target = null;
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (String.valueOf(users.getJSONObject(i).getLong("userId")).equals(request.param("userId"))) {
				target = users.getJSONObject(i);
			}
		}
		if (target == null) {
			return Profiles.refuse("用户不存在");
		}
		JSONObject profiles = data.optJSONObject("profiles");
		JSONObject profile = profiles == null ? null : profiles.optJSONObject(String.valueOf(target.getLong("userId")));
		JSONObject out = new JSONObject().put("hasPhoto", target.optString("hasPhoto", "0"));
		for (String list : new String[] {"normal", "phone", "mail", "im"}) {
			JSONArray items = profile == null ? null : profile.optJSONArray(list);
			JSONArray shown = new JSONArray();
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				if (opens(item.optJSONArray("shares"), viewer, target)) {
					shown.put(new JSONObject().put("id", item.getString("id")).put("name", item.optString("name"))
							.put("value", item.optString("value")));
				}
			}
			out.put(list, shown);
		}
		JSONObject friend = Friends.entry(Friends.of(data, viewer.getLong("userId")), target.getLong("userId"));
		out.put("remark", friend == null ? "" : friend.optString("noteName"));
		return new JSONObject().put("result", "1").put("data", out);
	}

	private static boolean opens(JSONArray shares, JSONObject viewer, JSONObject target) {
		for (int i = 0; shares != null && i < shares.length(); i++) {
			String key = shares.optString(i);
			if ("a".equals(key)
					|| "dept".equals(key) && viewer.optString("departmentId").equals(target.optString("departmentId"))
					|| "teacher".equals(key) && "1".equals(viewer.optString("identity"))) {
				return true;
			}
		}
		return false;
	}
}
