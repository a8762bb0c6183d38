package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the stored messages of the IM server, data "messages": [{id, ownerIds (the addresses
 * that still keep it, e.g. "u:1001"), from, fromName, to, toName, content, contentType, timeStamp,
 * isRecent ("1" until its recipient read it, then "0"), attributes (object), businessType}].
 * QUERY (Urls.QUERY_MSG_LIST_URL: ownerId, targetId, count, messageId, optional isRecent), read by
 * NflsHasReadFragment and the chat screens: the owner's messages from or to the target, newest
 * first, older than messageId when given, at most count, only those whose isRecent (as the owner
 * sees it: "0" for the ones sent) matches when asked; each as messageId, inout (1: sent by the
 * owner), fromUserId, toUserId… DELETE (DELETE_MSG_URL: ownerId, messageId) drops the message for
 * that owner. The owner must be the signed-in user.
 */
class MsgList implements PortalServer.Handler {

	enum Call { QUERY, DELETE }

	private final Call call;

	MsgList(Call call) {
		this.call = call;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		String owner = request.param("ownerId");
		if (user == null || !owner.equals("u:" + user.getLong("userId"))) {
			return Sessions.notSignedIn();
		}
		JSONObject data = request.server.data();
		JSONArray all = data.optJSONArray("messages");
		if (all == null) {
			all = new JSONArray();
			data.put("messages", all);
		}
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject message = all.getJSONObject(i);
			if (message.getJSONArray("ownerIds").toString().contains("\"" + owner + "\"")) {
				mine.add(message);
			}
		}
		if (call == Call.DELETE) {
			for (JSONObject message : mine) {
				if (message.getString("id").equals(request.param("messageId"))) {
					JSONArray owners = message.getJSONArray("ownerIds");
					for (int i = owners.length() - 1; i >= 0; i--) {
						if (owners.getString(i).equals(owner)) {
							owners.remove(i);
						}
					}
					return new JSONObject().put("result", "1");
				}
			}
			return new JSONObject().put("result", "0").put("reason", "消息不存在");
		}
		Collections.sort(mine, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("timeStamp"), a.optLong("timeStamp"));
			}
		});
		String target = request.param("targetId");
		long before = Long.MAX_VALUE;
		for (JSONObject message : mine) {
			if (message.getString("id").equals(request.param("messageId"))) {
				before = message.getLong("timeStamp");
			}
		}
		int count = request.param("count").isEmpty() ? 20 : Integer.parseInt(request.param("count"));
		JSONArray page = new JSONArray();
		for (JSONObject message : mine) {
			boolean sent = message.getString("from").equals(owner);
			String isRecent = sent ? "0" : message.optString("isRecent", "1");
			if (page.length() < count && message.getLong("timeStamp") < before
					&& (message.getString("from").equals(target) || message.getString("to").equals(target))
					&& (request.param("isRecent").isEmpty() || request.param("isRecent").equals(isRecent))) {
				page.put(new JSONObject().put("messageId", message.getString("id")).put("inout", sent ? "1" : "0")
						.put("fromUserId", message.getString("from")).put("fromName", message.optString("fromName"))
						.put("toUserId", message.getString("to")).put("toUserName", message.optString("toName"))
						.put("content", message.getString("content")).put("contentType", String.valueOf(message.optInt("contentType")))
						.put("businessType", message.has("businessType") ? String.valueOf(message.get("businessType")) : "null")
						.put("isRecent", isRecent).put("attributes", message.optJSONObject("attributes") == null ? "{}"
								: message.getJSONObject("attributes").toString())
						.put("timeStamp", String.valueOf(message.getLong("timeStamp"))));
			}
		}
		return new JSONObject().put("result", "1").put("data", page);
	}
}
