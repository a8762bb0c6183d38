/*
 * A bean for one tile of a photo upload grid, keeping the shown, uploaded and original locations
 * of a picture apart.
 */
package com.minonix.iportal.app.publicarticle;

/**
 * A picked photo in an upload grid: thumbUrl is shown (a local path, an http(s) URL, or a
 * drawable id for the "add" tile), realUrl is the file sent, oriUrl the original picture.
 */
public class PublishArticleCreatePhoto {
	private long id;
	/**
	 * For the "add" tile this holds a drawable id as text, so readers must not assume it is a path
	 * or URL.
	 */
	private String thumbUrl;
	private String realUrl;
	private String oriUrl;

	public long getId() {
		return id;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getRealUrl() {
		return realUrl;
	}

	public void setRealUrl(String realUrl) {
		this.realUrl = realUrl;
	}

	public String getOriUrl() {
		return oriUrl;
	}

	public void setOriUrl(String oriUrl) {
		this.oriUrl = oriUrl;
	}
}
