// Compile-only stand-in for Flutter's PlatformViewsChannel.PlatformViewsHandler, which KeyConfig's
// platform-views role implements.
package app.channels;

import app.door.ResizeCallback;
import app.platformview.ViewCreationRequest;

public interface ViewHandler {
    long createForTextureLayer(ViewCreationRequest request);

    void synchronizeToNativeViewHierarchy(boolean enabled);

    void offset(int viewId, double top, double left);

    void setDirection(int viewId, int direction);

    void clearFocus(int viewId);

    void onTouch(ViewTouch touch);

    void createForPlatformViewLayer(ViewCreationRequest request);

    void resize(ViewResizeRequest request, ResizeCallback callback);

    void dispose(int viewId);
}
