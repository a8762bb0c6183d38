package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the group-send receivers by organisation, as GroupMsgOrgContacterActivity and
 * GroupMsgOrgUserSerarchActivity call them for the role chosen (type 1: ouId, a department of the
 * user's "groupSendRoles"; type 0: the user's own id): Urls.FetchOrg17_5_Url (data {orgs: deptId,
 * deptName, parentDeptId, hasPerm; tops: the role's department}, from data "departments"),
 * Urls.FetchUser17_5_Url (parentId, pageSize, page: the users of a department, userId, userName,
 * hasPhoto, orgId) and Urls.QueryOrgUser_URL (keyWord in the user's name or login, within the
 * role's departments, paged: userId, userName, headUrl, orgId).
 */
class GroupSendOrgs implements PortalServer.Handler {

	enum Call { ORGS, USERS, SEARCH }

	private final Call call;

	GroupSendOrgs(Call call) {
		this.call = call;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		JSONObject data = request.server.data();
		JSONArray out = new JSONArray();
		if (call == Call.USERS) {
			List<JSONObject> users = users(data, String.valueOf(request.param("parentId")), "");
			int size = Integer.parseInt(request.param("pageSize"));
			for (int i = (Integer.parseInt(request.param("page")) - 1) * size; i >= 0 && i < users.size() && out.length() < size; i++) {
				JSONObject one = users.get(i);
				out.put(new JSONObject().put("userId", one.getLong("userId")).put("userName", one.optString("username"))
						.put("hasPhoto", one.optString("hasPhoto", "0")).put("orgId", one.optString("departmentId")));
			}
			return new JSONObject().put("result", "1").put("data", out);
		}
		JSONArray roles = data.optJSONObject("groupSendRoles") == null ? null
				: data.getJSONObject("groupSendRoles").optJSONArray(String.valueOf(user.getLong("userId")));
		// type 0 sends as the user (a role without a department), type 1 for one of the role's departments
		boolean own = "0".equals(request.param("type")) && String.valueOf(user.getLong("userId")).equals(request.param("ouId"));
		String top = null;
		for (int i = 0; roles != null && i < roles.length(); i++) {
			JSONObject role = roles.getJSONObject(i);
			if ("1".equals(role.optString("type")) && !own && request.param("ouId").equals(role.optString("orgId"))) {
				top = role.optString("orgId");
			} else if (!"1".equals(role.optString("type")) && own) {
				top = "0";
			}
		}
		if (top == null) {
			return Profiles.refuse("没有群发权限");
		}
		List<String> depts = new ArrayList<String>();
		subtree(data, top, depts);
		if (call == Call.ORGS) {
			JSONArray tops = new JSONArray();
			JSONArray all = data.getJSONArray("departments");
			for (int i = 0; i < all.length(); i++) {
				JSONObject dept = all.getJSONObject(i);
				if (depts.contains(dept.optString("id"))) {
					out.put(new JSONObject().put("deptId", dept.getLong("id")).put("deptName", dept.optString("name"))
							.put("parentDeptId", dept.getLong("parentId")).put("hasPerm", "1"));
					if (dept.optString(own ? "parentId" : "id").equals(top)) {
						tops.put(dept.getLong("id"));
					}
				}
			}
			return new JSONObject().put("result", "1").put("data", new JSONObject().put("orgs", out).put("tops", tops));
		}
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (String dept : depts) {
			found.addAll(users(data, dept, request.param("keyWord").trim()));
		}
		int size = Integer.parseInt(request.param("pageSize"));
		for (int i = (Integer.parseInt(request.param("page")) - 1) * size; i >= 0 && i < found.size() && out.length() < size; i++) {
			JSONObject one = found.get(i);
			out.put(new JSONObject().put("userId", one.getLong("userId")).put("userName", one.optString("username"))
					.put("headUrl", "/_ids/parsePicServlet?userId=" + one.getLong("userId")).put("orgId", one.optString("departmentId")));
		}
		return new JSONObject().put("result", "1").put("data", out);
	}

	/** The department and those under it (for "0": every department). */
	private static void subtree(JSONObject data, String id, List<String> out) {
		if (!id.equals("0")) {
			out.add(id);
		}
		JSONArray all = data.optJSONArray("departments");
		for (int i = 0; all != null && i < all.length(); i++) {
			if (id.equals(all.optJSONObject(i).optString("parentId"))) {
				subtree(data, all.optJSONObject(i).optString("id"), out);
			}
		}
	}

	/** The users of the department whose name or login holds the word. */
	private static List<JSONObject> users(JSONObject data, String deptId, String word) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray all = data.optJSONArray("users");
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject one = all.optJSONObject(i);
			if (deptId.equals(one.optString("departmentId"))
					&& (one.optString("username").contains(word) || one.optString("loginName").contains(word))) {
				out.add(one);
			}
		}
		return out;
	}
}
