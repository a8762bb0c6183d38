package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app store's package downloads (PATH + appId + ".zip", fetched by
 * AppOperationUtil.downloadZip): a zip built from the app's data, holding www/index.html that
 * names the app and its widgets' entrances. Counts the download in the app's "installCount".
 */
class AppPackage implements PortalServer.Handler {

	static final String PATH = "/mobile/app/";

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		String name = request.path.substring(PATH.length());
		JSONArray apps = request.server.data().optJSONArray("apps");
		for (int i = 0; apps != null && i < apps.length(); i++) {
			JSONObject app = apps.getJSONObject(i);
			if (name.equals(app.getString("id") + ".zip")) {
				app.put("installCount", app.optInt("installCount") + 1);
				StringBuilder html = new StringBuilder("<html><head><title>").append(app.getString("name"))
						.append("</title></head><body><h1>").append(app.getString("name")).append("</h1>");
				JSONObject component = app.optJSONObject("component");
				JSONArray widgets = component == null ? null : component.optJSONArray("widget");
				for (int j = 0; widgets != null && j < widgets.length(); j++) {
					html.append("<p>").append(widgets.getJSONObject(j).optString("entrance")).append("</p>");
				}
				request.file = zip("www/index.html", html.append("</body></html>").toString());
				return null;
			}
		}
		request.status = 404;
		return new JSONObject().put("result", "0").put("reason", "no such package: " + name);
	}

	static byte[] zip(String entry, String content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(entry));
		zip.write(content.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}
}
