/*
 * Content of a news message: an int bubble value and a list of ChatArticle entries, null until
 * set. Java serialization of it needs ChatArticle to be Serializable.
 */
package com.minonix.iportal.db.msg.content;

import java.io.Serializable;
import com.minonix.iportal.db.msg.content.obj.ChatArticle;

import java.util.List;

public class ChatNews implements Serializable {
	private static final long serialVersionUID = 1L;

	private int bubble;
	private List<ChatArticle> articles;

	public int getBubble() {
		return bubble;
	}

	public void setBubble(int bubble) {
		this.bubble = bubble;
	}

	public List<ChatArticle> getArticles() {
		return articles;
	}

	public void setArticles(List<ChatArticle> articles) {
		this.articles = articles;
	}

}
