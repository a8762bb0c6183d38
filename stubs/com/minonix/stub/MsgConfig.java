package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stand-in for the portal's message settings of the signed-in user: Urls.GET_MSG_CONFIG (the
 * user's "msgConfig": isReceivePushMsg, isVoiceAlert; "1" when unset) and, with group true,
 * Urls.GROUP_GET_MSG_CONFIG (the user's "clusterNotice": groupId → isEnableGroupNotice), as
 * LoginActivity reads them.
 */
class MsgConfig implements PortalServer.Handler {

	private final boolean group;

	MsgConfig(boolean group) {
		this.group = group;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		if (!group) {
			JSONObject config = user.optJSONObject("msgConfig");
			JSONObject out = new JSONObject()
					.put("isReceivePushMsg", config == null ? "1" : config.optString("isReceivePushMsg", "1"))
					.put("isVoiceAlert", config == null ? "1" : config.optString("isVoiceAlert", "1"));
			return new JSONObject().put("result", "1").put("data", out);
		}
		JSONArray out = new JSONArray();
		JSONObject notices = user.optJSONObject("clusterNotice");
		for (Iterator<String> ids = notices == null ? null : notices.keys(); ids != null && ids.hasNext(); ) {
			String id = ids.next();
			out.put(new JSONObject().put("groupId", id)
					.put("config", new JSONObject().put("isEnableGroupNotice", notices.getString(id))));
		}
		return new JSONObject().put("result", "1").put("data", out);
	}
}
