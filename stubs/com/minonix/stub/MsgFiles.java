package com.minonix.stub;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;

/**
 * Stand-in for the message server's file calls, as SeuMobileUtil and the chat screens send them:
 * Urls.MSG_CHECK_FILE_LIMIT_URL (size: "1" up to LIMIT bytes), Urls.MSG_CHECK_FILE_URL (fullMD5: the
 * resource id of a file already held, "" when none), Urls.MSG_FILE_UPLOAD_URL (multipart "upload",
 * with fileName, format and an optional base64 "thumb": answers resId and thumbId),
 * Urls.MSG_FILE_SECOND_UPLOAD_URL (fileSign {fullMD5,…}: the held file's resId) and
 * Urls.MSG_FILE_DOWNLOAD_URL (resId, thumb=1: the bytes). Files live in the data's "msgFiles"
 * (resId → name, md5, base64 content and thumb).
 */
class MsgFiles implements PortalServer.Handler {

	enum Call { LIMIT, CHECK, UPLOAD, SECOND_UPLOAD, DOWNLOAD }

	static final long LIMIT = 20 * 1024 * 1024;

	private final Call call;

	MsgFiles(Call call) {
		this.call = call;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		if (Sessions.user(request) == null) {
			return Sessions.notSignedIn();
		}
		JSONObject data = request.server.data();
		if (!data.has("msgFiles")) {
			data.put("msgFiles", new JSONObject());
		}
		JSONObject files = data.getJSONObject("msgFiles");
		JSONObject ok = new JSONObject().put("result", "1");
		if (call == Call.LIMIT) {
			return Long.parseLong(request.param("size")) <= LIMIT ? ok
					: new JSONObject().put("result", "0").put("reason", "文件超过20M");
		} else if (call == Call.CHECK || call == Call.SECOND_UPLOAD) {
			String md5 = call == Call.CHECK ? request.param("fullMD5") : new JSONObject(request.param("fileSign")).optString("fullMD5");
			String held = "";
			for (Iterator<String> ids = files.keys(); ids.hasNext(); ) {
				String id = ids.next();
				held = md5.equals(files.getJSONObject(id).getString("md5")) ? id : held;
			}
			if (call == Call.CHECK) {
				return ok.put("data", held);
			}
			return held.isEmpty() ? new JSONObject().put("result", "0").put("reason", "文件不存在")
					: ok.put("data", new JSONObject().put("resId", held).put("thumbId", ""));
		} else if (call == Call.UPLOAD) {
			byte[] bytes = request.files.get("upload");
			if (bytes == null) {
				return new JSONObject().put("result", "0").put("reason", "没有文件");
			}
			int next = data.optInt("lastFileId", 0) + 1;
			data.put("lastFileId", next);
			String id = "f" + next;
			String md5 = String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
			files.put(id, new JSONObject().put("name", request.param("fileName")).put("md5", md5)
					.put("content", Base64.getEncoder().encodeToString(bytes)).put("thumb", request.param("thumb")));
			return ok.put("data", new JSONObject().put("resId", id).put("thumbId", request.param("thumb").isEmpty() ? "" : id));
		}
		JSONObject file = files.optJSONObject(request.param("resId"));
		if (file == null) {
			request.status = 404;
			return new JSONObject().put("result", "0").put("reason", "文件不存在");
		}
		boolean thumb = "1".equals(request.param("thumb")) && !file.optString("thumb").isEmpty();
		request.file = Base64.getMimeDecoder().decode(thumb ? file.getString("thumb") : file.getString("content"));
		return ok;
	}
}
