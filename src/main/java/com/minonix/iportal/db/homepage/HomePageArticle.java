/*
 * Maps one home-page article to t_m_hparticle through ORMLite. A row holds its own id, the article
 * and site it comes from, its link, comment settings, title and display flags. ORMLite reads and
 * writes every field directly, so the getters and setters serve other code only, and adding or
 * renaming a field changes the table's columns.
 */
package com.minonix.iportal.db.homepage;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_hparticle")
public class HomePageArticle implements Serializable {
	/**
	 * The fixed serialVersionUID keeps serialized articles readable for as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * id is the row key and is separate from articleId. The caller supplies it, so two rows may
	 * carry the same articleId under different ids.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long articleId;
	@DatabaseField
	private long siteId;
	@DatabaseField
	private String siteName;
	@DatabaseField
	private String articleUrl;
	/**
	 * commentCount is a stored number; nothing in this class updates it when comments change.
	 */
	@DatabaseField
	private int commentCount;
	@DatabaseField
	private int commentState;
	@DatabaseField
	private int commentNeedConfirm;
	@DatabaseField
	private String iconUrl;
	/**
	 * columnPath has a setter but no getter here; ORMLite still stores and loads it by field
	 * access.
	 */
	@DatabaseField
	private String columnPath;
	@DatabaseField
	private int linkType;
	@DatabaseField
	private String title;
	@DatabaseField
	private boolean specialTopic;
	/**
	 * publishTimestamp is a plain long, and this class does not fix its unit or zone.
	 */
	@DatabaseField
	private long publishTimestamp;
	@DatabaseField
	private boolean displayTitle;
	/**
	 * specialTopic, displayTitle and top are stored as boolean columns and default to false on a
	 * new object.
	 */
	@DatabaseField
	private boolean top;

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

	public long getSiteId() {
		return siteId;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getArticleUrl() {
		return articleUrl;
	}

	public void setArticleUrl(String articleUrl) {
		this.articleUrl = articleUrl;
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

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setColumnPath(String columnPath) {
		this.columnPath = columnPath;
	}

	public int getLinkType() {
		return linkType;
	}

	public void setLinkType(int linkType) {
		this.linkType = linkType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isSpecialTopic() {
		return specialTopic;
	}

	public void setSpecialTopic(boolean specialTopic) {
		this.specialTopic = specialTopic;
	}

	public long getPublishTimestamp() {
		return publishTimestamp;
	}

	public void setPublishTimestamp(long publishTimestamp) {
		this.publishTimestamp = publishTimestamp;
	}

	public boolean isDisplayTitle() {
		return displayTitle;
	}

	public void setDisplayTitle(boolean displayTitle) {
		this.displayTitle = displayTitle;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

}
