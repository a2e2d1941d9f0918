// Compile-only stand-in for Flutter's PlatformViewsController. Only KeyConfig's
// platform-views role names it; this build has no platform views, so every operation refuses.
package io.flutter.plugin.platform;

import app.channels.ViewResizeRequest;
import app.channels.ViewTouch;
import app.door.ResizeCallback;
import app.platformview.ViewCreationRequest;

public class PlatformViewsController {
    /** The controller's channel handler (an inner class of this controller). */
    public Handler channelHandler;
    /** The accessibility events delegate. */
    public AccessibilityEvents accessibilityEventsDelegate;
    public boolean synchronizeToNativeViewHierarchy;

    /**
     * Throws here; Flutter's controller instead answers whether the id has a virtual-display view.
     */
    public boolean usesVirtualDisplay(int viewId) {
        throw new UnsupportedOperationException("No platform views in this build");
    }

    public void h(int viewId) {
        throw new UnsupportedOperationException("No platform views in this build");
    }

    /**
     * Throws here; Flutter's controller instead clears its accessibility bridge.
     */
    public void detachAccessibilityBridge() {
        throw new UnsupportedOperationException("No platform views in this build");
    }

    /** Stand-in for the controller's PlatformViewsChannel handler. */
    public static class Handler {
        public Object controller;

        public long createForTextureLayer(ViewCreationRequest request) {
            throw new UnsupportedOperationException("No platform views in this build");
        }

        public void offset(int viewId, double top, double left) {
            throw new UnsupportedOperationException("No platform views in this build");
        }

        public void setDirection(int viewId, int direction) {
            throw new UnsupportedOperationException("No platform views in this build");
        }

        public void clearFocus(int viewId) {
            throw new UnsupportedOperationException("No platform views in this build");
        }

        public void onTouch(ViewTouch touch) {
            throw new UnsupportedOperationException("No platform views in this build");
        }

        public void createForPlatformViewLayer(ViewCreationRequest request) {
            throw new UnsupportedOperationException("No platform views in this build");
        }

        public void resize(ViewResizeRequest request, ResizeCallback callback) {
            throw new UnsupportedOperationException("No platform views in this build");
        }

        public void dispose(int viewId) {
            throw new UnsupportedOperationException("No platform views in this build");
        }
    }

    /** Stand-in for AccessibilityEventsDelegate. */
    public static class AccessibilityEvents {
        public io.flutter.view.AccessibilityBridge accessibilityBridge;
    }
}
