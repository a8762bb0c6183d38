package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the calls on the signed-in user's friend groups (data "friendGroups", see Friends),
 * read by GroupManageActivity: ADD (Urls.AddGroup_URL: groupName; answers the new group's id, name
 * and sort, placed after the others), RENAME (Update_Group_Name_URL: groupName, groupId), DELETE
 * (DeleteGroups_URL: groupIds, a JSON array; their friends go to the default group -1) and ADJUST
 * (AdjustFriendGroup_URL: groupAdjust, a JSON array of groupId and sort, the top group's the
 * highest; kept as places after the default group, which the list answers ascending). The system groups (-1,
 * -10) are refused. Each change moves the friend list's version on.
 */
class FriendGroups implements PortalServer.Handler {

	enum Call { ADD, RENAME, DELETE, ADJUST }

	private final Call call;

	FriendGroups(Call call) {
		this.call = call;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		JSONObject own = Friends.of(request.server.data(), user.getLong("userId"));
		JSONArray groups = own.getJSONArray("groups");
		JSONObject answer = new JSONObject().put("result", "1");
		if (call == Call.ADD) {
			int sort = 0;
			for (int i = 0; i < groups.length(); i++) {
				if (!"1".equals(groups.getJSONObject(i).optString("isSystem"))) {
					sort = Math.max(sort, groups.getJSONObject(i).optInt("sort") + 1);
				}
			}
			JSONObject group = new JSONObject().put("id", Friends.nextId(request.server.data(), null))
					.put("name", request.param("groupName")).put("sort", sort).put("friends", new JSONArray());
			groups.put(group);
			answer.put("data", new JSONObject().put("id", group.getLong("id")).put("name", group.getString("name")).put("sort", sort));
		} else if (call == Call.RENAME) {
			JSONObject group = own(own, request.param("groupId"));
			if (group == null) {
				return refused();
			}
			group.put("name", request.param("groupName"));
		} else if (call == Call.DELETE) {
			JSONArray ids = new JSONArray(request.param("groupIds"));
			for (int i = 0; i < ids.length(); i++) {
				JSONObject group = own(own, ids.getString(i));
				if (group == null) {
					return refused();
				}
				JSONArray friends = group.getJSONArray("friends");
				for (int j = 0; j < friends.length(); j++) {
					Friends.group(own, -1).getJSONArray("friends").put(friends.get(j));
				}
				for (int j = 0; j < groups.length(); j++) {
					if (groups.get(j) == group) {
						groups.remove(j);
					}
				}
			}
		} else {
			JSONArray sorts = new JSONArray(request.param("groupAdjust"));
			for (int i = 0; i < sorts.length(); i++) {
				JSONObject group = own(own, sorts.getJSONObject(i).getString("groupId"));
				if (group != null) {
					group.put("sort", sorts.length() - sorts.getJSONObject(i).getInt("sort"));
				}
			}
		}
		Friends.changed(own);
		return answer;
	}

	/** The owner's own (not system) group with this id; null when none. */
	private static JSONObject own(JSONObject own, String id) throws Exception {
		JSONObject group = id.matches("\\d+") ? Friends.group(own, Long.parseLong(id)) : null;
		return group == null || "1".equals(group.optString("isSystem")) ? null : group;
	}

	private static JSONObject refused() throws Exception {
		return new JSONObject().put("result", "0").put("reason", "分组不存在或不可修改");
	}
}
