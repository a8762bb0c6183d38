package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's own contact entries, as UpdateSelfInfoActivity sends them: the save
 * (Urls.UpdateUserAttribute_URL: type phone, mail or im, and content, the entry as JSON id, name,
 * value and shares, "" for not shared) and the removal (Urls.DeleteUserSelfDefinAttribute_URL: type
 * and attriId). A save to a fixed field (mobilePhone, Email…) changes it in "normal"; any other id
 * is an entry of the type's list, changed or added, at most data clientConfig "maxAttrNumber" of them.
 */
class ContactEntries implements PortalServer.Handler {

	private final boolean delete;

	ContactEntries(boolean delete) {
		this.delete = delete;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject profile = Profiles.of(request);
		if (profile == null) {
			return Sessions.notSignedIn();
		}
		JSONArray list = profile.optJSONArray(request.param("type"));
		if (list == null || "normal".equals(request.param("type"))) {
			return Profiles.refuse("联系方式类型无效");
		}
		if (delete) {
			for (int i = 0; i < list.length(); i++) {
				if (request.param("attriId").equals(list.getJSONObject(i).optString("id"))) {
					list.remove(i);
					return new JSONObject().put("result", "1");
				}
			}
			return Profiles.refuse("没有这条联系方式");
		}
		JSONObject sent = new JSONObject(request.param("content"));
		String id = sent.getString("id");
		StringBuilder keys = new StringBuilder();
		JSONArray sentShares = sent.optJSONArray("shares");
		for (int i = 0; sentShares != null && i < sentShares.length(); i++) {
			keys.append(sentShares.getString(i)).append(',');
		}
		JSONArray shares = Profiles.shares(request.server.data(), keys.toString());
		if (shares == null) {
			return Profiles.refuse("公开范围无效");
		}
		JSONObject item = Profiles.item(profile.getJSONArray("normal"), id);
		if (item == null) {
			item = Profiles.item(list, id);
			if (item != null) {
				item.put("name", sent.optString("name"));
			}
		}
		if (item == null) {
			if (sent.optString("value").trim().isEmpty()) {
				return Profiles.refuse("内容不能为空");
			}
			int max = request.server.data().getJSONObject("clientConfig").optInt("maxAttrNumber", 4);
			if (list.length() >= max) {
				return Profiles.refuse("最多添加" + max + "条");
			}
			item = new JSONObject().put("id", id).put("name", sent.optString("name"));
			list.put(item);
		}
		item.put("value", sent.optString("value")).put("shares", shares);
		return new JSONObject().put("result", "1");
	}
}
