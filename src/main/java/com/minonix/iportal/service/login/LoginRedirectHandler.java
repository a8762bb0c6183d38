/*
 * Requests the login page once with a throwaway client that shares SeuHttpClient's cookie store
 * and never follows redirects. The first response alone decides the result: a 3xx with a Location
 * outside the login pages means the saved session still signs in, and anything else gives null.
 */
package com.minonix.iportal.service.login;

import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.net.URI;

/**
 * 网页跳到统一身份认证登录页时，先带着已保存的登录cookie请求该页：cookie仍有效时认证服务直接重定向回业务页面。
 */
public class LoginRedirectHandler {

    /**
     * @return where the login page redirects with the saved cookies, or null when the cookies no
     * longer sign in (the login form is served, or the redirect leads to a login page again)
     */
    public static URI checkCookie(URI loginUri) {
        DefaultHttpClient client = new DefaultHttpClient();
        // Sharing the store sends the saved login cookies, and any cookies this response sets stay
        // available to SeuHttpClient.
        client.setCookieStore(SeuHttpClient.getClient().cookieStore());
        // Redirects are off so that the Location header can be read and checked rather than
        // followed.
        HttpClientParams.setRedirecting(client.getParams(), false);
        HttpGet get = new HttpGet(loginUri);
        // The saved user agent is sent when it is present and non-empty; otherwise the client's
        // default agent is used.
        String ua = PreferenceUtil.getInstance(SeuMobileUtil.getContext()).queryPersistSysString("user-agent");
        if (ua != null && ua.length() > 0) {
            get.addHeader("User-Agent", ua);
        }
        try {
            HttpResponse response = client.execute(get);
            int code = response.getStatusLine().getStatusCode();
            Header location = response.getFirstHeader("Location");
            // The body is consumed before any return so that the connection is released.
            EntityUtils.consume(response.getEntity());
            // Example: a 200 that serves the login form gives null, while a 302 with a Location
            // header goes on to be resolved.
            if (code < 300 || code >= 400 || location == null) {
                return null;
            }
            URI target = loginUri.resolve(location.getValue());
            // A redirect that lands on a login URL again means the cookies no longer sign in.
            if (LoginService.getInstance().isLoginUrl(target.toString())) {
                return null;
            }
            return target;
        } catch (Exception e) {
            SeuLogUtil.error(e);
            return null;
        } finally {
            // The client serves this one request only, so its connection manager is shut down on
            // every path.
            client.getConnectionManager().shutdown();
        }
    }
}
