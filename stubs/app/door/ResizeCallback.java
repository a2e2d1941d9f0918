// Compile-only stand-in for Flutter's PlatformViewsChannel.PlatformViewBufferResized (the resize
// answer handed through KeyConfig's platform-views role).
package app.door;

public interface ResizeCallback {
    void run(int width, int height);
}
