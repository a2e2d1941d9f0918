// Stand-in for Flutter's MethodCodec: method calls and result envelopes to and from bytes.
package app.messaging;

import app.door.transaction.KeyConfig;

import java.nio.ByteBuffer;

public interface CallCodec {
    /** Encodes a method call (KeyConfig kind 22: state = method, owner = arguments). */
    ByteBuffer encodeMethodCall(KeyConfig call);

    /** Decodes a method call into a KeyConfig kind 22. */
    KeyConfig decodeCall(ByteBuffer message);

    ByteBuffer encodeSuccess(Object result);

    ByteBuffer encodeError(String code, String message, Object details);

    /** Error envelope with code "error", no details, and the stack trace (MethodChannel's crash reply). */
    ByteBuffer encodeError(String message, String stackTrace);

    /** Returns the success value, or throws CodecException for an error envelope. */
    Object decodeEnvelope(ByteBuffer envelope);
}
