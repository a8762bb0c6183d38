package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in portal's messages (data "messages": each as db.msg.Message JSON, with id, from, to,
 * fromName, toName, content, contentType, messageType, attributes, timeStamp, needSpecialHandle
 * ("1" in a box whose history is read-only), plus "seen" once its
 * receiver has read it, "dealt" once the receiver set it read (setMessageRead), and "deletedBy",
 * the owners who deleted it), stored by the XMPP side (XmppServer), and the calls that read them:
 * Urls.QUERY_SESSION_LIST_URL (ownerId: one row per conversation, newest first, with its unread
 * total and last message), Urls.QUERY_MSG_LIST_URL (ownerId, targetId, count, messageId: the
 * conversation's messages older than messageId, newest first; the incoming ones become seen),
 * Urls.DELETE_MSG_URL (ownerId, messageId, comma-separated) and Urls.DELETE_SESSION_URL (ownerId,
 * targetId), as ChatOperationUtil, MessageFragment and the chat screens read them. A message to a
 * group ("b:&lt;boxId&gt;", see Clusters) is stored once; each other member sees it from the group
 * to the member, and it is read by a member once in "seenBy".
 */
class Messages implements PortalServer.Handler {

	enum Call { SESSIONS, LIST, DELETE, DELETE_SESSION }

	private final Call call;

	Messages(Call call) {
		this.call = call;
	}

	/** Gives the message the next id and the server's time, and stores it. */
	static void store(JSONObject data, JSONObject message) throws Exception {
		long id = data.optLong("lastMessageId", 7000) + 1;
		data.put("lastMessageId", id);
		message.put("id", String.valueOf(id)).put("timeStamp", Math.max(System.currentTimeMillis(), last(data) + 1));
		if (!data.has("messages")) {
			data.put("messages", new JSONArray());
		}
		if (!message.has("attributes")) {
			message.put("attributes", new JSONObject());
		}
		data.getJSONArray("messages").put(message.put("seen", false).put("dealt", false));
	}

	private static long last(JSONObject data) {
		JSONArray all = data.optJSONArray("messages");
		return all == null || all.length() == 0 ? 0 : all.optJSONObject(all.length() - 1).optLong("timeStamp");
	}

	static JSONObject byId(JSONObject data, String id) {
		JSONArray all = data.optJSONArray("messages");
		for (int i = 0; all != null && i < all.length(); i++) {
			if (id.equals(all.optJSONObject(i).optString("id"))) {
				return all.optJSONObject(i);
			}
		}
		return null;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		String owner = "u:" + user.getLong("userId");
		if (!owner.equals(request.param("ownerId"))) {
			return new JSONObject().put("result", "0").put("reason", "无权访问");
		}
		// the owner's messages, oldest first, by the other side of the conversation
		Map<String, List<JSONObject>> conversations = new LinkedHashMap<String, List<JSONObject>>();
		JSONObject data = request.server.data();
		JSONArray all = data.optJSONArray("messages");
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject message = all.getJSONObject(i);
			String other = owner.equals(message.getString("from")) ? message.getString("to") : from(data, message, owner);
			if ((owner.equals(to(data, message, owner)) || owner.equals(message.getString("from")))
					&& !String.valueOf(message.optJSONArray("deletedBy")).contains("\"" + owner + "\"")) {
				conversations.computeIfAbsent(other, k -> new ArrayList<JSONObject>()).add(message);
			}
		}
		List<JSONObject> chosen = conversations.get(request.param("targetId"));
		JSONArray out = new JSONArray();
		if (call == Call.SESSIONS) {
			List<List<JSONObject>> lists = new ArrayList<List<JSONObject>>(conversations.values());
			lists.sort((a, b) -> Long.compare(b.get(b.size() - 1).optLong("timeStamp"), a.get(a.size() - 1).optLong("timeStamp")));
			for (List<JSONObject> list : lists) {
				int unread = 0;
				for (JSONObject message : list) {
					unread += owner.equals(to(data, message, owner)) && !seen(message, owner) ? 1 : 0;
				}
				JSONObject last = list.get(list.size() - 1);
				out.put(new JSONObject().put("total", String.valueOf(unread))
						.put("isGroupBox", Clusters.byAddress(data, last.getString("to")) == null ? 0 : 1)
						.put("lastMessage", row(data, last, owner)));
			}
		} else if (call == Call.LIST) {
			boolean older = request.param("messageId").isEmpty();
			for (int i = chosen == null ? -1 : chosen.size() - 1; i >= 0 && out.length() < Integer.parseInt(request.param("count")); i--) {
				JSONObject message = chosen.get(i);
				JSONObject row = row(data, message, owner);
				// isRecent given (the read-only history asks for "0"): only the messages read or not
				if (older && (request.param("isRecent").isEmpty() || request.param("isRecent").equals(row.getString("isRecent")))) {
					out.put(row);
					message.put("seen", message.optBoolean("seen") || owner.equals(message.getString("to")));
					if (owner.equals(to(data, message, owner)) && !seen(message, owner)) {
						if (!message.has("seenBy")) {
							message.put("seenBy", new JSONArray());
						}
						message.getJSONArray("seenBy").put(owner);
					}
				}
				older |= message.getString("id").equals(request.param("messageId"));
			}
		} else {
			List<String> ids = java.util.Arrays.asList(request.param("messageId").split(","));
			for (List<JSONObject> list : conversations.values()) {
				for (JSONObject message : list) {
					if (call == Call.DELETE ? ids.contains(message.getString("id")) : list == chosen) {
						if (!message.has("deletedBy")) {
							message.put("deletedBy", new JSONArray());
						}
						message.getJSONArray("deletedBy").put(owner);
					}
				}
			}
		}
		return new JSONObject().put("result", "1").put("data", out);
	}

	/**
	 * Who sent the message as the owner sees it: a group's message from another member comes from
	 * the group ("b:&lt;boxId&gt;") to the owner, a member.
	 */
	private static String from(JSONObject data, JSONObject message, String owner) throws Exception {
		JSONObject cluster = Clusters.byAddress(data, message.getString("to"));
		return cluster != null && Clusters.isMember(cluster, owner) && !owner.equals(message.getString("from"))
				? message.getString("to") : message.getString("from");
	}

	private static String to(JSONObject data, JSONObject message, String owner) throws Exception {
		return from(data, message, owner).equals(message.getString("from")) ? message.getString("to") : owner;
	}

	/** Read by the owner: "seen" by its receiver; a group's message, "seenBy" each member. */
	private static boolean seen(JSONObject message, String owner) {
		return message.optBoolean("seen") || String.valueOf(message.optJSONArray("seenBy")).contains("\"" + owner + "\"");
	}

	/** A message as the lists give it, seen from the owner. */
	private static JSONObject row(JSONObject data, JSONObject message, String owner) throws Exception {
		boolean group = !from(data, message, owner).equals(message.getString("from"));
		return new JSONObject().putOpt("needSpecialHandle", message.optString("needSpecialHandle", null)).put("messageId", message.getString("id"))
				.put("inout", owner.equals(message.getString("from")) ? "1" : "0")
				.put("fromUserId", from(data, message, owner))
				.put("fromName", message.optString(group ? "toName" : "fromName"))
				.put("toUserId", to(data, message, owner)).put("toUserName", group ? "" : message.optString("toName"))
				.put("content", message.optString("content")).put("contentType", String.valueOf(message.optInt("contentType")))
				.put("contentVersion", message.optInt("contentVersion", 1)).put("messageType", message.optInt("messageType"))
				.put("businessType", message.optInt("businessType")).put("attributes", message.optJSONObject("attributes"))
				.put("timeStamp", String.valueOf(message.getLong("timeStamp")))
				.put("isRecent", message.optBoolean("dealt") ? "0" : "1");
	}
}
