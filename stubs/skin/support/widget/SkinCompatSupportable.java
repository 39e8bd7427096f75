// Stand-in for the Android-skin-support library (not served here): implemented by views that
// re-read their skinned colours/drawables. SkinCompatManager calls applySkin() on every such view
// in the live activities after the skin changes.
package skin.support.widget;

public interface SkinCompatSupportable {
    void applySkin();
}
