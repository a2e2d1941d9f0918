// Compile-only stand-in for Flutter's BasicMessageChannel. R8 merged it with
// SettingsChannel.ConfigurationQueue and KeyboardManager, which only use entries (a
// ConcurrentLinkedQueue of sent configurations, or the KeyResponder[] of the keyboard).
package app.embedding;

import app.door.embedding.FlutterBinaryMessenger;
import app.messaging.PayloadCodec;
import app.messaging.ReplyCallback;

public class ChannelState {
    public final FlutterBinaryMessenger messenger;
    public final String name;
    public final PayloadCodec codec;
    public Object entries;

    public ChannelState(FlutterBinaryMessenger messenger, String name, PayloadCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /** Sends message to Dart on this channel; reply (may be null) gets the decoded answer. */
    public void send(Object message, ReplyCallback reply) {
        messenger.send(name, codec.encode(message),
                reply == null ? null : answer -> reply.onReply(answer == null ? null : codec.decode(answer)));
    }
}
