// Stand-in for Android-skin-support 3.1 (skin.support.*), which no registry serves. (skin-support-design)
package skin.support.design.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import skin.support.app.SkinLayoutInflater;

/** Creates no views of its own: design widgets inflate as usual and take colours from their theme. */
public class SkinMaterialViewInflater implements SkinLayoutInflater {
    @Override
    public View createView(Context context, String name, AttributeSet attrs) {
        // Always null, where the library builds skinnable design widgets.
        return null;
    }
}
