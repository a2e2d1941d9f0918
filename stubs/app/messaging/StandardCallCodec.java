// Stand-in for Flutter's StandardMethodCodec: method call = method String then arguments;
// success envelope = 0 then the value; error envelope = 1 then code, message, details and
// optionally a stack trace String. Values use StandardPayloadCodec's format.
package app.messaging;

import app.door.transaction.KeyConfig;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StandardCallCodec implements CallCodec {
    public static final StandardCallCodec INSTANCE = new StandardCallCodec(StandardPayloadCodec.INSTANCE);

    public final StandardPayloadCodec payloadCodec;

    public StandardCallCodec(StandardPayloadCodec payloadCodec) {
        this.payloadCodec = payloadCodec;
    }

    @Override
    public ByteBuffer encodeMethodCall(KeyConfig call) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        payloadCodec.writeValue(stream, (String) call.state);
        payloadCodec.writeValue(stream, call.owner);
        return StandardPayloadCodec.toBuffer(stream);
    }

    @Override
    public KeyConfig decodeCall(ByteBuffer message) {
        message.order(ByteOrder.LITTLE_ENDIAN);
        Object method = payloadCodec.readValue(message);
        Object arguments = payloadCodec.readValue(message);
        if (method instanceof String && !message.hasRemaining()) {
            return new KeyConfig(arguments, (String) method);
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    @Override
    public ByteBuffer encodeSuccess(Object result) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0);
        payloadCodec.writeValue(stream, result);
        return StandardPayloadCodec.toBuffer(stream);
    }

    @Override
    public ByteBuffer encodeError(String code, String message, Object details) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(1);
        payloadCodec.writeValue(stream, code);
        payloadCodec.writeValue(stream, message);
        if (details instanceof Throwable) {
            payloadCodec.writeValue(stream, android.util.Log.getStackTraceString((Throwable) details));
        } else {
            payloadCodec.writeValue(stream, details);
        }
        return StandardPayloadCodec.toBuffer(stream);
    }

    @Override
    public ByteBuffer encodeError(String message, String stackTrace) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(1);
        payloadCodec.writeValue(stream, "error");
        payloadCodec.writeValue(stream, message);
        payloadCodec.writeValue(stream, null);
        payloadCodec.writeValue(stream, stackTrace);
        return StandardPayloadCodec.toBuffer(stream);
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        envelope.order(ByteOrder.LITTLE_ENDIAN);
        byte flag = envelope.get();
        switch (flag) {
            case 0: {
                Object result = payloadCodec.readValue(envelope);
                if (!envelope.hasRemaining()) {
                    return result;
                }
                break;
            }
            case 1: {
                Object code = payloadCodec.readValue(envelope);
                Object message = payloadCodec.readValue(envelope);
                Object details = payloadCodec.readValue(envelope);
                if (envelope.hasRemaining()) {
                    // The optional stack trace of encodeError(message, stackTrace).
                    payloadCodec.readValue(envelope);
                }
                if (code instanceof String
                        && (message == null || message instanceof String)
                        && !envelope.hasRemaining()) {
                    throw new CodecException((String) code, (String) message, details);
                }
                break;
            }
            default:
                break;
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }
}
