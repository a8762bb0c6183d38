package com.minonix.stub;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;

/**
 * Stand-in for the messaging server's file store (data "msgFiles": resId → name, format, from, to
 * and the Base64 content), as util.SeuMobileUtil and the chat, notice and album screens call it:
 * Urls.MSG_CHECK_FILE_LIMIT_URL (fromUserId, toUserId, size: refused past LIMIT bytes, or to a
 * group the sender is not in), MSG_CHECK_FILE_URL (fullMD5, headMD5, tailMD5: data, the resId of
 * a held file with that signature, else ""), MSG_FILE_UPLOAD_URL (multipart "upload" with format,
 * fileName, toUserId, fromUserId and an optional Base64 "thumb": data {resId, thumbId}; an empty
 * file is refused),
 * MSG_FILE_SECOND_UPLOAD_URL (fileSign {fullMD5, headMD5, tailMD5, format, name} of a held file:
 * data {resId, thumbId}) and MSG_FILE_DOWNLOAD_URL (resId, also as "ref:&lt;chatId&gt;:&lt;resId&gt;",
 * and thumb=1 for its thumbnail, or the file itself when it has none (a thumbnail asked for by its
 * own id): the bytes; answered without a session, as the app's image loading sends none).
 */
class MsgFiles implements PortalServer.Handler {

	enum Call { LIMIT, CHECK, UPLOAD, SECOND_UPLOAD, DOWNLOAD }

	static final String DOWNLOAD = "/msg/downloadFile.mo";
	/** The largest file the server takes, in bytes. */
	static final long LIMIT = 10 * 1024 * 1024;

	private final Call call;

	MsgFiles(Call call) {
		this.call = call;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null && call != Call.DOWNLOAD) {
			return Sessions.notSignedIn();
		}
		JSONObject data = request.server.data();
		if (!data.has("msgFiles")) {
			data.put("msgFiles", new JSONObject());
		}
		JSONObject files = data.getJSONObject("msgFiles");
		if (call == Call.LIMIT) {
			String to = request.param("toUserId");
			if (to.startsWith("b:") && !Clusters.isMember(Clusters.byAddress(data, to), "u:" + user.getLong("userId"))) {
				return Profiles.refuse("你不是该群成员");
			}
			if (Long.parseLong(request.param("size")) > LIMIT) {
				return Profiles.refuse("文件不能超过" + LIMIT / 1024 / 1024 + "M");
			}
			return new JSONObject().put("result", "1");
		} else if (call == Call.CHECK) {
			String resId = held(files, request.param("fullMD5"));
			return new JSONObject().put("result", "1").put("data", resId == null ? "" : resId);
		} else if (call == Call.SECOND_UPLOAD) {
			String resId = held(files, new JSONObject(request.param("fileSign")).optString("fullMD5"));
			if (resId == null) {
				return Profiles.refuse("文件不存在");
			}
			return new JSONObject().put("result", "1").put("data", new JSONObject().put("resId", resId).put("thumbId", ""));
		} else if (call == Call.UPLOAD) {
			byte[] upload = request.files.get("upload");
			if (upload == null || upload.length == 0) {
				return Profiles.refuse("没有上传文件");
			}
			JSONObject file = new JSONObject().put("name", request.param("fileName")).put("format", request.param("format"))
					.put("from", request.param("fromUserId")).put("to", request.param("toUserId"))
					.put("content", Base64.getEncoder().encodeToString(upload));
			String resId = Clusters.nextId(data, "lastFileId", 8100);
			files.put(resId, file);
			String thumbId = "";
			if (!request.param("thumb").isEmpty()) {
				thumbId = Clusters.nextId(data, "lastFileId", 8100);
				files.put(thumbId, new JSONObject().put("name", "thumb").put("format", request.param("thumbFormat"))
						.put("content", request.param("thumb").replaceAll("\\s", "")));
			}
			file.put("thumbId", thumbId);
			return new JSONObject().put("result", "1").put("data", new JSONObject().put("resId", resId).put("thumbId", thumbId));
		}
		String resId = request.param("resId");
		resId = resId.substring(resId.lastIndexOf(':') + 1);
		JSONObject file = files.optJSONObject(resId);
		if (file != null && request.param("thumb").equals("1") && !file.optString("thumbId").isEmpty()) {
			file = files.optJSONObject(file.optString("thumbId"));
		}
		if (file == null) {
			request.status = 404;
			return Profiles.refuse("文件不存在");
		}
		request.file = Base64.getDecoder().decode(file.getString("content"));
		return new JSONObject();
	}

	/** The resId of a held file whose MD5 is the given one; null when none. */
	private static String held(JSONObject files, String md5) throws Exception {
		for (Iterator<String> ids = files.keys(); ids.hasNext(); ) {
			String id = ids.next();
			byte[] content = Base64.getDecoder().decode(files.getJSONObject(id).getString("content"));
			if (md5.equals(hex(MessageDigest.getInstance("MD5").digest(content)))) {
				return id;
			}
		}
		return null;
	}

	private static String hex(byte[] digest) {
		StringBuilder out = new StringBuilder();
		for (byte b : digest) {
			out.append(String.format("%02x", b & 0xff));
		}
		return out.toString();
	}
}
