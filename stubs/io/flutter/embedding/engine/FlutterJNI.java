// Compile-only stand-in for Flutter's io.flutter.embedding.engine.FlutterJNI. Only merged
// library code (DeferredAction kind 1, KeyConfig's FlutterInjector role) names it; there is no
// native Flutter engine here, so a FlutterJNI is never attached.
package io.flutter.embedding.engine;

public class FlutterJNI {
    public FlutterJNI() {}

    /** No native engine exists in this build, so nothing is ever attached. */
    public boolean isAttached() {
        return false;
    }

    /**
     * Always throws, as Flutter's FlutterJNI does for this call while detached from native.
     */
    public void unregisterTexture(long textureId) {
        throw new IllegalStateException("Flutter engine is not attached");
    }
}
