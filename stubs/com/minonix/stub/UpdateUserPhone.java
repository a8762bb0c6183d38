package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's profile-field save (Urls.Update_User_Phone_URL), as UpdateSexActivity,
 * UpdateSelfDescripActivity and UpdateDormitoryActivity send it: one of gender (1 男, 2 女),
 * selfIntro (at most 200 characters) or dormitory, with shares (share keys joined by commas; none:
 * not shared). Saves value and shares in the signed-in user's profile; a gender also becomes the
 * user's sex.
 */
class UpdateUserPhone implements PortalServer.Handler {

	static final int MAX_SELF_INTRO = 200;

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject profile = Profiles.of(request);
		if (profile == null) {
			return Sessions.notSignedIn();
		}
		String id;
		String name;
		String value;
		if (request.params.containsKey("gender")) {
			id = "Gender";
			name = "性别";
			value = request.param("gender");
			if (!"1".equals(value) && !"2".equals(value)) {
				return Profiles.refuse("性别无效");
			}
		} else if (request.params.containsKey("selfIntro")) {
			id = "selfIntro";
			name = "个人签名";
			value = request.param("selfIntro");
			if (value.length() > MAX_SELF_INTRO) {
				return Profiles.refuse("个人签名超过" + MAX_SELF_INTRO + "字");
			}
		} else if (request.params.containsKey("dormitory")) {
			id = "dormitory";
			name = "宿舍";
			value = request.param("dormitory");
		} else {
			return Profiles.refuse("没有要修改的信息");
		}
		JSONArray shares = Profiles.shares(request.server.data(), request.param("shares"));
		if (shares == null) {
			return Profiles.refuse("公开范围无效");
		}
		JSONArray normal = profile.getJSONArray("normal");
		JSONObject item = Profiles.item(normal, id);
		if (item == null) {
			item = new JSONObject().put("id", id).put("name", name);
			normal.put(item);
		}
		item.put("value", value).put("shares", shares);
		if ("Gender".equals(id)) {
			Sessions.user(request).put("sex", value);
		}
		return new JSONObject().put("result", "1");
	}
}
