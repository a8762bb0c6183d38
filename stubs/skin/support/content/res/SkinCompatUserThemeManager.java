// Stand-in for Android-skin-support 3.1 (skin.support.*), which no registry serves.
package skin.support.content.res;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.SparseIntArray;

import skin.support.SkinCompatManager;
import skin.support.utils.SkinPreference;

/** Colours the user picked in place of colour resources; apply() saves them and re-skins the screens. */
public class SkinCompatUserThemeManager {
    private static final String KEY_PREFIX = "user-color-";
    private static final SkinCompatUserThemeManager INSTANCE = new SkinCompatUserThemeManager();

    private final SparseIntArray colors = new SparseIntArray();

    public static SkinCompatUserThemeManager get() {
        return INSTANCE;
    }

    /**
     * One plain colour per resource, where the library keeps per-state colour states.
     */
    public void addColorState(int colorRes, String colorDefault) {
        colors.put(colorRes, Color.parseColor(colorDefault));
    }

    public void apply() {
        SharedPreferences prefs = SkinPreference.getInstance().getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            for (int i = 0; i < colors.size(); i++) {
                editor.putInt(KEY_PREFIX + colors.keyAt(i), colors.valueAt(i));
            }
            editor.apply();
        }
        SkinCompatManager.getInstance().notifyUpdateSkin();
    }

    /** Reads the saved colours back (at start). */
    public void load() {
        // Called by hand here; the library loads saved colours itself when first created.
        SharedPreferences prefs = SkinPreference.getInstance().getPreferences();
        if (prefs == null) {
            return;
        }
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(KEY_PREFIX)) {
                colors.put(Integer.parseInt(key.substring(KEY_PREFIX.length())), prefs.getInt(key, 0));
            }
        }
    }

    boolean hasColor(int colorRes) {
        return colors.indexOfKey(colorRes) >= 0;
    }

    int getColor(int colorRes) {
        return colors.get(colorRes);
    }
}
