package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the portal's favourite-article calls of the signed-in user (Sessions.user), kept in
 * the data's "favorites" [{id, userId, siteId, articleId, articleUrl, articleTitle, from, favTime}]:
 * ADD (Add_MyFavorite_URL: siteId, articleId, articleUrl, articleTitle, from; the user's existing
 * favourite of that article is answered again), DELETE (Delete_MyFavorite_URL: id) and LIST
 * (Get_MyFavorite_URL: lastFavTime, pageSize; newest first, favTime below lastFavTime).
 */
class Favorites implements PortalServer.Handler {

	enum Call { ADD, DELETE, LIST }

	private final Call call;

	Favorites(Call call) {
		this.call = call;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		long userId = user.getLong("userId");
		JSONObject data = request.server.data();
		JSONArray all = data.optJSONArray("favorites");
		if (all == null) {
			all = new JSONArray();
			data.put("favorites", all);
		}
		if (call == Call.DELETE) {
			long id = Long.parseLong(request.param("id"));
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getLong("id") == id && all.getJSONObject(i).getLong("userId") == userId) {
					all.remove(i);
					return new JSONObject().put("result", "1");
				}
			}
			return new JSONObject().put("result", "0").put("reason", "收藏不存在");
		}
		if (call == Call.ADD) {
			long siteId = Long.parseLong(request.param("siteId"));
			long articleId = Long.parseLong(request.param("articleId"));
			long next = 1;
			for (int i = 0; i < all.length(); i++) {
				JSONObject favorite = all.getJSONObject(i);
				if (favorite.getLong("userId") == userId && favorite.getLong("siteId") == siteId
						&& favorite.getLong("articleId") == articleId) {
					return new JSONObject().put("result", "1").put("data", toClient(favorite, request));
				}
				next = Math.max(next, favorite.getLong("id") + 1);
			}
			JSONObject favorite = new JSONObject().put("id", next).put("userId", userId).put("siteId", siteId)
					.put("articleId", articleId).put("articleUrl", request.param("articleUrl"))
					.put("articleTitle", request.param("articleTitle")).put("from", request.param("from"))
					.put("favTime", System.currentTimeMillis());
			all.put(favorite);
			return new JSONObject().put("result", "1").put("data", toClient(favorite, request));
		}
		long before = request.param("lastFavTime").isEmpty() ? Long.MAX_VALUE : Long.parseLong(request.param("lastFavTime"));
		int pageSize = Integer.parseInt(request.param("pageSize"));
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject favorite = all.getJSONObject(i);
			if (favorite.getLong("userId") == userId && favorite.getLong("favTime") < before) {
				mine.add(favorite);
			}
		}
		Collections.sort(mine, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("favTime"), a.optLong("favTime"));
			}
		});
		JSONArray page = new JSONArray();
		for (int i = 0; i < mine.size() && i < pageSize; i++) {
			page.put(toClient(mine.get(i), request));
		}
		return new JSONObject().put("result", "1").put("data", page);
	}

	/** A favourite as the client reads it: string values, a path made a full URL of this server. */
	private static JSONObject toClient(JSONObject favorite, PortalServer.Request request) throws Exception {
		String url = favorite.getString("articleUrl");
		return new JSONObject().put("id", String.valueOf(favorite.getLong("id")))
				.put("favTime", String.valueOf(favorite.getLong("favTime")))
				.put("articleTitle", favorite.getString("articleTitle"))
				.put("articleId", String.valueOf(favorite.getLong("articleId")))
				.put("articleUrl", url.startsWith("/") ? request.server.address() + url : url)
				.put("siteId", String.valueOf(favorite.getLong("siteId")))
				.put("from", favorite.optString("from"));
	}
}
