/*
 * Download callback for the async HTTP library that writes the response body to a file. On failure
 * it logs the error and tells the user why the download failed. Success does nothing here, so any
 * use of the downloaded file has to come from a subclass.
 */
package com.minonix.iportal.http;

import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;

import java.io.File;

import org.apache.http.Header;

public class SudyFileHttpResponseHandler extends FileAsyncHttpResponseHandler {

    public SudyFileHttpResponseHandler(File file) {
        super(file);
    }

    public SudyFileHttpResponseHandler(Context context) {
        super(context);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

        SeuLogUtil.error(SeuUtil.SUDY_TAG, null, throwable, headers, statusCode);
        // A 404 gets the file-deleted message; every other failure status gets the generic
        // could-not-connect message.
        if (statusCode == 404) {
            ToastUtil.show("文件被删除");
        } else {
            ToastUtil.show("无法连接到服务器，下载失败");
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {

    }

}
