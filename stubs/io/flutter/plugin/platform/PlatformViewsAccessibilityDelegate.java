// Compile-only stand-in for Flutter's PlatformViewsAccessibilityDelegate, which
// KeyConfig's platform-views role implements.
package io.flutter.plugin.platform;

import io.flutter.view.AccessibilityBridge;

public interface PlatformViewsAccessibilityDelegate {
    /** attachAccessibilityBridge */
    void c(AccessibilityBridge bridge);

    /** usesVirtualDisplay */
    boolean f(int viewId);

    /** getPlatformViewById lookup */
    void h(int viewId);

    /** detachAccessibilityBridge */
    void l();
}
