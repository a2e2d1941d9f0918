// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the DartExecutor side the
// plugins talk to). The Flutter embedding is not available here; LocalBinaryMessenger implements it.
package app.door.embedding;

import app.binary.ByteReply;
import app.messaging.BinaryHandler;

import java.nio.ByteBuffer;

public interface FlutterBinaryMessenger {
    /** Registers (or, with null, removes) the platform handler for messages Dart sends on channel. */
    void setHandler(String channel, BinaryHandler handler);

    /** Sends a platform-to-Dart message; no reply is expected. */
    void send(String channel, ByteBuffer message);

    /** Sends a platform-to-Dart message; reply gets Dart's answer (null when Dart has no handler). */
    void send(String channel, ByteBuffer message, ByteReply reply);
}
