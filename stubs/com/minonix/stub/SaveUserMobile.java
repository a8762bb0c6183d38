package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's user–device binding (Urls.Save_User_Mobile_URL, sent by LoginActivity
 * after login): userId must be the signed-in user's; mobileId is added to the user's "mobiles".
 */
class SaveUserMobile implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		String mobileId = request.param("mobileId");
		if (!String.valueOf(user.getLong("userId")).equals(request.param("userId")) || mobileId.isEmpty()) {
			return new JSONObject().put("result", "0").put("reason", "userId 与登录用户不符或缺少 mobileId");
		}
		JSONArray mobiles = user.optJSONArray("mobiles");
		if (mobiles == null) {
			mobiles = new JSONArray();
			user.put("mobiles", mobiles);
		}
		for (int i = 0; i < mobiles.length(); i++) {
			if (mobileId.equals(mobiles.getString(i))) {
				return new JSONObject().put("result", "1");
			}
		}
		mobiles.put(mobileId);
		return new JSONObject().put("result", "1");
	}
}
