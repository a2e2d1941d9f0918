// Stand-in for Flutter's BinaryMessenger.BinaryMessageHandler.
package app.messaging;

import app.binary.ByteReply;

import java.nio.ByteBuffer;

public interface BinaryHandler {
    void onBinaryMessage(ByteBuffer message, ByteReply reply);
}
