// Compile-only stand-in for Flutter's KeyboardManager.Responder.OnKeyEventHandledCallback:
// told once whether a responder handled a key event. BeepFeedback (owner a
// keyboard.PendingKeyEvent) implements it.
package app.door;

public interface KeyEventCallback {
    void onHandled(boolean handled);
}
