// Stand-in for Flutter's MessageCodec<Object> (BasicMessageChannel payloads).
package app.messaging;

import java.nio.ByteBuffer;

public interface PayloadCodec {
    ByteBuffer encode(Object message);

    Object decode(ByteBuffer message);
}
