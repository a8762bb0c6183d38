package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's crash-log upload (Urls.SaveErrorLog_URL, posted by WelcomeActivity
 * with the crash files' text as "remark"): kept in the data's "errorLogs"; an empty remark is refused.
 */
class ErrorLog implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		String remark = request.param("remark");
		if (remark.trim().isEmpty()) {
			return new JSONObject().put("result", "0").put("reason", "remark is empty");
		}
		JSONObject data = request.server.data();
		if (!data.has("errorLogs")) {
			data.put("errorLogs", new JSONArray());
		}
		data.getJSONArray("errorLogs").put(new JSONObject().put("time", System.currentTimeMillis()).put("remark", remark));
		return new JSONObject().put("result", "1");
	}
}
