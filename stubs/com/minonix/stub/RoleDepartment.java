package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the signed-in user's group-send roles (Urls.RoleDepartment_URL), kept in data
 * "groupSendRoles" (userId → [{type ("1": with a department), orgId, orgName}]). type 0, asked by
 * ContactsFragment and MessageFragment, answers result "1" when the user has a role, else "0";
 * type 1 (GroupMsgSelectRolesActivity) answers the roles as data.
 */
class RoleDepartment implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		JSONObject all = request.server.data().optJSONObject("groupSendRoles");
		JSONArray roles = all == null ? null : all.optJSONArray(String.valueOf(user.getLong("userId")));
		if (roles == null || roles.length() == 0) {
			return new JSONObject().put("result", "0").put("reason", "没有群发权限");
		}
		JSONObject answer = new JSONObject().put("result", "1");
		return "1".equals(request.param("type")) ? answer.put("data", roles) : answer;
	}
}
