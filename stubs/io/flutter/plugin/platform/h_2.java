// Compile-only stand-in for Flutter's PlatformViewsController2 (R8 name h_2). Only KeyConfig's
// platform-views role names it; this build has no platform views, so every operation refuses.
package io.flutter.plugin.platform;

public class h_2 {
    /** The accessibility events delegate. */
    public i_2.AccessibilityEvents h;

    public void h(int viewId) {
        throw new UnsupportedOperationException("No platform views in this build");
    }

    public void l() {
        throw new UnsupportedOperationException("No platform views in this build");
    }
}
