package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the portal's ArticlesByColumnId_URL, read by news/NewsIndexFragment. Params: siteId,
 * columnId, rowId (the last one the client holds), pageSize. Answers data.articles, the column's
 * articles from the data's "newsArticles" with a rowId above the given one, by rowId, at most
 * pageSize; and data.pics, the column's articles marked "pic" (the carousel), on every page.
 */
class NewsArticles implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		long siteId = Long.parseLong(request.param("siteId"));
		long columnId = Long.parseLong(request.param("columnId"));
		long rowId = request.param("rowId").isEmpty() ? 0 : Long.parseLong(request.param("rowId"));
		int pageSize = Integer.parseInt(request.param("pageSize"));
		JSONArray all = request.server.data().optJSONArray("newsArticles");
		List<JSONObject> column = new ArrayList<JSONObject>();
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject article = all.getJSONObject(i);
			if (article.getLong("siteId") == siteId && article.getLong("columnId") == columnId) {
				column.add(article);
			}
		}
		Collections.sort(column, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(a.optLong("rowId"), b.optLong("rowId"));
			}
		});
		JSONArray articles = new JSONArray();
		JSONArray pics = new JSONArray();
		for (JSONObject article : column) {
			if (article.optBoolean("pic")) {
				pics.put(toClient(article, request.server.address()));
			}
			if (article.getLong("rowId") > rowId && articles.length() < pageSize) {
				articles.put(toClient(article, request.server.address()));
			}
		}
		return new JSONObject().put("result", "1")
				.put("data", new JSONObject().put("pics", pics).put("articles", articles));
	}

	/** An article as the client reads it: string values, iconUrls as JSON text, full URLs. */
	static JSONObject toClient(JSONObject article, String self) throws Exception {
		JSONArray icons = new JSONArray();
		JSONArray paths = article.optJSONArray("iconUrls");
		for (int i = 0; paths != null && i < paths.length(); i++) {
			icons.put(self + paths.getString(i));
		}
		return new JSONObject().put("id", String.valueOf(article.getLong("id")))
				.put("rowId", String.valueOf(article.getLong("rowId")))
				.put("title", article.getString("title"))
				.put("articleUrl", self + article.getString("articleUrl"))
				.put("from", article.optString("from"))
				.put("iconUrls", icons.toString())
				.put("commentCount", String.valueOf(article.optInt("commentCount")))
				.put("isSpecialTopic", article.optBoolean("specialTopic") ? "1" : "0")
				.put("publishTimestamp", String.valueOf(article.getLong("publishTimestamp")));
	}
}
