package com.minonix.stub;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the portal's page addresses that the forgot-password, agreement and terms screens open
 * in a WebView (JluzhForgetPwdActivity: /mobile/getForgetPassURLForApk.mo; LuasServiceActivity:
 * /mobile/getServiceAgreementUrlForApk.mo; JluzhTermsActivity: /mobile/getAppClientConfig.mo?key=...):
 * each redirects to the page the data names ("forgetPassPage", "serviceAgreementPage",
 * "appClientConfig"), and the pages under /pages/ are served from data "pages", as
 * are the about-us, help and share pages (AboutUsActivity, AppUseHelperActivity, ShareAppActivity:
 * /mobile/aboutUs.mo, help.mo, share.mo), named by their last path part.
 */
class Pages implements PortalServer.Handler {

	enum Call { FORGET_PASSWORD, SERVICE_AGREEMENT, CONFIG, PAGE }

	private final Call call;

	Pages(Call call) {
		this.call = call;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject data = request.server.data();
		if (call == Call.PAGE) {
			JSONObject page = data.getJSONObject("pages").optJSONObject(
					request.path.substring(request.path.lastIndexOf('/') + 1).replace(".mo", ""));
			if (page == null) {
				request.status = 404;
				return new JSONObject().put("result", "0").put("reason", "no such page");
			}
			html(request, "<html><head><title>" + page.getString("title") + "</title></head><body><p>"
					+ page.getString("text") + "</p></body></html>");
			return null;
		}
		String target = call == Call.FORGET_PASSWORD ? data.optString("forgetPassPage")
				: call == Call.SERVICE_AGREEMENT ? data.optString("serviceAgreementPage")
				: data.getJSONObject("appClientConfig").optString(request.param("key"));
		if (target.isEmpty()) {
			return new JSONObject().put("result", "0").put("reason", "no such key: " + request.param("key"));
		}
		request.status = 302;
		request.answerHeaders.put("Location", request.server.address() + target);
		request.file = new byte[0];
		return null;
	}

	static void html(PortalServer.Request request, String html) {
		request.answerHeaders.put("Content-Type", "text/html; charset=utf-8");
		request.file = html.getBytes(StandardCharsets.UTF_8);
	}
}
