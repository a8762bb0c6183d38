package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a group's file list (Urls.GROUP_QUERY_FILE_LIST_URL: boxId, beginIndex, count, 0
 * for all), as DialogClusterFileFragment reads it, for the group's members: the files kept in data
 * "clusterFiles" (boxId → fileId, name, createTime, createrId, createrName, file {resId, name,
 * format, size}) and the documents sent to the group as chat messages (content type 12), newest
 * first.
 */
class ClusterFiles implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		JSONObject data = request.server.data();
		String boxId = request.param("boxId");
		if (Clusters.level(Clusters.byAddress(data, "b:" + boxId), user.getLong("userId")) < 0) {
			return Profiles.refuse("你不是该群成员");
		}
		List<JSONObject> files = new ArrayList<JSONObject>();
		JSONArray kept = Clusters.list(data, "clusterFiles", boxId);
		for (int i = 0; i < kept.length(); i++) {
			files.add(kept.getJSONObject(i));
		}
		JSONArray messages = data.optJSONArray("messages");
		for (int i = 0; messages != null && i < messages.length(); i++) {
			JSONObject message = messages.getJSONObject(i);
			if (("b:" + boxId).equals(message.optString("to")) && message.optInt("contentType") == 12) {
				JSONObject doc = new JSONObject(message.getString("content"));
				files.add(new JSONObject().put("fileId", message.getString("id")).put("name", doc.optString("name"))
						.put("createTime", String.valueOf(message.getLong("timeStamp")))
						.put("createrId", message.getString("from").substring(2)).put("createrName", message.optString("fromName"))
						.put("file", doc.optJSONObject("file")).put("thumb", doc.optJSONObject("thumb")));
			}
		}
		files.sort((a, b) -> Long.compare(b.optLong("createTime"), a.optLong("createTime")));
		int begin = Integer.parseInt("0" + request.param("beginIndex").trim());
		int count = Integer.parseInt("0" + request.param("count").trim());
		JSONArray out = new JSONArray();
		for (int i = begin; i < files.size() && (count == 0 || out.length() < count); i++) {
			out.put(files.get(i));
		}
		return new JSONObject().put("result", "1").put("data", out);
	}
}
