package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's article search (Urls.SEARCH_ARTICLE_URL), read by
 * search/IndexSearchActivity and SingleSearchActivity. Params: keyword, pageIndex (from 1),
 * rowCount. Answers data.articles, the page of the data's "newsArticles" whose title holds the
 * keyword, newest first, each with the keyword.
 */
class SearchArticles implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		String keyword = request.param("keyword");
		int page = Integer.parseInt(request.param("pageIndex"));
		int rows = Integer.parseInt(request.param("rowCount"));
		JSONArray all = request.server.data().optJSONArray("newsArticles");
		JSONArray articles = new JSONArray();
		int seen = 0;
		for (int i = all == null ? -1 : all.length() - 1; i >= 0 && !keyword.isEmpty(); i--) {
			JSONObject article = all.getJSONObject(i);
			if (article.getString("title").contains(keyword) && seen++ >= (page - 1) * rows && articles.length() < rows) {
				articles.put(NewsArticles.toClient(article, request.server.address()).put("keyword", keyword));
			}
		}
		return new JSONObject().put("result", "1").put("data", new JSONObject().put("articles", articles));
	}
}
