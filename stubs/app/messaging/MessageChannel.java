// Stand-in for Flutter's MethodChannel: a named channel on a messenger with a method codec.
// Incoming calls are served by KeyConfig's incoming-call role (kind 23: owner = this channel,
// state = the CommandHandler), which decodes the call and answers through MethodResult kind 1.
package app.messaging;

import app.channels.MethodResult;
import app.door.embedding.FlutterBinaryMessenger;
import app.door.transaction.KeyConfig;

import java.nio.ByteBuffer;

public class MessageChannel {
    public final FlutterBinaryMessenger messenger;
    public final String channelName;
    public final CallCodec codec;

    public MessageChannel(FlutterBinaryMessenger messenger, String channelName) {
        this(messenger, channelName, StandardCallCodec.INSTANCE);
    }

    public MessageChannel(FlutterBinaryMessenger messenger, String channelName, CallCodec codec) {
        this.messenger = messenger;
        this.channelName = channelName;
        this.codec = codec;
    }

    /** Registers the handler for calls Dart makes on this channel; null unregisters it. */
    public void setMethodCallHandler(CommandHandler handler) {
        messenger.setHandler(channelName, handler == null ? null : new KeyConfig(23, this, handler));
    }

    /** Calls a Dart method on this channel; Dart's answer is not read (callers pass a null callback). */
    public void send(String method, Object arguments, MethodResult callback) {
        ByteBuffer message = codec.encodeMethodCall(new KeyConfig(arguments, method));
        // A non-null callback is never called; Flutter's MethodChannel hands Dart's answer to it.
        messenger.send(channelName, message, null);
    }
}
