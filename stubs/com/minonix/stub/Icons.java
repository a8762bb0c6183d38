package com.minonix.stub;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app store's icon files (PATH + name, e.g. the bottom bar's and the apps' icons,
 * fetched by ImageUtil.downImage and the image loader): a small PNG drawn for the name, its colour
 * taken from the name, a selected ("_on") icon filled, the others outlined. Counts each fetch in the
 * data's "iconFetches" (by name).
 */
class Icons implements PortalServer.Handler {

	static final String PATH = "/icons/";
	static final int SIZE = 48;

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		String name = request.path.substring(PATH.length());
		if (!name.endsWith(".png")) {
			request.status = 404;
			return new JSONObject().put("result", "0").put("reason", "no such icon: " + name);
		}
		JSONObject fetches = request.server.data().optJSONObject("iconFetches");
		if (fetches == null) {
			fetches = new JSONObject();
			request.server.data().put("iconFetches", fetches);
		}
		fetches.put(name, fetches.optInt(name) + 1);
		String base = name.substring(0, name.length() - 4);
		boolean selected = base.endsWith("_on");
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((selected ? base.substring(0, base.length() - 3) : base).hashCode() % 360 / 360f, 0.6f, 0.8f));
		if (selected) {
			g.fillOval(4, 4, SIZE - 8, SIZE - 8);
		} else {
			g.drawOval(4, 4, SIZE - 8, SIZE - 8);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		request.file = png.toByteArray();
		return null;
	}
}
