package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The stand-in portal's sign-in state: its users (data "users", each with loginName, password…),
 * the sessions it opened (data "sessions": token → userId and serialNo), handed to the app in the
 * ssoCookie header as LoginService.parseCookie reads it, and read back from the Cookie header.
 */
public class Sessions {

	public static final String COOKIE = "portalSession";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The user with this login name, or with this mobile number (code login); null when none. */
	public static JSONObject findUser(JSONObject data, String name) {
		JSONArray users = data.optJSONArray("users");
		for (int i = 0; users != null && i < users.length() && name.length() > 0; i++) {
			JSONObject user = users.optJSONObject(i);
			if (name.equals(user.optString("loginName")) || name.equals(user.optString("mobile"))) {
				return user;
			}
		}
		return null;
	}

	public static String token() {
		return new BigInteger(130, RANDOM).toString(32);
	}

	/** Opens a session for the user on this device and sets the ssoCookie header of the answer. */
	public static String open(PortalServer.Request request, JSONObject user, String serialNo) throws Exception {
		JSONObject data = request.server.data();
		JSONObject sessions = data.optJSONObject("sessions");
		if (sessions == null) {
			sessions = new JSONObject();
			data.put("sessions", sessions);
		}
		String token = token();
		sessions.put(token, new JSONObject().put("userId", user.getLong("userId")).put("serialNo", serialNo));
		Devices.signedIn(request, user, serialNo);
		request.server.xmpp().signedIn(user, serialNo, request.param("deviceName"));
		JSONObject cookie = new JSONObject().put("cookieName", COOKIE).put("cookieValue", token)
				.put("cookieDomain", URI.create(request.server.address()).getHost()).put("cookiePath", "/");
		request.answerHeaders.put("ssoCookie", new JSONArray().put(cookie).toString());
		return token;
	}

	/** The session the request's cookie names; null when it names none. */
	public static JSONObject session(PortalServer.Request request) {
		JSONObject sessions = request.server.data().optJSONObject("sessions");
		for (String part : request.header("Cookie").split(";")) {
			String[] pair = part.trim().split("=", 2);
			if (sessions != null && pair.length == 2 && COOKIE.equals(pair[0]) && sessions.has(pair[1])) {
				return sessions.optJSONObject(pair[1]);
			}
		}
		return null;
	}

	/** The signed-in user of the request; null when its cookie names no session. */
	public static JSONObject user(PortalServer.Request request) {
		JSONObject session = session(request);
		JSONArray users = request.server.data().optJSONArray("users");
		for (int i = 0; session != null && users != null && i < users.length(); i++) {
			if (users.optJSONObject(i).optLong("userId") == session.optLong("userId")) {
				return users.optJSONObject(i);
			}
		}
		return null;
	}

	/** The refusal the app shows for a signed-out request. */
	public static JSONObject notSignedIn() throws Exception {
		return new JSONObject().put("result", "0").put("reason", "未登录或登录已失效");
	}

	/** Lower-case hex MD5, as the app keys a device (util.MdUtil). */
	public static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
