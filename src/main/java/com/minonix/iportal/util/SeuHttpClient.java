/*
 * Provides two lazily created HTTP clients, a normal one and one with a 5-second timeout, both of
 * the Client subclass that gates requests on login. For get and post, params marked as needing
 * login go through LoginService.checkAuth first, and the real request is sent from its callback.
 * All other requests go out directly.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.loopj.android.http.PatchedAsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.minonix.iportal.service.LoginService;

import java.io.IOException;
import java.net.URI;

/**
 * 网络请求客户端。A request whose params say setNeedLogin(true) is sent only once the portal login
 * is valid (LoginService.checkAuth, which re-logs in silently when it has lapsed); if it can't be,
 * the handler gets status 2001 ("authentication failed") instead. While that re-login runs, the
 * request has no handle yet and null is returned.
 */
public class SeuHttpClient {

	/** 认证失败的状态码（SudyJsonHttpResponseHandler 不提示） */
	public static final int AUTH_FAILED = 2001;
	/**
	 * Timeout in milliseconds, applied to the short client only.
	 */
	private static final int SHORT_TIMEOUT = 5 * 1000;

	private static Client client;
	private static Client shortClient;

	public static synchronized PatchedAsyncHttpClient getClient() {
		if (client == null) {
			// Created on first use; the method is synchronized so two threads don't create two
			// clients.
			client = new Client();
		}
		return client;
	}

	/** 启动时取客户端配置用：超时更短，不让欢迎页久等 */
	public static synchronized PatchedAsyncHttpClient getShortClient() {
		if (shortClient == null) {
			shortClient = new Client();
			shortClient.setTimeout(SHORT_TIMEOUT);
		}
		return shortClient;
	}

	private static class Client extends PatchedAsyncHttpClient {

		@Override
		public RequestHandle post(final Context context, final String url, final RequestParams params,
								  final ResponseHandlerInterface handler) {
			if (params == null || !params.isNeedLogin()) {
				return super.post(context, url, params, handler);
			}
			// One-element holder because the callback can't assign a local variable; it is filled
			// only if checkAuth calls back before returning.
			final RequestHandle[] sent = new RequestHandle[1];
			LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {
				@Override
				public void loginBack(boolean success) {
					if (success) {
						// Client.super calls the parent's post, not this override, so the login
						// check does not run again.
						sent[0] = Client.super.post(context, url, params, handler);
					} else {
						authFailed(url, handler);
					}
				}
			});
			return sent[0];
		}

		@Override
		public RequestHandle get(final Context context, final String url, final RequestParams params,
								 final ResponseHandlerInterface handler) {
			if (params == null || !params.isNeedLogin()) {
				return super.get(context, url, params, handler);
			}
			final RequestHandle[] sent = new RequestHandle[1];
			LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {
				@Override
				public void loginBack(boolean success) {
					if (success) {
						sent[0] = Client.super.get(context, url, params, handler);
					} else {
						authFailed(url, handler);
					}
				}
			});
			return sent[0];
		}

		private static void authFailed(String url, ResponseHandlerInterface handler) {
			// Sets the URI, then sends failure and finish, the same messages a finished request
			// delivers, so the handler's failure and finish callbacks both run.
			handler.setRequestURI(URI.create(url));
			handler.sendFailureMessage(AUTH_FAILED, null, null, new IOException("authentication failed: " + url));
			handler.sendFinishMessage();
		}
	}
}
