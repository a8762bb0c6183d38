package com.minonix.stub;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Stand-in for the portal's files (PATH + name: the download centre's articles, the files pages
 * link), sent as attachments from the data's "documents" (name: title, pages): a PDF of that many
 * pages, each with a block in the title's colour, or a PNG picture of that colour.
 */
class Documents implements PortalServer.Handler {

	static final String PATH = "/files/";

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		String name = request.path.substring(PATH.length());
		JSONObject document = request.server.data().getJSONObject("documents").optJSONObject(name);
		if (document == null) {
			request.status = 404;
			return new JSONObject().put("result", "0").put("reason", "no such file: " + name);
		}
		Color color = Color.getHSBColor(document.getString("title").hashCode() % 360 / 360f, 0.6f, 0.8f);
		request.answerHeaders.put("Content-Disposition", "attachment; filename=" + name);
		if (name.endsWith(".pdf")) {
			request.answerHeaders.put("Content-Type", "application/pdf");
			request.file = pdf(document.optInt("pages", 1), color);
		} else {
			request.answerHeaders.put("Content-Type", "image/png");
			BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(color);
			g.fillRect(0, 0, 120, 80);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			request.file = png.toByteArray();
		}
		return null;
	}

	/** A PDF of A4 pages, each with one filled block; objects 1 and 2 are the catalog and the page tree. */
	private static byte[] pdf(int pages, Color color) {
		String fill = String.format("%.2f %.2f %.2f rg 72 600 300 120 re f", color.getRed() / 255f,
				color.getGreen() / 255f, color.getBlue() / 255f);
		StringBuilder kids = new StringBuilder();
		String[] objects = new String[2 + 2 * pages];
		for (int i = 0; i < pages; i++) {
			int page = 3 + 2 * i;
			kids.append(page).append(" 0 R ");
			objects[page - 1] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents " + (page + 1) + " 0 R >>";
			objects[page] = "<< /Length " + fill.length() + " >>\nstream\n" + fill + "\nendstream";
		}
		objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
		objects[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>";
		StringBuilder out = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", out.length()));
			out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = out.length();
		out.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(start).append("\n%%EOF\n");
		return out.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
