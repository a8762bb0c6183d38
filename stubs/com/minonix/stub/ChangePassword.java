package com.minonix.stub;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the portal's change-password page (Urls.Jluzh_Change_Password), which
 * JluzhChangePwdActivity shows in its web view with the session cookie. GET: the page, a form of
 * oldPassword, newPassword and confirmPassword posted back here. POST: checks the signed-in user's
 * old password and that both new ones match and are not empty, then stores the new one, which the
 * Login call checks from then on.
 */
class ChangePassword implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		if ("GET".equals(request.method)) {
			request.answerHeaders.put("Content-Type", "text/html; charset=utf-8");
			request.file = ("<html><body><form method=\"post\">"
					+ "<input type=\"password\" name=\"oldPassword\"/><input type=\"password\" name=\"newPassword\"/>"
					+ "<input type=\"password\" name=\"confirmPassword\"/><input type=\"submit\" value=\"修改\"/>"
					+ "</form></body></html>").getBytes(StandardCharsets.UTF_8);
			return new JSONObject();
		}
		String password = request.param("newPassword");
		if (!request.param("oldPassword").equals(user.optString("password"))) {
			return Profiles.refuse("原密码不正确");
		} else if (password.isEmpty() || !password.equals(request.param("confirmPassword"))) {
			return Profiles.refuse("两次输入的新密码不一致");
		}
		user.put("password", password);
		return new JSONObject().put("result", "1");
	}
}
