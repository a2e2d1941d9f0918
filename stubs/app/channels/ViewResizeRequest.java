// Compile-only stand-in for Flutter's PlatformViewsChannel.PlatformViewResizeRequest.
package app.channels;

public class ViewResizeRequest {
    public final int viewId;

    public ViewResizeRequest(int viewId) {
        this.viewId = viewId;
    }
}
