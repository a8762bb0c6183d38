package com.minonix.stub;

import org.json.JSONObject;

/**
 * Stand-in for the portal's signed-in user call (Urls.Get_Logined_User_URL), read by
 * LoginActivity into SeuMobileUtil.parseUser: the session's user, with "device" the MD5 of the
 * serial number the session was opened from.
 */
class LoginedUser implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject session = Sessions.session(request);
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		return answer(user, session.optString("serialNo"));
	}

	/** The answer for the user signed in from the device with this serial number. */
	static JSONObject answer(JSONObject user, String serialNo) throws Exception {
		JSONObject out = new JSONObject().put("userId", user.getLong("userId"))
				.put("username", user.optString("username")).put("loginName", user.optString("loginName"))
				.put("uxid", user.optString("uxid")).put("hasPhoto", user.optString("hasPhoto", "0"))
				.put("sex", user.optString("sex")).put("departmentId", user.optString("departmentId"))
				.put("identity", user.optString("identity")).put("groups", user.optString("groups"))
				.put("device", Sessions.md5(serialNo));
		return new JSONObject().put("result", "1").put("data", out);
	}
}
