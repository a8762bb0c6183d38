/*
 * ORMLite entity for table t_m_favorite recording one article a user saved, with plain accessors.
 * It keeps its own copy of the article's title, url, site and source, so a favorites list can be
 * shown from this table alone.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_favorite")
public class MyFavorite implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A primary key supplied by the caller (id = true) and separate from articleId; nothing here
	 * stops two rows from sharing one articleId.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long articleId;
	@DatabaseField
	private String articleTitle;
	@DatabaseField
	private String articleUrl;
	@DatabaseField
	private long siteId;
	@DatabaseField
	private long userId;
	@DatabaseField
	private String from;
	/**
	 * A long that is 0 when never set; this class does not fix its unit.
	 */
	@DatabaseField
	private long favTime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getArticleId() {
		return articleId;
	}

	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}

	public String getArticleTitle() {
		return articleTitle;
	}

	public void setArticleTitle(String articleTitle) {
		this.articleTitle = articleTitle;
	}

	public String getArticleUrl() {
		return articleUrl;
	}

	public void setArticleUrl(String articleUrl) {
		this.articleUrl = articleUrl;
	}

	public long getSiteId() {
		return siteId;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public long getFavTime() {
		return favTime;
	}

	public void setFavTime(long favTime) {
		this.favTime = favTime;
	}

}
