// Compile-only stand-in for Flutter's PlatformViewsChannel.PlatformViewTouch.
package app.channels;

public class ViewTouch {
    public final int viewId;

    public ViewTouch(int viewId) {
        this.viewId = viewId;
    }
}
