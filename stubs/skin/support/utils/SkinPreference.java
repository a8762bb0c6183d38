// Stand-in for Android-skin-support 3.1 (skin.support.*), which no registry serves.
package skin.support.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The chosen skin name, kept in shared preferences once SkinCompatManager has started. */
public class SkinPreference {
    private static final String FILE_NAME = "skin-support";
    private static final String KEY_SKIN_NAME = "skin-name";
    private static final SkinPreference INSTANCE = new SkinPreference();

    private SharedPreferences prefs;
    private String skinName = "";

    public static void init(Context context) {
        INSTANCE.prefs = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        INSTANCE.skinName = INSTANCE.prefs.getString(KEY_SKIN_NAME, "");
    }

    public static SkinPreference getInstance() {
        return INSTANCE;
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }

    public String getSkinName() {
        return skinName;
    }

    public SkinPreference setSkinName(String skinName) {
        this.skinName = skinName == null ? "" : skinName;
        if (prefs != null) {
            // Saves at once, whereas the library holds the change until commitEditor() is called.
            prefs.edit().putString(KEY_SKIN_NAME, this.skinName).apply();
        }
        return this;
    }
}
