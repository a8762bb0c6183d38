// Stand-in for Android-skin-support 3.1 (skin.support.*), which no registry serves.
package skin.support.content.res;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class SkinCompatResources {
    /** The user's colour for this resource if one was applied, else the app's own colour. */
    public static int getColor(Context context, int resId) {
        SkinCompatUserThemeManager theme = SkinCompatUserThemeManager.get();
        if (theme.hasColor(resId)) {
            return theme.getColor(resId);
        }
        return ContextCompat.getColor(context, resId);
    }
}
