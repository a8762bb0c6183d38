/*
 * Serves the "takePicture" and "takePhoto" bridge methods by starting SelectArticlePicWindow or
 * TakePhotoEmptyActivity respectively. The page callback is stored in ParameterPipe and its
 * generated key is passed as the "jsKey" extra, so the started screen can retrieve the callback
 * and answer the page later. The PhotoServiceCall permission check runs first; on failure the page
 * gets code 0 with a prompt message.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.minonix.iportal.R;
import com.minonix.iportal.publication.SelectArticlePicWindow;
import com.minonix.iportal.view.SeuWebView;

import java.text.MessageFormat;
import java.util.Map;

public class PhotoServiceCall implements JsCall {

    ImageChooserManager imageChooserManager;
    Context mCtx;
    Callback callback;

    @Override
    public Result call(WebView wv, String method, Map<String, String> params,
            Callback callback) {

        boolean hasPermission = JSCheckPermission.getInstance().hasPermission(wv.getContext(), JSCheckPermission.PermTake_Photo, ((SeuWebView) wv).getCurWindowId());
        if (!hasPermission) {
            String promtMsg = MessageFormat.format(wv.getContext().getResources().getString(R.string.permJsCheck), "获取图片", JSCheckPermission.PermTake_Photo);
            Result r = new Result(0, promtMsg, null);
            callback.sendResult(r);
            return null;
        }

        if ("takePicture".equals(method)) {
            Intent intent = new Intent(wv.getContext(), SelectArticlePicWindow.class);
            // Only the key travels in the intent; the callback itself stays in ParameterPipe until
            // it is taken back with that key.
            String uuid = ParameterPipe.putParam(callback);
            intent.putExtra("jsKey", uuid);
            JSUtil.startActivity(wv.getContext(), intent);

        } else if ("takePhoto".equals(method)) {
            Intent intent = new Intent(wv.getContext(), TakePhotoEmptyActivity.class);
            String uuid = ParameterPipe.putParam(callback);
            intent.putExtra("jsKey", uuid);
            JSUtil.startActivity(wv.getContext(), intent);
        }

        return null;
    }

}
