package com.minonix.stub;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Stand-in for the portal's web login page at Urls.MI_Login_URL, which OauthLoginActivity opens in
 * its WebView (loginType OAuth) with serialNo, os, deviceName, name, apnsKey and miApnsKey. A GET
 * gives the login form (those values kept as hidden fields, web=1); its POST is checked as the
 * app's own login (Login); on success the answer sets the session cookie and its script hands the
 * session (the ssoCookie, URL-encoded) to the app's myLoginJsCall.closeWindow("1", ...); on a
 * refusal the form comes back with the reason. Other calls go to Login.
 * The same page at Urls.JluzhWeb_URL (/mobile/webLogin.mo, loginType WebView) ends instead through the
 * app's bridge, _suAndroidCall's WindowService.closeWindow, with the result OauthLoginActivity reads:
 * result 1, the user as Urls.Get_Logined_User_URL answers it, and userPwd.
 */
class WebLogin implements PortalServer.Handler {

	private static final String[] KEPT = {"serialNo", "os", "deviceName", "name", "apnsKey", "miApnsKey"};

	private final Login login;
	private final boolean window;

	WebLogin(Login login, boolean window) {
		this.login = login;
		this.window = window;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		if ("GET".equals(request.method)) {
			form(request, "");
			return null;
		}
		if (!"1".equals(request.param("web"))) {
			return login.handle(request);
		}
		login.handle(request);
		String ssoCookie = request.answerHeaders.remove("ssoCookie");
		String userPwd = request.answerHeaders.remove("userPwd");
		if (request.status != 200 || ssoCookie == null) {
			String reason = request.answerHeaders.remove("loginErrCode");
			request.answerHeaders.remove("loginErrorText");
			request.status = 200;
			form(request, "登录失败（" + reason + "）");
			return null;
		}
		JSONObject cookie = new org.json.JSONArray(ssoCookie).getJSONObject(0);
		request.answerHeaders.put("Set-Cookie", cookie.getString("cookieName") + "=" + cookie.getString("cookieValue") + "; Path=/");
		if (window) {
			JSONObject result = new JSONObject().put("result", 1).put("userPwd", userPwd).put("user",
					LoginedUser.answer(Sessions.findUser(request.server.data(), request.param("username")), request.param("serialNo")));
			JSONObject close = new JSONObject().put("service", "WindowService").put("action", "closeWindow")
					.put("params", new JSONObject().put("result", result.toString())).put("callback", "");
			Pages.html(request, "<html><body><script>_suAndroidCall.exec(" + JSONObject.quote(close.toString()) + ");</script></body></html>");
			return null;
		}
		Pages.html(request, "<html><body><script>myLoginJsCall.closeWindow('1', '"
				+ URLEncoder.encode(ssoCookie, "UTF-8") + "');</script></body></html>");
		return null;
	}

	private static void form(PortalServer.Request request, String message) throws Exception {
		StringBuilder html = new StringBuilder("<html><body><p class=\"error\">").append(message)
				.append("</p><form method=\"post\" action=\"").append(request.path).append("\">")
				.append("<input type=\"hidden\" name=\"web\" value=\"1\">");
		for (String name : KEPT) {
			html.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
					.append(request.param(name).replace("\"", "&quot;").replace("<", "&lt;")).append("\">");
		}
		html.append("<input name=\"username\"><input name=\"password\" type=\"password\">")
				.append("<button type=\"submit\">登录</button></form></body></html>");
		Pages.html(request, html.toString());
	}
}
