package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the portal's error-log upload of a signed-in user (Urls.Submit_Error_Log_Url, posted
 * by MyUtil.submitErrorLog: the zipped log table as a file part, clientType, iportalVersion, imie):
 * the zip's entries are kept as text in the data's "mobileErrorLogs"; no file or no user is refused.
 * Its anonymous form (Urls.Submit_Error_Log_Anony_Url) takes no user but idcodeKey and idcodeValue,
 * the code of ErrorLogCode's picture for that key, spent by the try; a wrong code is refused.
 */
class MobileErrorLog implements PortalServer.Handler {

	private final boolean anony;

	MobileErrorLog(boolean anony) {
		this.anony = anony;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = anony ? null : Sessions.user(request);
		JSONObject codes = request.server.data().optJSONObject("errorLogCodes");
		if (anony && (codes == null || !request.param("idcodeValue").equals(codes.remove(request.param("idcodeKey"))))) {
			return new JSONObject().put("result", "0").put("reason", "验证码错误");
		}
		if (!anony && user == null) {
			return Sessions.notSignedIn();
		}
		if (request.files.isEmpty()) {
			return new JSONObject().put("result", "0").put("reason", "no log file");
		}
		JSONArray entries = new JSONArray();
		for (byte[] zip : request.files.values()) {
			ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					text.write(buffer, 0, n);
				}
				entries.put(new JSONObject().put("name", entry.getName()).put("text", new String(text.toByteArray(), StandardCharsets.UTF_8)));
			}
			in.close();
		}
		if (entries.length() == 0) {
			return new JSONObject().put("result", "0").put("reason", "empty log file");
		}
		JSONObject data = request.server.data();
		synchronized (data) {
			if (!data.has("mobileErrorLogs")) {
				data.put("mobileErrorLogs", new JSONArray());
			}
			data.getJSONArray("mobileErrorLogs").put(new JSONObject().put("userId", user == null ? null : user.get("userId"))
					.put("clientType", request.param("clientType")).put("imie", request.param("imie")).put("entries", entries));
		}
		return new JSONObject().put("result", "1");
	}
}
