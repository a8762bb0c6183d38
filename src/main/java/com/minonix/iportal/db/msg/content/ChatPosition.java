/*
 * Serializable content of a location message: a name and address, x and y as doubles, a float
 * scale, an int type, a select flag and a thumbnail. It has only getters and setters and performs
 * no checks, so coordinates and scale are kept exactly as set.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.content.obj.ChatThumb;

import java.io.Serializable;

public class ChatPosition implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String address;
	private double x;
	private double y;
	private float scale;
	private int type;
	private boolean select;
	/**
	 * Serialized along with the position, so ChatThumb must be Serializable too.
	 */
	private ChatThumb thumb;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	public ChatThumb getThumb() {
		return thumb;
	}

	public void setThumb(ChatThumb thumb) {
		this.thumb = thumb;
	}

}
