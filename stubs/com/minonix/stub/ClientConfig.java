package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stand-in for the portal's client-config call (Urls.URL_APP_INITCONFIG, made by InitUtil at start
 * and read by SeuMobileUtil.analyzeClientConfig). Params: deviceKey, version, clientType, isFirst,
 * os, mobileType, [isDebug]. It records the device in the data's "devices", and answers with the
 * data's "clientConfig", this server's own address as every host (its XMPP side as im_server), and
 * under "version" the newest release above the client's version ({} when none; debug releases only
 * for isDebug=1).
 */
class ClientConfig implements PortalServer.Handler {

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		String deviceKey = request.param("deviceKey");
		String clientVersion = request.param("version");
		if (deviceKey.isEmpty() || clientVersion.isEmpty() || !"android".equals(request.param("clientType"))) {
			return new JSONObject().put("result", "0").put("reason", "deviceKey, version and clientType=android are required");
		}
		JSONObject data = request.server.data();
		JSONObject devices = data.optJSONObject("devices");
		if (devices == null) {
			devices = new JSONObject();
			data.put("devices", devices);
		}
		JSONObject device = devices.optJSONObject(deviceKey);
		if (device == null) {
			device = new JSONObject().put("firstSeen", System.currentTimeMillis()).put("starts", 0);
			devices.put(deviceKey, device);
		}
		device.put("os", request.param("os")).put("mobileType", request.param("mobileType"))
				.put("version", clientVersion).put("starts", device.getInt("starts") + 1)
				.put("lastSeen", System.currentTimeMillis());

		String self = request.server.address();
		JSONObject config = new JSONObject();
		JSONObject base = data.getJSONObject("clientConfig");
		for (Iterator<String> keys = base.keys(); keys.hasNext(); ) {
			String key = keys.next();
			config.put(key, base.get(key));
		}
		config.put("host", self).put("mi_host", self).put("im_host", self).put("appUrl", self)
				.put("ucp_host", self).put("publishServerUrl", self)
				.put("im_server", "127.0.0.1:" + request.server.xmpp().port())
				.put("redirectUrl", self + "/_ids_mobile/login");

		JSONObject answer = new JSONObject().put("config", config)
				.put("version", newerRelease(data.optJSONArray("releases"), clientVersion, "1".equals(request.param("isDebug")), self));
		for (String key : new String[]{"defaultAppLineNumber", "isPagination", "popupBox"}) {
			if (data.has(key)) {
				answer.put(key, data.get(key));
			}
		}
		return new JSONObject().put("result", "1").put("data", answer);
	}

	private static JSONObject newerRelease(JSONArray releases, String clientVersion, boolean debug, String self) throws Exception {
		JSONObject best = null;
		for (int i = 0; releases != null && i < releases.length(); i++) {
			JSONObject release = releases.getJSONObject(i);
			if (release.optBoolean("debug") && !debug) {
				continue;
			}
			String v = release.getString("version");
			if (compare(v, clientVersion) > 0 && (best == null || compare(v, best.getString("version")) > 0)) {
				best = release;
			}
		}
		if (best == null) {
			return new JSONObject();
		}
		return new JSONObject().put("newVersion", best.getString("version"))
				.put("downloadUrl", self + best.getString("file"))
				.put("versionContent", best.optString("content"))
				.put("forceUpdate", best.optInt("forceUpdate"));
	}

	/** Compares dotted versions numerically: 1.3.10 > 1.3.9. */
	static int compare(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
			int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}
}
