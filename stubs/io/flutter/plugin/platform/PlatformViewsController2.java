// Compile-only stand-in for Flutter's PlatformViewsController2. Only KeyConfig's
// platform-views role names it; this build has no platform views, so every operation refuses.
package io.flutter.plugin.platform;

public class PlatformViewsController2 {
    /** The accessibility events delegate. */
    public PlatformViewsController.AccessibilityEvents accessibilityEventsDelegate;

    public void h(int viewId) {
        throw new UnsupportedOperationException("No platform views in this build");
    }

    public void detachAccessibilityBridge() {
        throw new UnsupportedOperationException("No platform views in this build");
    }
}
