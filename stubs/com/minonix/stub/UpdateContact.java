package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's directory sync (Urls.UpdateContact_URL), read by ContactUtilNew through
 * UpdateDeptUserParser: without "version" the whole directory ("needclear" 1, every org and user
 * created); with one, only the departments and users whose "contactVersion" is newer (updated, or
 * deleted when marked "deleted"). The answer's version is the newest one in the data; "top" names
 * the departments without a parent, and each org's "path" its ids from the top ("/1/12/"), on which the
 * app selects a department's subtree. Keys come before "orgs" and "users", which come last.
 */
class UpdateContact implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		if (Sessions.user(request) == null) {
			return Sessions.notSignedIn();
		}
		JSONObject data = request.server.data();
		boolean all = request.param("version").isEmpty();
		long since = all ? 0 : Long.parseLong(request.param("version"));
		JSONArray depts = data.getJSONArray("departments");
		JSONArray users = data.getJSONArray("users");
		long newest = 0;
		StringBuilder top = new StringBuilder();
		JSONArray orgs = new JSONArray();
		for (int i = 0; i < depts.length(); i++) {
			JSONObject d = depts.getJSONObject(i);
			long version = d.optLong("contactVersion", 1);
			newest = Math.max(newest, version);
			boolean deleted = d.optBoolean("deleted");
			if (d.optLong("parentId") == 0 && !deleted) {
				top.append(top.length() == 0 ? "" : ",").append(d.getLong("id"));
			}
			if (all ? deleted : version <= since) {
				continue;
			}
			orgs.put(new JSONObject().put("id", d.getLong("id")).put("parentId", d.optLong("parentId"))
					.put("name", d.getString("name")).put("path", path(depts, d.getLong("id"))).put("sort", d.optInt("sort"))
					.put("operator", operator(all, deleted)));
		}
		JSONArray people = new JSONArray();
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			long version = u.optLong("contactVersion", 1);
			newest = Math.max(newest, version);
			boolean deleted = u.optBoolean("deleted");
			if (u.optString("departmentId").isEmpty() || (all ? deleted : version <= since)) {
				continue;
			}
			people.put(new JSONObject().put("id", u.getLong("userId")).put("userName", u.getString("username"))
					.put("loginName", u.getString("loginName")).put("pinyin", u.optString("pinyin"))
					.put("hasPhoto", u.optString("hasPhoto", "0")).put("Gender", u.optString("sex"))
					.put("Phone", u.optString("mobile")).put("sort", u.optInt("sort"))
					.put("orgIds", u.getString("departmentId")).put("operator", operator(all, deleted)));
		}
		return new JSONObject().put("result", "1").put("version", String.valueOf(newest)).put("top", top.toString())
				.put("needclear", all ? 1 : 0).put("count", orgs.length() + people.length()).put("orgs", orgs).put("users", people);
	}

	private static String path(JSONArray depts, long id) throws Exception {
		for (int i = 0; i < depts.length(); i++) {
			JSONObject d = depts.getJSONObject(i);
			if (d.getLong("id") == id) {
				return (d.optLong("parentId") == 0 ? "/" : path(depts, d.optLong("parentId"))) + id + "/";
			}
		}
		return "/";
	}

	private static int operator(boolean all, boolean deleted) {
		return deleted ? 2 : all ? 0 : 1;
	}
}
