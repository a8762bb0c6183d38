package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a group's notices (data "clusterNotices": boxId → noticeId, subject, content,
 * createTime, createrId, createrName, isTop, pictures and "readers", the user ids who opened it),
 * as DialogClusterNoticeFragment and msg/cluster/notice call them, each with boxId and only for
 * the group's members: Urls.GROUP_QUERY_NOTICE_LIST_URL (newest first, with the count of members
 * who have not read it), GROUP_CREATE_NOTICE_URL (the master and managers; data: the new id),
 * GROUP_QUERY_NOTICE_DETAIL_URL (the page the app's web view shows; opening it reads the notice),
 * GROUP_DELETE_NOTICE_URL (the master, managers or its author), GROUP_QUERY_NOTICE_READER_STATUS_URL
 * (members who read it and who did not) and GROUP_WARN_UNREADERS_URL (the master and managers
 * remind those who did not: kept in the notice's "reminded").
 */
class ClusterNotices implements PortalServer.Handler {

	enum Call { LIST, CREATE, DETAIL, DELETE, READERS, WARN }

	private final Call call;

	ClusterNotices(Call call) {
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
		String boxId = request.param("boxId");
		JSONObject cluster = Clusters.byAddress(data, "b:" + boxId);
		int level = Clusters.level(cluster, me);
		if (level < 0) {
			return Profiles.refuse("你不是该群成员");
		}
		JSONArray notices = Clusters.list(data, "clusterNotices", boxId);
		if (call == Call.CREATE) {
			if (level == 0) {
				return Profiles.refuse("只有群主和管理员可以发布公告");
			}
			if (request.param("subject").trim().isEmpty() || request.param("content").trim().isEmpty()) {
				return Profiles.refuse("标题和内容不能为空");
			}
			String id = Clusters.nextId(data, "lastNoticeId", 9100);
			notices.put(new JSONObject().put("noticeId", id).put("subject", request.param("subject"))
					.put("content", request.param("content")).put("createTime", String.valueOf(System.currentTimeMillis()))
					.put("createrId", String.valueOf(me)).put("createrName", user.optString("username"))
					.put("isTop", request.param("isTop").equals("1") ? 1 : 0)
					.put("pictures", request.param("pictures").isEmpty() ? "[]" : request.param("pictures"))
					.put("readers", new JSONArray()));
			return new JSONObject().put("result", "1").put("data", id);
		}
		JSONArray members = cluster.optJSONArray("members");
		if (call == Call.LIST) {
			JSONArray out = new JSONArray();
			for (int i = notices.length() - 1; i >= 0; i--) {
				JSONObject notice = new JSONObject(notices.getJSONObject(i).toString());
				notice.put("unReadersCount", unreaders(members, notice).length());
				notice.remove("readers");
				notice.remove("reminded");
				out.put(notice);
			}
			return new JSONObject().put("result", "1").put("data", out);
		}
		JSONObject notice = Clusters.find(notices, "noticeId", request.param("noticeId"));
		if (notice == null) {
			return Profiles.refuse("公告不存在");
		}
		if (call == Call.DETAIL) {
			if (!read(notice, new JSONObject().put("userId", me))) {
				notice.getJSONArray("readers").put(me);
			}
			request.file = page(notice).getBytes(StandardCharsets.UTF_8);
			request.answerHeaders.put("Content-Type", "text/html; charset=utf-8");
			return new JSONObject();
		} else if (call == Call.DELETE) {
			if (level == 0 && !String.valueOf(me).equals(notice.optString("createrId"))) {
				return Profiles.refuse("只有群主、管理员和发布者可以删除公告");
			}
			for (int i = 0; i < notices.length(); i++) {
				if (notices.getJSONObject(i) == notice) {
					notices.remove(i);
				}
			}
			return new JSONObject().put("result", "1");
		}
		JSONArray unreaders = unreaders(members, notice);
		if (call == Call.WARN) {
			if (level == 0) {
				return Profiles.refuse("只有群主和管理员可以提醒");
			}
			JSONArray reminded = new JSONArray();
			for (int i = 0; i < unreaders.length(); i++) {
				reminded.put(unreaders.getJSONObject(i).getLong("userId"));
			}
			notice.put("reminded", reminded);
			return new JSONObject().put("result", "1");
		}
		JSONArray readers = new JSONArray();
		for (int i = 0; members != null && i < members.length(); i++) {
			if (read(notice, members.getJSONObject(i))) {
				readers.put(person(members.getJSONObject(i)));
			}
		}
		return new JSONObject().put("result", "1").put("data", new JSONObject().put("readersCount", readers.length())
				.put("unReadersCount", unreaders.length()).put("readers", readers).put("unreaders", unreaders));
	}

	private static boolean read(JSONObject notice, JSONObject member) {
		JSONArray readers = notice.optJSONArray("readers");
		for (int i = 0; readers != null && i < readers.length(); i++) {
			if (readers.optLong(i) == member.optLong("userId")) {
				return true;
			}
		}
		return false;
	}

	private static JSONArray unreaders(JSONArray members, JSONObject notice) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; members != null && i < members.length(); i++) {
			if (!read(notice, members.getJSONObject(i))) {
				out.put(person(members.getJSONObject(i)));
			}
		}
		return out;
	}

	private static JSONObject person(JSONObject member) throws Exception {
		return new JSONObject().put("userId", String.valueOf(member.getLong("userId"))).put("userName", member.optString("userName"));
	}

	/** The notice as a page: subject, text and its pictures from the message files. */
	private static String page(JSONObject notice) throws Exception {
		StringBuilder html = new StringBuilder("<html><head><meta charset='utf-8'></head><body><h3>")
				.append(esc(notice.optString("subject"))).append("</h3><p>").append(esc(notice.optString("content"))).append("</p>");
		JSONArray pictures = new JSONArray(notice.optString("pictures", "[]"));
		for (int i = 0; i < pictures.length(); i++) {
			String resId = new JSONObject(pictures.getJSONObject(i).optString("pic", "{}")).optString("resId");
			html.append("<img src='").append(MsgFiles.DOWNLOAD).append("?resId=").append(esc(resId)).append("'/>");
		}
		return html.append("</body></html>").toString();
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}
}
