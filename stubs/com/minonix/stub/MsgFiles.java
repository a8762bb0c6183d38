package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.Base64;

/**
 * The stand-in portal's chat files (data "msgFiles": resId, name, format, size, md5 of the whole
 * file, the uploader and the Base64 content), as the chat screens and SeuMobileUtil send them:
 * Urls.MSG_CHECK_FILE_LIMIT_URL (fromUserId, toUserId, size: "1" when the size is within
 * MAX_SIZE and the sender may write to the receiver, a group only by its members),
 * Urls.MSG_CHECK_FILE_URL (fullMD5, headMD5, tailMD5: data the resId of a stored file with that
 * content, "" when none), Urls.MSG_FILE_UPLOAD_URL (multipart "upload", fileName, format and an
 * optional Base64 "thumb" with thumbFormat: data {resId, thumbId}; an empty file is refused),
 * Urls.MSG_FILE_SECOND_UPLOAD_URL (fileSign {fullMD5, headMD5, tailMD5, format, name}: the stored
 * file's ids) and Urls.MSG_FILE_DOWNLOAD_URL (resId: the file's bytes).
 */
class MsgFiles implements PortalServer.Handler {

	enum Call { LIMIT, CHECK, UPLOAD, SECOND_UPLOAD, DOWNLOAD }

	static final long MAX_SIZE = 50L * 1024 * 1024;

	private final Call call;

	MsgFiles(Call call) {
		this.call = call;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		JSONObject data = request.server.data();
		JSONObject ok = new JSONObject().put("result", "1");
		if (call == Call.LIMIT) {
			JSONObject cluster = Clusters.byAddress(data, request.param("toUserId"));
			boolean allowed = cluster == null || Clusters.isMember(cluster, "u:" + user.getLong("userId"));
			return allowed && Long.parseLong(request.param("size")) <= MAX_SIZE ? ok
					: new JSONObject().put("result", "0").put("reason", "文件超过大小限制或无权发送");
		} else if (call == Call.CHECK) {
			JSONObject file = find(data, "md5", request.param("fullMD5"));
			return ok.put("data", file == null ? "" : file.getString("resId"));
		} else if (call == Call.SECOND_UPLOAD) {
			JSONObject file = find(data, "md5", new JSONObject(request.param("fileSign")).optString("fullMD5"));
			return file == null ? new JSONObject().put("result", "0").put("reason", "文件不存在")
					: ok.put("data", new JSONObject().put("resId", file.getString("resId")).put("thumbId", ""));
		} else if (call == Call.DOWNLOAD) {
			JSONObject file = find(data, "resId", request.param("resId"));
			if (file == null) {
				request.status = 404;
				return new JSONObject().put("result", "0").put("reason", "文件不存在");
			}
			request.file = Base64.getDecoder().decode(file.getString("content"));
			return ok;
		}
		byte[] upload = request.files.get("upload");
		if (upload == null || upload.length == 0) {
			return new JSONObject().put("result", "0").put("reason", "文件为空");
		}
		String resId = store(data, user, request.param("fileName"), request.param("format"), upload);
		String thumbId = request.param("thumb").isEmpty() ? ""
				: store(data, user, "thumb." + request.param("thumbFormat"), request.param("thumbFormat"),
						Base64.getMimeDecoder().decode(request.param("thumb")));
		return ok.put("data", new JSONObject().put("resId", resId).put("thumbId", thumbId));
	}

	private static String store(JSONObject data, JSONObject user, String name, String format, byte[] content) throws Exception {
		if (!data.has("msgFiles")) {
			data.put("msgFiles", new JSONArray());
		}
		String resId = "f" + (data.getJSONArray("msgFiles").length() + 1);
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
			md5.append(String.format("%02x", b));
		}
		data.getJSONArray("msgFiles").put(new JSONObject().put("resId", resId).put("name", name).put("format", format)
				.put("size", content.length).put("md5", md5.toString()).put("userId", user.getLong("userId"))
				.put("content", Base64.getEncoder().encodeToString(content)));
		return resId;
	}

	/** The stored file whose field (resId or md5) has the value; null when none. */
	private static JSONObject find(JSONObject data, String field, String value) {
		JSONArray all = data.optJSONArray("msgFiles");
		for (int i = 0; all != null && i < all.length(); i++) {
			if (all.optJSONObject(i).optString(field).equals(value)) {
				return all.optJSONObject(i);
			}
		}
		return null;
	}
}
