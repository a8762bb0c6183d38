/*
 * Holds an icon string and a text for display. It carries no ORMLite annotations, so it is never
 * stored in the database.
 */
package com.minonix.iportal.db.app;

import java.io.Serializable;

public class DummyApp implements Serializable {
	private static final long serialVersionUID = 1L;

	private String icon;
	private String text;

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
