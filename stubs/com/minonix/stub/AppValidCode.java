package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the portal's app valid code (Urls.Get_App_Valid_Code), asked by
 * SeuMobileUtil.getAppValidCode before a signed-in user's web card or app page opens. Params: id
 * (the app), userId, uxid, group, device, ip; needs a session. Answers data "0" for an app the
 * data's "apps" doesn't hold, else the iportal.* parameters the app appends to the page's address:
 * timestamp (seconds), nonce, and signatures made with the data's "validCodeSecret"; the code
 * issued is kept in "validCodes" under appId_userId.
 */
class AppValidCode implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		JSONObject data = request.server.data();
		String appId = request.param("id");
		JSONArray apps = data.optJSONArray("apps");
		boolean known = false;
		for (int i = 0; apps != null && i < apps.length(); i++) {
			known |= appId.equals(apps.getJSONObject(i).optString("id"));
		}
		if (!known) {
			return new JSONObject().put("result", "1").put("data", "0");
		}
		String userId = String.valueOf(user.getLong("userId"));
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String nonce = Sessions.token();
		String secret = data.getString("validCodeSecret");
		JSONObject code = new JSONObject().put("iportal.timestamp", timestamp).put("iportal.nonce", nonce)
				.put("iportal.signature", sign(secret, appId + userId + timestamp + nonce))
				.put("iportal.signature2", sign(secret, user.optString("uxid") + timestamp + nonce))
				.put("iportal.ip", request.param("ip"))
				.put("iportal.signature3", sign(secret, request.param("device") + request.param("ip") + request.param("group") + timestamp))
				.put("iportal.device", request.param("device"))
				.put("iportal.group", request.param("group"));
		JSONObject issued = data.optJSONObject("validCodes");
		if (issued == null) {
			issued = new JSONObject();
			data.put("validCodes", issued);
		}
		issued.put(appId + "_" + userId, code);
		return new JSONObject().put("result", "1").put("data", code);
	}

	private static String sign(String secret, String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
		return String.format("%064x", new BigInteger(1, mac.doFinal(text.getBytes("UTF-8"))));
	}
}
