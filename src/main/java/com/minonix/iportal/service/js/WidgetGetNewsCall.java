/*
 * Handles two bridge methods for a news widget. "showNewsDetail" opens
 * ArticleDetailNoExtraActivity for the given article and site, then stores NEED_REFRESH_INDEX as
 * false in persistent preferences. "showColumnList" posts a WidgetGetNewsEvent with the site,
 * column id and column name on the event bus for a subscriber to handle. No result is sent.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.webkit.WebView;

import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.WidgetGetNewsEvent;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.util.PreferenceUtil;

import java.util.Map;

public class WidgetGetNewsCall implements JsCall {

	@Override
	public Result call(WebView wv, String method, Map<String, String> params,
			Callback callback) {

		if ("showNewsDetail".equals(method)) {
			Intent intent = new Intent(wv.getContext(),
					ArticleDetailNoExtraActivity.class);
			String siteId = params.get("siteId");
			String siteName = params.get("siteName");
			String articleId = params.get("articleId");
			String articleTitle = params.get("articleTitle");
			String url = params.get("url");
			// articleId and siteId must be numeric strings; Long.parseLong throws
			// NumberFormatException on null or non-numeric values before the activity starts.
			intent.putExtra("articleId", Long.parseLong(articleId));
			intent.putExtra("siteId", Long.parseLong(siteId));
			intent.putExtra("articleUrl", url);
			intent.putExtra("articleTitle", articleTitle);
			intent.putExtra("siteName", siteName);
			intent.putExtra("commentNeedConfirm", -1);
			intent.putExtra("commentState", -1);
			JSUtil.startActivity(wv.getContext(), intent);
            PreferenceUtil.getInstance(wv.getContext()).savePersistSys("NEED_REFRESH_INDEX",false);
		} else if ("showColumnList".equals(method)) {
			String siteId = params.get("siteId");
			String columnId = params.get("columnId");
			String columnName = params.get("columnName");
			// The ids stay strings here, unlike showNewsDetail, which parses them.
			BusProvider.getInstance().post(
					new WidgetGetNewsEvent(siteId, columnId, columnName));
		}

		return null;
	}

}
