// Compile-only stand-in for Flutter's KeyboardManager.Responder, which KeyConfig's key-channel
// responder (kind 11) implements.
package app.keyboard;

import android.view.KeyEvent;

import app.door.KeyEventCallback;

public interface KeyResponder {
    void handleEvent(KeyEvent event, KeyEventCallback callback);
}
