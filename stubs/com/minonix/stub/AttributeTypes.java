package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's custom entry types, as SelectTypeSharePopupWindow (the type picker's
 * "自定义") sends them: the addition (Urls.AddUserSelfDefinAttribute_URL) and the removal
 * (Urls.DeleteSelfDefinAttributeType_URL), params type (phone, mail or im) and value (the name).
 * An added name joins the type's list in data "attributeTypes", deletable (allowDel "1"); only such
 * names are removed.
 */
class AttributeTypes implements PortalServer.Handler {

	private final boolean delete;

	AttributeTypes(boolean delete) {
		this.delete = delete;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		if (Sessions.user(request) == null) {
			return Sessions.notSignedIn();
		}
		JSONObject types = request.server.data().optJSONObject("attributeTypes");
		JSONArray list = types == null ? null : types.optJSONArray(request.param("type"));
		String name = request.param("value").trim();
		if (list == null) {
			return Profiles.refuse("联系方式类型无效");
		}
		for (int i = 0; i < list.length(); i++) {
			if (name.equals(list.getJSONObject(i).optString("name"))) {
				if (!delete) {
					return Profiles.refuse("类别名称已经存在");
				}
				if (!"1".equals(list.getJSONObject(i).optString("allowDel"))) {
					return Profiles.refuse("这个类别不能删除");
				}
				list.remove(i);
				return new JSONObject().put("result", "1");
			}
		}
		if (delete) {
			return Profiles.refuse("没有这个类别");
		}
		if (name.isEmpty()) {
			return Profiles.refuse("请输入类别名称");
		}
		list.put(new JSONObject().put("name", name).put("allowDel", "1"));
		return new JSONObject().put("result", "1");
	}
}
