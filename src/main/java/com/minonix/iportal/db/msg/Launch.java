/*
 * A serializable pair of a name and an int logo, with no persistence mapping and no behaviour
 * beyond getters and setters.
 */
package com.minonix.iportal.db.msg;

import java.io.Serializable;

public class Launch implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private int logo;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLogo() {
		return logo;
	}

	public void setLogo(int logo) {
		this.logo = logo;
	}

}
