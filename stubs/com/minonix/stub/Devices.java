package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stand-in for the portal's logged-in devices (Urls.QueryUserDevice_URL, Urls.DeleteUserDevice_URL),
 * as DeviceBindManageActivity and DevicesManageAdapter send them. Each login records its device in
 * the user's data "devices" (serial number → id, name, deviceName, lastLoginTime). The query takes
 * the MD5 of this device's serial number and lists the devices of the user who signed in on it,
 * marking it current; deleting a device (deviceId, with the session) drops it and ends its sessions,
 * but not the asking device itself.
 */
class Devices implements PortalServer.Handler {

	private final boolean delete;

	Devices(boolean delete) {
		this.delete = delete;
	}

	/** Records the user's device at a login. */
	static void signedIn(PortalServer.Request request, JSONObject user, String serialNo) throws Exception {
		JSONObject devices = user.optJSONObject("devices");
		if (devices == null) {
			devices = new JSONObject();
			user.put("devices", devices);
		}
		JSONObject device = devices.optJSONObject(serialNo);
		if (device == null) {
			int id = request.server.data().optInt("lastDeviceId") + 1;
			request.server.data().put("lastDeviceId", id);
			device = new JSONObject().put("id", String.valueOf(id));
			devices.put(serialNo, device);
		}
		device.put("name", request.param("name")).put("deviceName", request.param("deviceName"))
				.put("lastLoginTime", System.currentTimeMillis());
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		String asking = request.param("serialNo");
		return delete ? delete(request, asking) : query(request, asking);
	}

	private static JSONObject query(PortalServer.Request request, String asking) throws Exception {
		JSONArray users = request.server.data().optJSONArray("users");
		for (int i = 0; users != null && i < users.length() && !asking.isEmpty(); i++) {
			JSONObject devices = users.getJSONObject(i).optJSONObject("devices");
			JSONArray list = new JSONArray();
			boolean mine = false;
			for (Iterator<String> it = devices == null ? null : devices.keys(); it != null && it.hasNext(); ) {
				String serialNo = it.next();
				boolean current = asking.equals(Sessions.md5(serialNo));
				mine |= current;
				list.put(new JSONObject(devices.getJSONObject(serialNo).toString())
						.put("valid", "1").put("current", current ? "1" : "0"));
			}
			if (mine) {
				return new JSONObject().put("result", "1").put("data", list);
			}
		}
		return Profiles.refuse("该设备没有登录的用户");
	}

	private static JSONObject delete(PortalServer.Request request, String asking) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		JSONObject devices = user.optJSONObject("devices");
		for (Iterator<String> it = devices == null ? null : devices.keys(); it != null && it.hasNext(); ) {
			String serialNo = it.next();
			if (devices.getJSONObject(serialNo).getString("id").equals(request.param("deviceId"))) {
				if (asking.equals(Sessions.md5(serialNo))) {
					return Profiles.refuse("不能下线当前设备");
				}
				devices.remove(serialNo);
				JSONObject sessions = request.server.data().optJSONObject("sessions");
				for (Iterator<String> s = sessions.keys(); s.hasNext(); ) {
					JSONObject session = sessions.getJSONObject(s.next());
					if (session.optLong("userId") == user.getLong("userId") && serialNo.equals(session.optString("serialNo"))) {
						s.remove();
					}
				}
				return new JSONObject().put("result", "1");
			}
		}
		return Profiles.refuse("没有这台设备");
	}
}
