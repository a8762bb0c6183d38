package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for group send ("群发"), as msg/groupmsg calls it: Urls.GroupSend_URL act=send
 * (opUserId, sendMessage {channels, recipients, sendAuthor, content}: kept in data "groupSends"
 * with a messageId and the time, answered as data; needs a receiver, a content of up to 500
 * characters, a known channel and a sender the user's "groupSendRoles" allow: "uc_o:(orgId)…" for a
 * department role, "uc_u:(own id)…" for a role without one) and act=list (opUserId, pageSize,
 * page: the user's sent messages, newest first); Urls.FetchPerChannel_URL (type, domainId: the
 * channels of data "groupSendChannels", channelId and channelName, for a sender the roles allow)
 * and Urls.RecentContacts_URL (the people, type 0, and departments, type 1, the user last sent
 * to: id, name, type).
 */
class GroupSends implements PortalServer.Handler {

	enum Call { SEND_OR_LIST, CHANNELS, RECENT }

	private static final Pattern ADDRESS = Pattern.compile("^(uc_[a-z]):\\((\\d+)\\)([^:]*)");

	private final Call call;

	GroupSends(Call call) {
		this.call = call;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		long me = user.getLong("userId");
		JSONObject data = request.server.data();
		if (!data.has("groupSends")) {
			data.put("groupSends", new JSONArray());
		}
		JSONArray sends = data.getJSONArray("groupSends");
		if (call == Call.CHANNELS) {
			String author = request.param("type").equals("1") ? "uc_o:(" + request.param("domainId") + ")" : "uc_u:(" + request.param("domainId") + ")";
			if (!allowed(data, me, author)) {
				return Profiles.refuse("没有群发权限");
			}
			return new JSONObject().put("result", "1").put("data", data.optJSONArray("groupSendChannels"));
		} else if (call == Call.RECENT) {
			Map<String, JSONObject> recent = new LinkedHashMap<String, JSONObject>();
			for (int i = sends.length() - 1; i >= 0; i--) {
				JSONArray recipients = sends.getJSONObject(i).getJSONArray("recipients");
				for (int j = 0; sends.getJSONObject(i).optLong("opUserId") == me && j < recipients.length(); j++) {
					Matcher address = ADDRESS.matcher(recipients.getString(j));
					if (address.find() && !recent.containsKey(address.group(1) + address.group(2))) {
						recent.put(address.group(1) + address.group(2), new JSONObject().put("id", address.group(2))
								.put("name", address.group(3)).put("type", address.group(1).equals("uc_o") ? 1 : 0));
					}
				}
			}
			return new JSONObject().put("result", "1").put("data", new JSONArray(recent.values()));
		} else if (request.param("act").equals("list")) {
			JSONArray out = new JSONArray();
			int size = Integer.parseInt(request.param("pageSize"));
			int skip = (Integer.parseInt(request.param("page")) - 1) * size;
			for (int i = sends.length() - 1; i >= 0 && out.length() < size; i--) {
				JSONObject send = sends.getJSONObject(i);
				if (send.optLong("opUserId") == me && skip-- <= 0) {
					out.put(send);
				}
			}
			return new JSONObject().put("result", "1").put("data", out);
		} else if (!request.param("act").equals("send")) {
			return Profiles.refuse("未知操作");
		}
		JSONObject message = new JSONObject(request.param("sendMessage"));
		JSONArray recipients = message.optJSONArray("recipients");
		String content = message.optString("content").trim();
		if (recipients == null || recipients.length() == 0) {
			return Profiles.refuse("请选择收信人");
		} else if (content.isEmpty() || content.length() > 500) {
			return Profiles.refuse("内容应为1到500个字");
		} else if (!allowed(data, me, message.optString("sendAuthor"))) {
			return Profiles.refuse("没有以该身份群发的权限");
		}
		JSONArray channels = message.optJSONArray("channels");
		JSONArray known = data.optJSONArray("groupSendChannels");
		for (int i = 0; channels != null && i < channels.length(); i++) {
			boolean found = false;
			for (int j = 0; known != null && j < known.length(); j++) {
				found |= known.getJSONObject(j).optInt("channelId") == channels.optInt(i);
			}
			if (!found) {
				return Profiles.refuse("没有该发送渠道");
			}
		}
		JSONObject send = new JSONObject().put("messageId", Clusters.nextId(data, "lastGroupSendId", 5100))
				.put("opUserId", me).put("channels", channels == null ? new JSONArray() : channels).put("recipients", recipients)
				.put("sendAuthor", message.getString("sendAuthor")).put("content", content).put("timeStamp", System.currentTimeMillis());
		sends.put(send);
		return new JSONObject().put("result", "1").put("data", send);
	}

	/** Whether the user's roles let them send as this author ("uc_o:(orgId)…" or "uc_u:(own id)…"). */
	private static boolean allowed(JSONObject data, long me, String author) {
		JSONObject all = data.optJSONObject("groupSendRoles");
		JSONArray roles = all == null ? null : all.optJSONArray(String.valueOf(me));
		for (int i = 0; roles != null && i < roles.length(); i++) {
			JSONObject role = roles.optJSONObject(i);
			String allowed = "1".equals(role.optString("type")) ? "uc_o:(" + role.optString("orgId") + ")" : "uc_u:(" + me + ")";
			if (author.startsWith(allowed)) {
				return true;
			}
		}
		return false;
	}
}
