package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's phone binding (Urls.Suda_Send_ValidateCode_URL and
 * Urls.Suda_BindOrCancel_User_Phone_URL), as BindingPhoneNumberActivity and
 * CancelBindingPhoneActivity send them. A code is sent for mobilePhone (status 0: to bind a number no
 * user has, 1: to unbind a bound one) and kept in data "phoneCodes". With the session, type bindPhone
 * or cancelBindPhone and the matching code set or clear the user's "mobile"; the code is then used up.
 */
class PhoneBinding implements PortalServer.Handler {

	private final boolean send;

	PhoneBinding(boolean send) {
		this.send = send;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject data = request.server.data();
		String phone = request.param("mobilePhone");
		if (!phone.matches("1\\d{10}")) {
			return Profiles.refuse("请输入正确的手机号");
		}
		JSONObject codes = data.optJSONObject("phoneCodes");
		if (codes == null) {
			codes = new JSONObject();
			data.put("phoneCodes", codes);
		}
		JSONObject owner = owner(data, phone);
		if (send) {
			boolean unbind = "1".equals(request.param("status"));
			if (unbind == (owner == null)) {
				return Profiles.refuse(unbind ? "该手机号未绑定" : "该手机号已被绑定");
			}
			String code = String.format("%06d", (int) (Math.random() * 1000000));
			codes.put(phone, new JSONObject().put("code", code).put("unbind", unbind));
			return new JSONObject().put("result", "1").put("data", new JSONObject().put("mobilePhone", phone)).put("code", code);
		}
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		boolean unbind = "cancelBindPhone".equals(request.param("type"));
		JSONObject sent = codes.optJSONObject(phone);
		if (sent == null || sent.optBoolean("unbind") != unbind || !sent.optString("code").equals(request.param("code"))) {
			return Profiles.refuse("验证码不正确");
		} else if (unbind ? owner != user : owner != null) {
			return Profiles.refuse(unbind ? "该手机号不是您绑定的" : "该手机号已被绑定");
		}
		codes.remove(phone);
		if (unbind) {
			user.remove("mobile");
		} else {
			user.put("mobile", phone);
		}
		return new JSONObject().put("result", "1").put("data", new JSONObject().put("mobilePhone", unbind ? "" : phone));
	}

	private static JSONObject owner(JSONObject data, String phone) {
		JSONArray users = data.optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++) {
			if (phone.equals(users.optJSONObject(i).optString("mobile"))) {
				return users.optJSONObject(i);
			}
		}
		return null;
	}
}
