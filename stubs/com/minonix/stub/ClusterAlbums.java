package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a group's albums (data "clusterAlbums": boxId → albumId, subject, remark,
 * createTime, createrId, createrName, "photos": photoId, createrId, createrName, createTime,
 * remark, picture {pic, thumb} and "newFor", the members who have not listed the album since its
 * last new photo), as DialogClusterAlbumListActivity and util.SeuMobileUtil call them, each with
 * boxId and only for the group's members: Urls.GROUP_QUERY_ALBUM_URL (newest first, with count,
 * hasNew and the newest photo as coverPicture), GROUP_CREATE_ALBUM_URL and GROUP_EDIT_ALBUM_URL
 * (the master and managers; subject, remark, a cover picture: data {albumId, photoId}, or the
 * photoId), GROUP_DELETE_ALBUM_URL (the master and managers), GROUP_CREATE_ALBUM_PHOTO_URL (albumId,
 * remark, picture: data, the photoId) and GROUP_DELETE_ALBUM_PHOTO_URL (photoIds, by the master,
 * managers or the uploader).
 */
class ClusterAlbums implements PortalServer.Handler {

	enum Call { QUERY, CREATE, EDIT, DELETE, CREATE_PHOTO, DELETE_PHOTO }

	private final Call call;

	ClusterAlbums(Call call) {
		this.call = call;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		long me = user.getLong("userId");
		JSONObject data = request.server.data();
		String boxId = request.param("boxId");
		JSONObject cluster = Clusters.byAddress(data, "b:" + boxId);
		int level = Clusters.level(cluster, me);
		if (level < 0) {
			return Profiles.refuse("你不是该群成员");
		}
		JSONArray albums = Clusters.list(data, "clusterAlbums", boxId);
		if (call == Call.QUERY) {
			JSONArray out = new JSONArray();
			for (int i = albums.length() - 1; i >= 0; i--) {
				out.put(row(albums.getJSONObject(i), me));
			}
			return new JSONObject().put("result", "1").put("data", out);
		}
		if (call == Call.CREATE) {
			if (level == 0) {
				return Profiles.refuse("只有群主和管理员可以新建相册");
			}
			JSONObject album = new JSONObject().put("albumId", Clusters.nextId(data, "lastAlbumId", 4100))
					.put("createTime", String.valueOf(System.currentTimeMillis())).put("createrId", String.valueOf(me))
					.put("createrName", user.optString("username")).put("photos", new JSONArray()).put("newFor", new JSONArray());
			if (!named(album, request)) {
				return Profiles.refuse("相册名称应为1到30个字");
			}
			albums.put(album);
			String photoId = addPhoto(data, cluster, album, user, request.param("picture"), "");
			return new JSONObject().put("result", "1").put("data", new JSONObject().put("albumId", album.get("albumId")).put("photoId", photoId));
		}
		JSONObject album = Clusters.find(albums, "albumId", request.param("albumId"));
		if (album == null) {
			return Profiles.refuse("相册不存在");
		}
		if (call == Call.CREATE_PHOTO) {
			String photoId = addPhoto(data, cluster, album, user, request.param("picture"), request.param("remark"));
			return photoId.isEmpty() ? Profiles.refuse("没有照片") : new JSONObject().put("result", "1").put("data", photoId);
		} else if (call == Call.DELETE_PHOTO) {
			List<String> ids = Arrays.asList(request.param("photoIds").split(","));
			JSONArray photos = album.getJSONArray("photos");
			for (int i = photos.length() - 1; i >= 0; i--) {
				JSONObject photo = photos.getJSONObject(i);
				if (ids.contains(photo.getString("photoId"))) {
					if (level == 0 && !String.valueOf(me).equals(photo.optString("createrId"))) {
						return Profiles.refuse("只能删除自己上传的照片");
					}
					photos.remove(i);
				}
			}
			return new JSONObject().put("result", "1");
		}
		if (level == 0) {
			return Profiles.refuse("只有群主和管理员可以修改相册");
		}
		if (call == Call.DELETE) {
			for (int i = 0; i < albums.length(); i++) {
				if (albums.getJSONObject(i) == album) {
					albums.remove(i);
				}
			}
			return new JSONObject().put("result", "1");
		}
		if (!named(album, request)) {
			return Profiles.refuse("相册名称应为1到30个字");
		}
		return new JSONObject().put("result", "1").put("data", addPhoto(data, cluster, album, user, request.param("picture"), ""));
	}

	private static boolean named(JSONObject album, PortalServer.Request request) throws Exception {
		String subject = request.param("subject").trim();
		album.put("subject", subject).put("remark", request.param("remark"));
		return subject.length() > 0 && subject.length() <= 30;
	}

	/** Adds the picture (a GroupPicture: pic and thumb resIds) as the album's newest photo; "" when it has none. */
	private static String addPhoto(JSONObject data, JSONObject cluster, JSONObject album, JSONObject user, String picture,
			String remark) throws Exception {
		JSONObject pic = new JSONObject(picture.isEmpty() ? "{}" : picture);
		if (pic.optJSONObject("pic") == null || pic.getJSONObject("pic").optString("resId").isEmpty()) {
			return "";
		}
		String photoId = Clusters.nextId(data, "lastPhotoId", 3100);
		album.getJSONArray("photos").put(new JSONObject().put("photoId", photoId)
				.put("createrId", String.valueOf(user.getLong("userId"))).put("createrName", user.optString("username"))
				.put("createTime", String.valueOf(System.currentTimeMillis())).put("remark", remark).put("picture", pic));
		JSONArray newFor = new JSONArray();
		JSONArray members = cluster.optJSONArray("members");
		for (int i = 0; members != null && i < members.length(); i++) {
			if (members.getJSONObject(i).optLong("userId") != user.getLong("userId")) {
				newFor.put(members.getJSONObject(i).optLong("userId"));
			}
		}
		album.put("newFor", newFor);
		return photoId;
	}

	/** The album as the list gives it, to this member, who has now seen its new photos. */
	private static JSONObject row(JSONObject album, long me) throws Exception {
		JSONArray photos = album.getJSONArray("photos");
		JSONArray newFor = album.optJSONArray("newFor");
		int hasNew = 0;
		for (int i = newFor == null ? -1 : newFor.length() - 1; i >= 0; i--) {
			if (newFor.optLong(i) == me) {
				hasNew = 1;
				newFor.remove(i);
			}
		}
		JSONObject out = new JSONObject().put("albumId", album.get("albumId")).put("subject", album.optString("subject"))
				.put("remark", album.optString("remark")).put("createTime", album.optString("createTime"))
				.put("createrId", album.optString("createrId")).put("createrName", album.optString("createrName"))
				.put("count", photos.length()).put("hasNew", hasNew);
		if (photos.length() > 0) {
			JSONObject cover = new JSONObject(photos.getJSONObject(photos.length() - 1).toString());
			out.put("coverPicture", cover.put("albumId", album.get("albumId")).put("isCover", 1));
		}
		return out;
	}
}
