package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's MyFavorite_Detail_Url, asked by news/ArticleDetailNoExtraActivity for
 * the article it shows. Params: siteId, articleId. Answers the article's comment rules from the
 * data's "newsArticles": isNeedConfirm and commentState (0 when the article gives none).
 */
class ArticleDetail implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		long siteId = Long.parseLong(request.param("siteId"));
		long articleId = Long.parseLong(request.param("articleId"));
		JSONArray all = request.server.data().optJSONArray("newsArticles");
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject article = all.getJSONObject(i);
			if (article.getLong("siteId") == siteId && article.getLong("id") == articleId) {
				return new JSONObject().put("result", "1").put("data", new JSONObject()
						.put("isNeedConfirm", String.valueOf(article.optInt("isNeedConfirm")))
						.put("commentState", String.valueOf(article.optInt("commentState"))));
			}
		}
		return new JSONObject().put("result", "0").put("reason", "文章不存在");
	}
}
