package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the portal's home-page news banner (Urls.Default_HomePageArticle_URL), read by
 * index/IndexDefaultFragment.getArticleDataFromNet. No params. Answers data, the data's
 * "newsArticles" marked "pic" from every site, newest first, each with its site's and column's
 * names; linkType 1 (external) for an article with its own "linkUrl", else 2 (opened in the app).
 */
class HomePageArticles implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject data = request.server.data();
		String self = request.server.address();
		JSONArray all = data.optJSONArray("newsArticles");
		List<JSONObject> pics = new ArrayList<JSONObject>();
		for (int i = 0; all != null && i < all.length(); i++) {
			if (all.getJSONObject(i).optBoolean("pic")) {
				pics.add(all.getJSONObject(i));
			}
		}
		Collections.sort(pics, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("publishTimestamp"), a.optLong("publishTimestamp"));
			}
		});
		JSONArray answer = new JSONArray();
		for (JSONObject article : pics) {
			JSONArray icons = article.optJSONArray("iconUrls");
			boolean external = article.has("linkUrl");
			answer.put(new JSONObject().put("id", String.valueOf(article.getLong("id")))
					.put("articleId", String.valueOf(article.getLong("id")))
					.put("siteId", String.valueOf(article.getLong("siteId")))
					.put("siteName", name(data.optJSONArray("newsSites"), "id", article.getLong("siteId"), "siteName"))
					.put("columnPath", name(data.optJSONArray("newsColumns"), "columnId", article.getLong("columnId"), "columnName"))
					.put("linkUrl", external ? article.getString("linkUrl") : self + article.getString("articleUrl"))
					.put("linkType", external ? "1" : "2")
					.put("picUrl", icons != null && icons.length() > 0 ? self + icons.getString(0) : "")
					.put("title", article.getString("title"))
					.put("commentCount", String.valueOf(article.optInt("commentCount")))
					.put("isSpecialTopic", article.optBoolean("specialTopic") ? "1" : "0")
					.put("publishTimestamp", String.valueOf(article.getLong("publishTimestamp")))
					.put("isDisplayTitle", "1"));
		}
		return new JSONObject().put("result", "1").put("data", answer);
	}

	private static String name(JSONArray rows, String key, long id, String field) throws Exception {
		for (int i = 0; rows != null && i < rows.length(); i++) {
			if (rows.getJSONObject(i).optLong(key) == id) {
				return rows.getJSONObject(i).optString(field);
			}
		}
		return "";
	}
}
