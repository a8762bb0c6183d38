package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the push delivery report (Urls.PUSH_FEEDBACK_URL), sent by MessageReceiver for a
 * chat message that arrived by push: deviceKey and the push's extras, kept in data "pushFeedbacks"
 * in the order they came.
 */
class PushFeedback implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONArray all = request.server.data().optJSONArray("pushFeedbacks");
		if (all == null) {
			all = new JSONArray();
			request.server.data().put("pushFeedbacks", all);
		}
		all.put(new JSONObject().put("deviceKey", request.param("deviceKey")).put("extras", request.param("extras")));
		return new JSONObject().put("result", "1");
	}
}
