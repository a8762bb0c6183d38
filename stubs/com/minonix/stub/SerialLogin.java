package com.minonix.stub;

import org.json.JSONObject;

/**
 * Stand-in for the portal's silent re-login (Urls.Serial_Login, sent by
 * LoginService.tryLoginWithSerial): serialNo, username and as password the userPwd secret the
 * login handed to that device. 200 with a new session in ssoCookie, or 401 with loginErrCode
 * 20001 (no such user or secret) / 20002 (user disabled).
 */
class SerialLogin implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.findUser(request.server.data(), request.param("username"));
		String serialNo = request.param("serialNo");
		JSONObject keys = user == null ? null : user.optJSONObject("serialKeys");
		if (keys == null || serialNo.isEmpty() || request.param("password").isEmpty()
				|| !request.param("password").equals(keys.optString(serialNo))) {
			return Login.refuse(request, "20001", null);
		}
		if (!"active".equals(user.optString("state", "active"))) {
			return Login.refuse(request, "20002", null);
		}
		Sessions.open(request, user, serialNo);
		return new JSONObject().put("result", "1");
	}
}
