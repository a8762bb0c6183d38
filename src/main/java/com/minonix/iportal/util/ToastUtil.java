/*
 * Shows short toasts with the application context held in PreferenceUtil.appContext. Calls from
 * other threads are posted to a Handler on the main looper. A call is dropped silently until that
 * context is set, or when the message is null.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示工具：可在任意线程调用，提示在主线程显示。
 */
public class ToastUtil {

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	public static void show(final String msg) {
		final Context ctx = PreferenceUtil.appContext;
		if (ctx == null || msg == null) {
			return;
		}
		// On the main thread the toast is shown at once instead of being posted.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
		} else {
			MAIN.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public static void show(int resId) {
		Context ctx = PreferenceUtil.appContext;
		if (ctx != null) {
			show(ctx.getString(resId));
		}
	}
}
