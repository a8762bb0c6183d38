package com.minonix.stub;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Stand-in for the portal's login (Urls.MI_Login_URL), as LoginService.doLogin,
 * LoginActivity.getCode and RelativelyLoginActivity.getCode send it. code=1 with a username: issues a
 * one-time code (answer "code", and a "data" object with it, which the dialog-style login reads).
 * Otherwise username and password (code=3: the one-time code) are checked against the user's data:
 * 200 with headers ssoCookie (a new session) and userPwd (a secret for this device's later
 * Serial_Login), or 401 with header loginErrCode (and loginErrorText, URL-encoded) as LoginActivity
 * reads them. Five wrong passwords in a row lock the account for three minutes.
 */
class Login implements PortalServer.Handler {

	static final int MAX_FAILURES = 5;
	static final long LOCK_MILLIS = 3 * 60 * 1000L;

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.findUser(request.server.data(), request.param("username"));
		if ("1".equals(request.param("code"))) {
			if (user == null) {
				return new JSONObject().put("result", "0").put("reason", "用户不存在");
			}
			String code = String.format("%06d", (int) (Math.random() * 1000000));
			user.put("smsCode", code);
			return new JSONObject().put("result", "1").put("code", code).put("data", new JSONObject().put("code", code));
		}
		String password = request.param("password");
		if (user == null || password.isEmpty()) {
			return refuse(request, "20001", null);
		}
		String state = user.optString("state", "active");
		if ("disabled".equals(state)) {
			return refuse(request, "20002", null);
		} else if ("left".equals(state)) {
			return refuse(request, "20004", null);
		} else if ("forbidden".equals(state)) {
			return refuse(request, "20005", null);
		}
		long lockedUntil = user.optLong("lockedUntil");
		if (lockedUntil > System.currentTimeMillis()) {
			return locked(request, lockedUntil);
		}
		boolean right = "3".equals(request.param("code"))
				? password.equals(user.optString("smsCode")) : password.equals(user.optString("password"));
		if (!right) {
			int failures = user.optInt("failures") + 1;
			user.put("failures", failures);
			if (failures >= MAX_FAILURES) {
				user.put("failures", 0).put("lockedUntil", System.currentTimeMillis() + LOCK_MILLIS);
				return locked(request, user.getLong("lockedUntil"));
			}
			return refuse(request, "20001", null);
		}
		user.remove("smsCode");
		user.put("failures", 0);
		String serialNo = request.param("serialNo");
		Sessions.open(request, user, serialNo);
		JSONObject keys = user.optJSONObject("serialKeys");
		if (keys == null) {
			keys = new JSONObject();
			user.put("serialKeys", keys);
		}
		String secret = Sessions.token();
		keys.put(serialNo, secret);
		request.answerHeaders.put("userPwd", secret);
		return new JSONObject().put("result", "1");
	}

	private static JSONObject locked(PortalServer.Request request, long until) throws Exception {
		long minutes = Math.max(1, (until - System.currentTimeMillis() + 59999) / 60000);
		return refuse(request, "20010", "登录账号已锁定，请" + minutes + "分钟后再试一次");
	}

	static JSONObject refuse(PortalServer.Request request, String errCode, String text) throws Exception {
		request.status = 401;
		request.answerHeaders.put("loginErrCode", errCode);
		if (text != null) {
			request.answerHeaders.put("loginErrorText", URLEncoder.encode(text, "UTF-8"));
		}
		return new JSONObject().put("result", "0").put("reason", errCode);
	}
}
