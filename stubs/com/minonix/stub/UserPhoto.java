package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

/**
 * Stand-in for the portal's head pictures: the upload (Urls.Update_User_Photo_URL, multipart part
 * "file", signed in), kept in the user's data as "photo" (Base64) with hasPhoto "1"; and a user's
 * picture (Urls.ShowNormalHeader_Url, param userId), answered as its bytes, 404 when there is none.
 */
class UserPhoto implements PortalServer.Handler {

	private final boolean upload;

	UserPhoto(boolean upload) {
		this.upload = upload;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		if (upload) {
			JSONObject user = Sessions.user(request);
			if (user == null) {
				return Sessions.notSignedIn();
			}
			byte[] picture = request.files.get("file");
			if (picture == null || picture.length == 0) {
				return Profiles.refuse("请选择图片");
			}
			user.put("photo", Base64.getEncoder().encodeToString(picture)).put("hasPhoto", "1");
			return new JSONObject().put("result", "1");
		}
		JSONArray users = request.server.data().getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (request.param("userId").equals(user.optString("userId")) && user.has("photo")) {
				request.answerHeaders.put("Content-Type", "image/jpeg");
				request.file = Base64.getDecoder().decode(user.getString("photo"));
				return null;
			}
		}
		request.status = 404;
		return Profiles.refuse("没有头像");
	}
}
