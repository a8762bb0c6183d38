package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the friend check (Urls.Check_Friend_By_Id_URL, param userId), read by
 * ContactUserDetailActivity: "1" with the friend row (its groupId -10 when blacklisted) when the
 * signed-in user has that user among the friends, else "2".
 */
class CheckFriend implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		JSONArray groups = Friends.of(request.server.data(), user.getLong("userId")).getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONArray list = groups.getJSONObject(i).optJSONArray("friends");
			for (int j = 0; list != null && j < list.length(); j++) {
				if (String.valueOf(list.getJSONObject(j).getLong("userId")).equals(request.param("userId"))) {
					return new JSONObject().put("result", "1")
							.put("data", Friends.row(request.server.data(), list.getJSONObject(j), groups.getJSONObject(i).getLong("id")));
				}
			}
		}
		return new JSONObject().put("result", "2");
	}
}
