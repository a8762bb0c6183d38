package com.minonix.iportal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.SoftReference;

/**
 * Loads a local head image given as an image-loader address "drawable://&lt;resource id&gt;"
 * (or "drawable://&lt;name&gt;").
 */
public class BitmapUtil {

    private static final String SCHEME = "drawable://";

    public static SoftReference<Bitmap> returnBitmap(Context context, String url) {
        // The prefix is optional; text without it is taken as the id or name directly.
        String res = url.startsWith(SCHEME) ? url.substring(SCHEME.length()) : url;
        int resId;
        try {
            resId = Integer.parseInt(res);
        } catch (NumberFormatException e) {
            // A non-numeric value is looked up as a drawable name in the package SeuUtil.SUDY_TAG;
            // an unknown name gives 0.
            resId = context.getResources().getIdentifier(res, "drawable", SeuUtil.SUDY_TAG);
        }
        // Id 0 yields a reference holding null, so callers must check get() for null.
        Bitmap bitmap = resId == 0 ? null : BitmapFactory.decodeResource(context.getResources(), resId);
        return new SoftReference<Bitmap>(bitmap);
    }
}
