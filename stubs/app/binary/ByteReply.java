// Stand-in for Flutter's BinaryMessenger.BinaryReply: the way an encoded answer goes back to
// the sender of a binary message.
package app.binary;

import java.nio.ByteBuffer;

public interface ByteReply {
    /** Sends the encoded reply; null means "no handler / not implemented". */
    void send(ByteBuffer reply);
}
