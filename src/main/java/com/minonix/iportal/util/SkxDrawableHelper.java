/*
 * mutate() gives the drawable its own state before it is wrapped, so tinting one label does not
 * recolour others loaded from the same resource. Callers must use the drawable that comes back.
 */
package com.minonix.iportal.util;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * Colours a drawable (search-result and affair labels) without changing other users of the
 * same resource.
 */
public class SkxDrawableHelper {

    public static Drawable tintDrawable(Drawable drawable, int color) {
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }
}
