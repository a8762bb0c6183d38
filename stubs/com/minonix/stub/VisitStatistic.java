package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's visit statistics (Urls.Save_Vistit_Statistic_URL, posted by
 * WelcomeActivity at a start with a user signed in): userId, mobileId, netType, appId, mobileType,
 * screenSize, clientVersion, kept in the data's "visits".
 */
class VisitStatistic implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		if (request.param("userId").isEmpty() || request.param("mobileId").isEmpty()) {
			return new JSONObject().put("result", "0").put("reason", "userId and mobileId are required");
		}
		JSONObject data = request.server.data();
		if (!data.has("visits")) {
			data.put("visits", new JSONArray());
		}
		JSONObject visit = new JSONObject().put("time", System.currentTimeMillis());
		for (String name : new String[]{"userId", "mobileId", "netType", "appId", "mobileType", "screenSize", "clientVersion"}) {
			visit.put(name, request.param(name));
		}
		data.getJSONArray("visits").put(visit);
		return new JSONObject().put("result", "1");
	}
}
