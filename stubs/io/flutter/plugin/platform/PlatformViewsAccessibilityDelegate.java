// Compile-only stand-in for Flutter's PlatformViewsAccessibilityDelegate, which
// KeyConfig's platform-views role implements.
package io.flutter.plugin.platform;

import io.flutter.view.AccessibilityBridge;

public interface PlatformViewsAccessibilityDelegate {
    void attachAccessibilityBridge(AccessibilityBridge bridge);

    boolean usesVirtualDisplay(int viewId);

    /** getPlatformViewById lookup */
    void h(int viewId);

    void detachAccessibilityBridge();
}
