/*
 * Counts matching affairs from the array's end, so begin 2 and length 3 skip the two newest
 * matches and keep the next three; each url gets the server's address in front, and a missing
 * "affairs" array gives an empty list.
 */
package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's work-flow lists, read by remind/RemindFragment, AffairFragment,
 * ProcessedActivity and FlowPathActivity; signed in only. Params begin, length. From the data's
 * "affairs" (each: process, title, createTime, url, starterId, handlerId, done, read): the
 * signed-in user's pending ones (UnDealtUrl), those they handled (ProcessedUrl), or those they
 * started (FlowPathsUrl), newest first, in "list".
 */
class Affairs implements PortalServer.Handler {

	enum Call { UNDEALT, PROCESSED, FLOW_PATHS }

	private final Call call;

	Affairs(Call call) {
		this.call = call;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		long me = user.getLong("userId");
		int begin = request.param("begin").isEmpty() ? 0 : Integer.parseInt(request.param("begin"));
		int length = request.param("length").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(request.param("length"));
		JSONArray all = request.server.data().optJSONArray("affairs");
		JSONArray list = new JSONArray();
		int seen = 0;
		for (int i = all == null ? -1 : all.length() - 1; i >= 0; i--) {
			JSONObject affair = all.getJSONObject(i);
			boolean mine = call == Call.FLOW_PATHS ? affair.getLong("starterId") == me
					: affair.getLong("handlerId") == me && affair.getBoolean("done") == (call == Call.PROCESSED);
			if (!mine || seen++ < begin || list.length() >= length) {
				continue;
			}
			boolean read = affair.optBoolean("read");
			JSONObject row = new JSONObject().put("createTime", affair.getLong("createTime"))
					.put("url", request.server.address() + affair.getString("url"));
			if (call == Call.FLOW_PATHS) {
				row.put("processchName", affair.getString("process")).put("readState", read ? "已读" : "未读")
						.put("processinstName", affair.getString("title"));
			} else {
				row.put("processDefName", affair.getString("process")).put(call == Call.UNDEALT ? "read" : "readState", call == Call.UNDEALT ? (read ? "y" : "n") : (read ? "已读" : "未读"))
						.put("entity", new JSONObject().put("bt", affair.getString("title")));
			}
			list.put(row);
		}
		return new JSONObject().put("result", "1").put("list", list);
	}
}
