package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the client download (the downloadUrl ClientConfig offers, fetched by
 * InitUtil.downloadApk): the release whose "file" is the path, as a package (a zip) holding its
 * version and notes. Counts the download in the release's "downloads".
 */
class ReleaseDownload implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONArray releases = request.server.data().optJSONArray("releases");
		for (int i = 0; releases != null && i < releases.length(); i++) {
			JSONObject release = releases.getJSONObject(i);
			if (request.path.equals(release.getString("file"))) {
				release.put("downloads", release.optInt("downloads") + 1);
				request.file = AppPackage.zip("release.txt", release.getString("version") + "\n" + release.optString("content"));
				return null;
			}
		}
		request.status = 404;
		return new JSONObject().put("result", "0").put("reason", "no such release: " + request.path);
	}
}
