package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's attribute options call (Urls.FindUserAttributeAuth_URL, param type:
 * phone, mail or im): the share rules (data "shareRules", key and name) and the entry names of
 * that type (data "attributeTypes", name and allowDel), for a signed-in user.
 */
class UserAttributeAuth implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		if (Sessions.user(request) == null) {
			return Sessions.notSignedIn();
		}
		JSONObject data = request.server.data();
		JSONArray rules = data.optJSONArray("shareRules");
		JSONObject types = data.optJSONObject("attributeTypes");
		JSONArray ofType = types == null ? null : types.optJSONArray(request.param("type"));
		JSONObject out = new JSONObject().put("shares", rules == null ? new JSONArray() : rules)
				.put("types", ofType == null ? new JSONArray() : ofType);
		return new JSONObject().put("result", "1").put("data", out);
	}
}
