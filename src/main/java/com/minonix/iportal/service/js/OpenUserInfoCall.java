/*
 * Handles two bridge methods from web pages. "showUserDetail" opens the contact detail screen for
 * a user id and name taken from the call's parameters. "getUserIcon" returns the signed-in user's
 * avatar to the page as a data URL in the field "code". That avatar is the user's downloaded photo
 * when there is one, and otherwise a bundled default picture chosen by the sex field. call always
 * returns null, so results reach the page only through the callback, and nothing is sent when no
 * callback is given.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.R;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.util.Map;

public class OpenUserInfoCall implements JsCall {

    @Override
    public Result call(WebView wv, String method, Map<String, String> params, Callback callback) {
        if ("showUserDetail".equals(method)) {
            Intent intent = new Intent(wv.getContext(),
                    ContactUserDetailActivity.class);
            String userId = params.get("userId");
            String userName = params.get("userName");
            // Long.parseLong throws NumberFormatException when userId is missing or not a number,
            // so the page must pass a numeric id string.
            intent.putExtra("user", Long.parseLong(userId));
            intent.putExtra("userName", userName);
            intent.putExtra("fromType", "");
            intent.putExtra("fromActivity", "");
            JSUtil.startActivity(wv.getContext(), intent);
        } else if ("getUserIcon".equals(method)) {
            if (null != callback) {
                String code = "";
                JSONObject obj = new JSONObject();
                User currentUser = SeuMobileUtil.getCurrentUser();
                // With no signed-in user, code stays the empty string, so the page receives
                // {"code": ""}.
                if (currentUser == null) {
                    Resources mResources = wv.getContext().getResources();
                    Bitmap photo = BitmapFactory.decodeResource(mResources, R.drawable.user);
                    photo = photo.copy(Bitmap.Config.ARGB_8888, true);
                    code = "";
                } else {

                    if (currentUser.isHasPhoto()) {
                        // The header URL carries the user id; it is fetched as a bitmap,
                        // re-encoded as base64 JPEG and replaced by the resulting data URL.
                        code = Urls.ShowNormalHeader_Url + "?userId=" + currentUser.getId();
                        code = "data:image/jpeg;base64," + ImageUtil.imgToBase64(ImageUtil.UrlToBitmap(code));
                    } else {
                        String sex = currentUser.getSex();
                        // Only a sex value of exactly "2" selects the alternate default picture;
                        // null or any other value falls to the else branch.
                        if (sex != null && sex.equals("2"))
                        {
                            Resources mResources = wv.getContext().getResources();
                            Bitmap photo = BitmapFactory.decodeResource(mResources, R.drawable.is_activated_photo_f);
                            photo = photo.copy(Bitmap.Config.ARGB_8888, true);
                            code = "data:image/png;base64," + ImageUtil.imgToBase64(photo);
                        } else {
                            Resources mResources = wv.getContext().getResources();
                            Bitmap photo = BitmapFactory.decodeResource(mResources, R.drawable.is_activated_photo);
                            photo = photo.copy(Bitmap.Config.ARGB_8888, true);
                            code = "data:image/png;base64," + ImageUtil.imgToBase64(photo);
                        }
                    }
                }
                obj.put("code", code);

                // Result code 1 with an empty message; the data URL travels in obj.
                callback.sendResult(new Result(1, "", obj));
            }
        }
        return null;
    }

}
