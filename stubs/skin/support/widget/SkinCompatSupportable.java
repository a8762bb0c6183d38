// Stand-in for Android-skin-support 3.1 (skin.support.*), which no registry serves.
package skin.support.widget;

/** A view that re-reads its skin colours when a skin is applied. */
public interface SkinCompatSupportable {
    void applySkin();
}
