// Compile-only stand-in for Flutter engine channel handlers that R8 merged into one kinded class:
// kind 29 PlatformChannel's call handler, kind 26 LocalizationChannel's, and the
// BasicMessageChannel.MessageHandler role (onMessage). For KeyboardChannel and MouseCursorChannel
// it is the channel itself, whose handler field holds the platform-side handler. The stand-in
// engine serves none of these system channels, so calls answer notImplemented and messages null.
package app.door.transaction;

import app.channels.MethodResult;
import app.messaging.CommandHandler;
import app.messaging.ReplyCallback;

public class HandlerBridge implements CommandHandler {
    public final int kind;
    public final KeyConfig owner;
    public Object handler;

    public HandlerBridge(int kind, KeyConfig owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /** BasicMessageChannel.MessageHandler: no system message is served, so the answer is null. */
    public void onMessage(Object message, ReplyCallback reply) {
        reply.onReply(null);
    }

    @Override
    public void onMethodCall(KeyConfig call, MethodResult result) {
        result.notImplemented();
    }
}
