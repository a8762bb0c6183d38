package com.minonix.stub;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the campus network's login portal, which WifiService (the home page's Wi-Fi card)
 * and AutoWifi call with a signed query (Urls.Wifi_State, Urls.Wifi_Login): username, password,
 * timestamp (ms) and sign = MD5 of "k=v&..." over the others sorted by name. A wrong sign or a
 * stamp older than five minutes gets reply_code 3. The state answers reply_code 0 with
 * userinfo.acctstarttime (ms) once this network is logged in (the data's "campusWifi"), else 2;
 * a login marks it logged in (reply_code 1).
 */
class CampusWifi implements PortalServer.Handler {

	private final boolean login;

	CampusWifi(boolean login) {
		this.login = login;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		Map<String, String> signed = new TreeMap<String, String>(request.params);
		String sign = signed.remove("sign");
		StringBuilder plain = new StringBuilder();
		for (Map.Entry<String, String> e : signed.entrySet()) {
			plain.append(plain.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		}
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(plain.toString().getBytes("UTF-8"))));
		long stamp = Long.parseLong("0" + request.param("timestamp"));
		if (!md5.equals(sign) || request.param("username").isEmpty() || Math.abs(System.currentTimeMillis() - stamp) > 5 * 60 * 1000L) {
			return new JSONObject().put("reply_code", 3).put("reply_msg", "认证参数无效");
		}
		JSONObject data = request.server.data();
		JSONObject wifi = data.optJSONObject("campusWifi");
		if (wifi == null) {
			wifi = new JSONObject();
			data.put("campusWifi", wifi);
		}
		if (login) {
			wifi.put("acctstarttime", System.currentTimeMillis());
			return new JSONObject().put("reply_code", 1).put("reply_msg", "登录成功");
		}
		if (!wifi.has("acctstarttime")) {
			return new JSONObject().put("reply_code", 2).put("reply_msg", "未登录");
		}
		return new JSONObject().put("reply_code", 0).put("reply_msg", "已登录")
				.put("userinfo", new JSONObject().put("acctstarttime", wifi.getLong("acctstarttime")));
	}
}
