package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the portal's feedback call (Urls.CreateFeedBack_URL), as UserFeedBackActivity sends
 * it: content (1 to 200 characters), imageUrls (a JSON array of picture addresses) and, for
 * some schools, mobilePhone, wechat, qq and email; local photos come as a zip file part. Keeps it in
 * data "feedbacks" with the signed-in user's id and the zip's pictures (name and Base64 content).
 */
class CreateFeedBack implements PortalServer.Handler {

	static final int MAX_CONTENT = 200;
	static final String[] CONTACTS = {"mobilePhone", "wechat", "qq", "email"};

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		String content = request.param("content").trim();
		if (content.isEmpty() || content.length() > MAX_CONTENT) {
			return Profiles.refuse("反馈内容应为1到" + MAX_CONTENT + "字");
		}
		JSONObject data = request.server.data();
		JSONArray feedbacks = data.optJSONArray("feedbacks");
		if (feedbacks == null) {
			feedbacks = new JSONArray();
			data.put("feedbacks", feedbacks);
		}
		String urls = request.param("imageUrls");
		JSONObject feedback = new JSONObject().put("id", feedbacks.length() + 1)
				.put("userId", user.getLong("userId")).put("content", content)
				.put("imageUrls", urls.isEmpty() ? new JSONArray() : new JSONArray(urls))
				.put("pictures", pictures(request))
				.put("time", System.currentTimeMillis());
		for (String contact : CONTACTS) {
			if (request.params.containsKey(contact)) {
				feedback.put(contact, request.param(contact));
			}
		}
		feedbacks.put(feedback);
		return new JSONObject().put("result", "1").put("data", new JSONObject().put("id", feedback.getLong("id")));
	}

	private static JSONArray pictures(PortalServer.Request request) throws Exception {
		JSONArray pictures = new JSONArray();
		for (byte[] file : request.files.values()) {
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file));
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = zip.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				pictures.put(new JSONObject().put("name", entry.getName())
						.put("content", Base64.getEncoder().encodeToString(out.toByteArray())));
			}
		}
		return pictures;
	}
}
