// Compile-only stand-in for Flutter's PlatformViewsAccessibilityDelegate (R8 name g_2), which
// KeyConfig's platform-views role implements.
package io.flutter.plugin.platform;

import io.flutter.view.j_2;

public interface g_2 {
    /** attachAccessibilityBridge */
    void c(j_2 bridge);

    /** usesVirtualDisplay */
    boolean f(int viewId);

    /** getPlatformViewById lookup */
    void h(int viewId);

    /** detachAccessibilityBridge */
    void l();
}
