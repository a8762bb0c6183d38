/*
 * Link text shown in a set color and format; a click opens href in HtmlAppActivity, passing the
 * link's visible text as the page name.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.content.Intent;

import com.minonix.iportal.HtmlAppActivity;

/**
 * Link text; a click opens href in the web container.
 */
public class LinkItem extends TextItem implements Item {
	private String href;

	public LinkItem() {
		super(true);
		setColor("#FF0000FF");
		setFormat("u");
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	@Override
	protected void onClick() {
		// A null or empty href makes the click do nothing, so a link without a target stays inert.
		if (href != null && href.length() > 0) {
			Intent intent = new Intent(getContainer().getContext(), HtmlAppActivity.class);
			intent.putExtra(HtmlAppActivity.AppUrl, href);
			intent.putExtra(HtmlAppActivity.AppName, getText());
			getContainer().getContext().startActivity(intent);
		}
	}
}
