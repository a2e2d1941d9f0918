// Compile-only stand-in for Flutter's KeyboardManager.PerEventCallbackBuilder: one key event
// waiting for the replies of its responders (BeepFeedback counts them down).
package keyboard;

import android.view.KeyEvent;

public class PendingKeyEvent {
    public int pendingReplies;
    public boolean handled;
    public final Dispatcher dispatcher;
    public final KeyEvent event;

    public PendingKeyEvent(KeyEvent event, int pendingReplies, Dispatcher dispatcher) {
        this.event = event;
        this.pendingReplies = pendingReplies;
        this.dispatcher = dispatcher;
    }

    /** Stand-in for KeyboardManager's redispatch of an event no responder handled. */
    public interface Dispatcher {
        void onUnhandled(KeyEvent event);
    }
}
