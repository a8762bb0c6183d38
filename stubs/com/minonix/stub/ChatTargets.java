package com.minonix.stub;

import org.json.JSONObject;

/**
 * Stand-in for the portal's look-ups of a chat's other side, as IMCall (a page's IMService.openChat)
 * reads them before it opens the chat: the message box (Urls.GET_MESSAGE_BOX_URL, param boxId) with
 * its name and boxType ("2" a group of data "clusters", "1" a box its messages in data "messages"
 * come from, named as they name it) and attributes; and the user (Urls.LOAD_USER_URL, param userId)
 * with the name of data "users". For a signed-in user.
 */
class ChatTargets implements PortalServer.Handler {

	private final boolean box;

	ChatTargets(boolean box) {
		this.box = box;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		if (Sessions.user(request) == null) {
			return Sessions.notSignedIn();
		}
		JSONObject data = request.server.data();
		if (!box) {
			JSONObject user = Clusters.find(data.getJSONArray("users"), "userId", request.param("userId"));
			if (user != null) {
				return answer(new JSONObject().put("userId", user.getLong("userId")).put("name", user.optString("username")));
			}
			return new JSONObject().put("result", "0").put("reason", "没有这个用户");
		}
		String boxId = request.param("boxId");
		JSONObject cluster = Clusters.byAddress(data, "b:" + boxId);
		if (cluster != null) {
			return answer(new JSONObject().put("boxId", boxId).put("name", cluster.optString("groupName"))
					.put("boxType", "2").put("attributes", new JSONObject()));
		}
		JSONObject message = Clusters.find(data.getJSONArray("messages"), "from", "b:" + boxId);
		if (message != null) {
			return answer(new JSONObject().put("boxId", boxId).put("name", message.optString("fromName"))
					.put("boxType", "1").put("attributes", new JSONObject()));
		}
		return new JSONObject().put("result", "0").put("reason", "没有这个会话");
	}

	private static JSONObject answer(JSONObject data) throws Exception {
		return new JSONObject().put("result", "1").put("data", data);
	}
}
