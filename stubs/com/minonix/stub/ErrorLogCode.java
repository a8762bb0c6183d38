package com.minonix.stub;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import javax.imageio.ImageIO;

/**
 * Stand-in for the portal's picture of a code (Urls.Get_Error_Log_ValidCode_Url, param key), which
 * MyUtil.submitErrorLog shows when no user is signed in: four random digits drawn as segments into
 * a PNG; the code is kept in data "errorLogCodes" under the key, until the anonymous error log
 * (MobileErrorLog) that sends the key spends it.
 */
class ErrorLogCode implements PortalServer.Handler {

	/** The segments of each digit, bits a–g: top, upper right, lower right, bottom, lower left, upper left, middle. */
	private static final int[] SEGMENTS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
	/** Each segment as x, y, width, height in a 12 x 20 cell. */
	private static final int[][] BARS = {{2, 0, 8, 2}, {10, 2, 2, 7}, {10, 11, 2, 7}, {2, 18, 8, 2}, {0, 11, 2, 7}, {0, 2, 2, 7}, {2, 9, 8, 2}};
	private static final SecureRandom RANDOM = new SecureRandom();

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		String code = String.format("%04d", RANDOM.nextInt(10000));
		JSONObject data = request.server.data();
		if (!data.has("errorLogCodes")) {
			data.put("errorLogCodes", new JSONObject());
		}
		data.getJSONObject("errorLogCodes").put(request.param("key"), code);
		BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 80, 30);
		g.setColor(Color.DARK_GRAY);
		for (int i = 0; i < code.length(); i++) {
			for (int bar = 0; bar < BARS.length; bar++) {
				if ((SEGMENTS[code.charAt(i) - '0'] >> bar & 1) == 1) {
					g.fillRect(8 + i * 18 + BARS[bar][0], 5 + BARS[bar][1], BARS[bar][2], BARS[bar][3]);
				}
			}
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		request.file = png.toByteArray();
		request.answerHeaders.put("Content-Type", "image/png");
		return null;
	}
}
