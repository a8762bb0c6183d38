/*
 * A location item that shows only as text: the coordinates and scale are kept as data, while the
 * shown text is built from the address.
 */
package com.minonix.iportal.db.msg.content.mix;

/**
 * A shared location, shown as its address.
 */
public class LocationItem extends TextItem implements Item {
	private float x;
	private float y;
	private float scale;
	private String address;

	public LocationItem() {
		setColor("#FF0000FF");
		// Empty text until setAddress runs, so an item without an address shows no text.
		setText("");
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
		// Prefix plus address: address "A" gives "[位置]A", and a null address leaves the prefix
		// alone.
		setText("[位置]" + (address == null ? "" : address));
	}
}
