// Compile-only stand-in for Flutter's KeyEmbedderResponder: the responder that tracks which keys
// are pressed (read by KeyConfig's keyboard-state handler, kind 14). There is no engine to send
// embedder key data to, so it answers every event unhandled.
package app.keyboard;

import android.view.KeyEvent;

import app.door.KeyEventCallback;

import java.util.HashMap;
import java.util.Map;

public class EmbedderKeyResponder implements KeyResponder {
    public final Map pressedKeys = new HashMap();

    @Override
    public void handleEvent(KeyEvent event, KeyEventCallback callback) {
        callback.onHandled(false);
    }
}
