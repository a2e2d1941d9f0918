// Compile-only stand-in for Flutter's PlatformViewsChannel.PlatformViewCreationRequest; named only
// as a type by KeyConfig's platform-views role.
package app.platformview;

public class ViewCreationRequest {
    public final int viewId;

    public ViewCreationRequest(int viewId) {
        this.viewId = viewId;
    }
}
