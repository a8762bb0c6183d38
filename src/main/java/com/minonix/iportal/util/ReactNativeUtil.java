/*
 * Downloads a React Native package zip with the shared HTTP client, unpacks it on a background
 * thread through AsyncUtil and reports the outcome on the main thread. Each instance carries one
 * listener, set with setReactInstallListener before downloadReactZip is called. A failed download
 * and a failed unzip both end in onInstallFailure, and success is reported only after a complete
 * unzip.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.reactnative.ReactNative;
import com.minonix.iportal.service.async.AsyncUtil;

import org.apache.http.Header;

import java.io.File;

/**
 * Installs a React Native package: downloads its zip and unpacks it into
 * SettingManager.FILE_RENATIVE_PATH/&lt;id&gt;/, then tells the listener.
 */
public class ReactNativeUtil {

    private final Context context;
    private ReactInstallListener listener;

    private ReactNativeUtil(Context context) {
        this.context = context;
    }

    /** a new installer each time, so that each download keeps its own listener */
    public static ReactNativeUtil getInstance(Context context) {
        return new ReactNativeUtil(context);
    }

    public ReactNativeUtil setReactInstallListener(ReactInstallListener listener) {
        this.listener = listener;
        return this;
    }

    public void downloadReactZip(final ReactNative reactNative, String zipUrl, final File zipFile) {
        // The handler writes the response body straight into zipFile.
        SeuHttpClient.getClient().get(zipUrl, new RequestParams(), new FileAsyncHttpResponseHandler(zipFile) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final File file) {
                // Unzipping is file work, so it runs off the callback thread, and the result is
                // posted back to the main thread before the listener hears it.
                AsyncUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        final boolean ok = unzip(reactNative, file);
                        AsyncUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                done(ok);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                SeuLogUtil.error("ReactNativeUtil", "download failed " + statusCode);
                done(false);
            }
        });
    }

    private boolean unzip(ReactNative reactNative, File zip) {
        // The target is the package's own directory, e.g. id 5 gives FILE_RENATIVE_PATH + "/5"; it
        // is emptied first so files from an earlier version don't mix with the new ones.
        File dir = new File(SettingManager.FILE_RENATIVE_PATH + "/" + reactNative.getId());
        SeuUtil.clearFiles(dir);
        try {
            ZipUtil.UnZipFolder(zip, dir.getPath());
            return true;
        } catch (Exception e) {
            SeuLogUtil.error(e);
            return false;
        } finally {
            // The zip is deleted whether or not unzipping succeeded.
            zip.delete();
        }
    }

    private void done(boolean ok) {
        // Without a listener the result is dropped.
        if (listener == null) {
            return;
        }
        if (ok) {
            listener.onInstallSuccess();
        } else {
            listener.onInstallFailure();
        }
    }
}
