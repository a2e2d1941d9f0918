// Compile-only stand-in for Flutter engine method handlers that R8 merged into one kinded class:
// kind 4 ProcessTextChannel's, kind 12 TextInputChannel's, kind 14 MouseCursorChannel's handler,
// and ScribeChannel (target = the ScribePlugin). The stand-in engine serves none of these system
// channels, so calls answer notImplemented.
package app.channels;

import app.door.transaction.KeyConfig;
import app.messaging.CommandHandler;

public class ChannelCallback implements CommandHandler {
    public final int kind;
    public Object target;

    public ChannelCallback(int kind, KeyConfig target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onMethodCall(KeyConfig call, MethodResult result) {
        // Every call answers notImplemented, whereas Flutter's handlers serve these channel
        // methods.
        result.notImplemented();
    }
}
