/*
 * ORMLite entity for table t_m_article, holding one news article: its ids, site and column, title,
 * link, source, keyword, icon urls, publish time, comment settings and two flags. Each annotated
 * field is a column named after the field, so renaming a field renames its column. iconUrlList is
 * the one field kept only in memory.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "t_m_article")
public class Article implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * id = true makes this the primary key, supplied by the caller and not generated, so two
	 * articles with the same id map to one row.
	 */
	@DatabaseField(id = true)
	private long id;
	/**
	 * A column separate from id; nothing here ties the two together.
	 */
	@DatabaseField
	private long rowId;
	/**
	 * siteId and columnId are plain long columns, not ORMLite foreign fields, so loading an
	 * article never loads its Site.
	 */
	@DatabaseField
	private long siteId;
	@DatabaseField
	private long columnId;
	@DatabaseField
	private String title;
	@DatabaseField
	private String articleUrl;
	@DatabaseField
	private String from;
	@DatabaseField
	private String keyword;
	/**
	 * The stored form of the icon urls as one string; nothing here fills iconUrlList from it.
	 */
	@DatabaseField
	private String iconUrls;
	/**
	 * A long that is 0 when unset; dateFormat is stored beside it as a separate string.
	 */
	@DatabaseField
	private long publishTimestamp;
	@DatabaseField
	private String dateFormat;
	@DatabaseField
	private int commentCount;
	/**
	 * commentState and commentNeedConfirm are ints whose values this class does not interpret.
	 */
	@DatabaseField
	private int commentState;
	@DatabaseField
	private int commentNeedConfirm;
	@DatabaseField
	private boolean specialTopic;
	@DatabaseField
	private boolean top;
	private List<String> iconUrlList = new ArrayList<String>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public long getSiteId() {
		return siteId;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public long getColumnId() {
		return columnId;
	}

	public void setColumnId(long columnId) {
		this.columnId = columnId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArticleUrl() {
		return articleUrl;
	}

	public void setArticleUrl(String articleUrl) {
		this.articleUrl = articleUrl;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getIconUrls() {
		return iconUrls;
	}

	public void setIconUrls(String iconUrls) {
		this.iconUrls = iconUrls;
	}

	public long getPublishTimestamp() {
		return publishTimestamp;
	}

	public void setPublishTimestamp(long publishTimestamp) {
		this.publishTimestamp = publishTimestamp;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getCommentState() {
		return commentState;
	}

	public void setCommentState(int commentState) {
		this.commentState = commentState;
	}

	public int getCommentNeedConfirm() {
		return commentNeedConfirm;
	}

	public void setCommentNeedConfirm(int commentNeedConfirm) {
		this.commentNeedConfirm = commentNeedConfirm;
	}

	public boolean isSpecialTopic() {
		return specialTopic;
	}

	public void setSpecialTopic(boolean specialTopic) {
		this.specialTopic = specialTopic;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	/**
	 * Returns the list itself, not a copy, so adding to it changes this article; there is no
	 * setter.
	 */
	public List<String> getIconUrlList() {
		return iconUrlList;
	}

}
