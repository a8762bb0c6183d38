package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's app installs and opens, as AppOperationUtil and AppCollectUtil send them:
 * Urls.Get_App_Component_URL (appId; answers the app's "component": its widgets and message components),
 * Urls.Install_App_URL (appId, mobileId…; notes the install under the device; AppPackage counts it) and
 * Urls.Open_App_Method_Url (id, isSign, device…; data "0" for an app the data's "apps" doesn't hold
 * or that is "offShelf", an app code as AppValidCode issues it when isSign is 1, else "1"; counts the
 * click).
 */
class OpenApp implements PortalServer.Handler {

	enum Call { COMPONENT, INSTALL, OPEN }

	private final Call call;

	OpenApp(Call call) {
		this.call = call;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject data = request.server.data();
		String id = request.param(call == Call.OPEN ? "id" : "appId");
		JSONObject app = null;
		JSONArray apps = data.optJSONArray("apps");
		for (int i = 0; apps != null && i < apps.length(); i++) {
			if (id.equals(apps.getJSONObject(i).optString("id"))) {
				app = apps.getJSONObject(i);
			}
		}
		if (call == Call.OPEN) {
			if (app == null || app.optBoolean("offShelf")) {
				return new JSONObject().put("result", "1").put("data", "0");
			}
			app.put("clickNum", app.optInt("clickNum") + 1);
			if ("1".equals(request.param("isSign"))) {
				return new AppValidCode().handle(request);
			}
			return new JSONObject().put("result", "1").put("data", "1");
		}
		if (app == null) {
			return new JSONObject().put("result", "0").put("reason", "no such app: " + id);
		}
		if (call == Call.COMPONENT) {
			JSONObject component = app.optJSONObject("component");
			JSONObject answer = component == null ? new JSONObject() : new JSONObject(component.toString());
			if (!answer.has("widget")) {
				answer.put("widget", new JSONArray());
			}
			if (!answer.has("messageComponent")) {
				answer.put("messageComponent", new JSONArray());
			}
			return new JSONObject().put("result", "1").put("data", answer);
		}
		String mobileId = request.param("mobileId");
		if (mobileId.isEmpty()) {
			return new JSONObject().put("result", "0").put("reason", "mobileId is required");
		}
		JSONObject devices = data.optJSONObject("devices");
		if (devices == null) {
			devices = new JSONObject();
			data.put("devices", devices);
		}
		JSONObject device = devices.optJSONObject(mobileId);
		if (device == null) {
			device = new JSONObject();
			devices.put(mobileId, device);
		}
		device.append("installedApps", id + ":" + request.param("version"));
		return new JSONObject().put("result", "1");
	}
}
