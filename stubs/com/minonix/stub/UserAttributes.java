package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's own-profile call (Urls.FindUserAttribute_URL), read by
 * UserDetailActivity and EditUserDetailActivity: the signed-in user's attributes, "normal"
 * (userName, Gender, selfIntro, dormitory, mobilePhone, Email…) and the lists "phone", "mail" and
 * "im", each item with its value and the share keys that are still rules of the portal.
 */
class UserAttributes implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject profile = Profiles.of(request);
		if (profile == null) {
			return Sessions.notSignedIn();
		}
		JSONObject out = new JSONObject();
		for (String list : new String[] {"normal", "phone", "mail", "im"}) {
			JSONArray items = profile.getJSONArray(list);
			JSONArray copy = new JSONArray();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				JSONArray shares = new JSONArray();
				JSONArray kept = item.optJSONArray("shares");
				for (int j = 0; kept != null && j < kept.length(); j++) {
					if (Profiles.rule(request.server.data(), kept.getString(j)) != null) {
						shares.put(kept.getString(j));
					}
				}
				copy.put(new JSONObject().put("id", item.getString("id")).put("name", item.optString("name"))
						.put("value", item.optString("value")).put("shares", shares));
			}
			out.put(list, copy);
		}
		return new JSONObject().put("result", "1").put("data", out);
	}
}
