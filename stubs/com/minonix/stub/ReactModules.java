package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal's React Native module service: the list (LIST, GET with _p,
 * updateBeginTimeStamp, updateEndTimeStamp, clientType=android; both stamps 0 for all modules),
 * which IndexDefaultFragment.getReactNative and ReactNativeFileOpenActivity read, and the module
 * zips it names (DOWNLOAD + module + ".zip", relative to the app store's address), each holding
 * "module.jsbundle" with the module's "bundle" text from the data's "reactModules". Counts each
 * download in the module's "downloads".
 */
class ReactModules implements PortalServer.Handler {

	static final String LIST = "/_web/_mobile/module/api/lastModules.rst";
	static final String DOWNLOAD = "/_web/_mobile/module/download/";

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONArray modules = request.server.data().optJSONArray("reactModules");
		if (request.path.startsWith(DOWNLOAD)) {
			String name = request.path.substring(DOWNLOAD.length());
			for (int i = 0; modules != null && i < modules.length(); i++) {
				JSONObject module = modules.getJSONObject(i);
				String id = module.getString("fileName").substring(0, module.getString("fileName").lastIndexOf('.'));
				if (name.equals(id + ".zip")) {
					module.put("downloads", module.optInt("downloads") + 1);
					request.file = AppPackage.zip(id + ".jsbundle", module.getString("bundle"));
					return null;
				}
			}
			request.status = 404;
			return new JSONObject().put("result", "0").put("reason", "no such module: " + name);
		}
		if (!"android".equals(request.param("clientType"))) {
			return new JSONObject().put("result", "0").put("reason", "clientType=android is required");
		}
		long begin = Long.parseLong("0" + request.param("updateBeginTimeStamp"));
		long end = Long.parseLong("0" + request.param("updateEndTimeStamp"));
		JSONArray files = new JSONArray();
		for (int i = 0; modules != null && i < modules.length(); i++) {
			JSONObject module = modules.getJSONObject(i);
			long updated = module.getLong("lastUpdateTimeStamp");
			if (begin == 0 && end == 0 || updated >= begin && updated <= end) {
				String id = module.getString("fileName").substring(0, module.getString("fileName").lastIndexOf('.'));
				files.put(new JSONObject().put("fileName", module.getString("fileName"))
						.put("lastUpdateTimeStamp", String.valueOf(updated)).put("url", DOWNLOAD + id + ".zip"));
			}
		}
		return new JSONObject().put("result", "1").put("data", new JSONArray().put(new JSONObject().put("files", files)));
	}
}
