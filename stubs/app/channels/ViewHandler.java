// Compile-only stand-in for Flutter's PlatformViewsChannel.PlatformViewsHandler, which KeyConfig's
// platform-views role implements (R8 one-letter method names kept).
package app.channels;

import app.door.ResizeCallback;
import app.platformview.ViewCreationRequest;

public interface ViewHandler {
    /** createForTextureLayer */
    long a(ViewCreationRequest request);

    /** synchronizeToNativeViewHierarchy */
    void b(boolean enabled);

    /** offset */
    void d(int viewId, double top, double left);

    /** setDirection */
    void e(int viewId, int direction);

    /** clearFocus */
    void j(int viewId);

    /** onTouch */
    void k(ViewTouch touch);

    /** createForPlatformViewLayer */
    void m(ViewCreationRequest request);

    /** resize */
    void n(ViewResizeRequest request, ResizeCallback callback);

    /** dispose */
    void o(int viewId);
}
