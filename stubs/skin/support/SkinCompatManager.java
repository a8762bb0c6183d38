// Stand-in for Android-skin-support 3.1 (skin.support.*), which no registry serves.
package skin.support;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import skin.support.app.SkinLayoutInflater;
import skin.support.content.res.SkinCompatUserThemeManager;
import skin.support.utils.SkinPreference;
import skin.support.widget.SkinCompatSupportable;

/** Keeps the live activities and, on a skin change, calls applySkin() on their skinnable views. */
public class SkinCompatManager {
    private static SkinCompatManager sInstance;

    private final List<Activity> activities = new ArrayList<Activity>();
    private final List<SkinLayoutInflater> inflaters = new ArrayList<SkinLayoutInflater>();
    /**
     * Stored only, never read here, while the library tints the status bar on a skin change when
     * it is set.
     */
    private boolean skinStatusBarColorEnable;
    /**
     * Stored only, never read here, while the library reapplies the window background on a skin
     * change when it is set.
     */
    private boolean skinWindowBackgroundEnable;

    public static SkinCompatManager withoutActivity(Application application) {
        if (sInstance == null) {
            sInstance = new SkinCompatManager();
            SkinPreference.init(application);
            application.registerActivityLifecycleCallbacks(sInstance.callbacks);
        }
        return sInstance;
    }

    public static SkinCompatManager getInstance() {
        if (sInstance == null) {
            sInstance = new SkinCompatManager();
        }
        return sInstance;
    }

    public SkinCompatManager addInflater(SkinLayoutInflater inflater) {
        // Only kept in a list here; the library uses added inflaters to create skinnable views
        // while layouts inflate.
        inflaters.add(inflater);
        return this;
    }

    public SkinCompatManager setSkinStatusBarColorEnable(boolean enable) {
        skinStatusBarColorEnable = enable;
        return this;
    }

    public SkinCompatManager setSkinWindowBackgroundEnable(boolean enable) {
        skinWindowBackgroundEnable = enable;
        return this;
    }

    /** Loads the saved skin (the user's colours). */
    public void loadSkin() {
        SkinCompatUserThemeManager.get().load();
        notifyUpdateSkin();
    }

    public void notifyUpdateSkin() {
        for (Activity activity : new ArrayList<Activity>(activities)) {
            applySkin(activity.getWindow().getDecorView());
        }
    }

    private static void applySkin(View view) {
        if (view instanceof SkinCompatSupportable) {
            ((SkinCompatSupportable) view).applySkin();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applySkin(group.getChildAt(i));
            }
        }
    }

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }
    };
}
