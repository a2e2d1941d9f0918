// Stand-in for Flutter's DartExecutor/DartMessenger together with the Dart side: an in-process
// messenger. Platform handlers are registered with setHandler; "Dart" (the example run, tests)
// sends to them with dispatchFromDart/invokeFromDart. Platform-to-Dart messages go to the
// registered Listener (which sees every one); their reply is null, as Flutter answers a channel
// nobody listens on.
package app.door.embedding;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.binary.ByteReply;
import app.channels.MethodResult;
import app.door.transaction.KeyConfig;
import app.messaging.BinaryHandler;
import app.messaging.CallCodec;
import app.messaging.CodecException;
import app.messaging.StandardCallCodec;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocalBinaryMessenger implements FlutterBinaryMessenger {
    /** Sees every platform-to-Dart message (method calls and events), on the sending thread. */
    public interface Listener {
        void onPlatformMessage(String channel, ByteBuffer message);
    }

    public final ConcurrentHashMap<String, BinaryHandler> platformHandlers = new ConcurrentHashMap<>();
    public volatile Listener listener;

    @Override
    public void setHandler(String channel, BinaryHandler handler) {
        if (handler == null) {
            platformHandlers.remove(channel);
        } else {
            platformHandlers.put(channel, handler);
        }
    }

    public boolean hasHandler(String channel) {
        return platformHandlers.containsKey(channel);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, ByteReply reply) {
        Listener current = listener;
        if (current != null) {
            current.onPlatformMessage(channel, message == null ? null : message.duplicate());
        }
        // Dart here answers nothing it is sent, as Flutter does for a channel nobody listens on.
        if (reply != null) {
            reply.send(null);
        }
    }

    /**
     * Delivers a Dart-to-platform message to the channel's platform handler on the main thread
     * (posted there when called from another thread). A channel without a handler, or a handler
     * that throws, is answered with null.
     */
    public void dispatchFromDart(String channel, ByteBuffer message, ByteReply reply) {
        ByteReply once = new OnceReply(reply);
        Runnable delivery = () -> {
            BinaryHandler handler = platformHandlers.get(channel);
            if (handler == null) {
                once.send(null);
                return;
            }
            try {
                handler.onBinaryMessage(message, once);
            } catch (RuntimeException e) {
                Log.e("LocalBinaryMessenger", "Uncaught exception in binary message listener", e);
                if (!((OnceReply) once).done.get()) {
                    once.send(null);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            new Handler(Looper.getMainLooper()).post(delivery);
        }
    }

    /** Plays a Dart method call: encodes it, dispatches it, and decodes the answer into result. */
    public void invokeFromDart(String channel, String method, Object arguments, MethodResult result) {
        CallCodec codec = StandardCallCodec.INSTANCE;
        dispatchFromDart(channel, codec.encodeMethodCall(new KeyConfig(arguments, method)), reply -> {
            if (reply == null) {
                result.notImplemented();
                return;
            }
            Object value;
            try {
                value = codec.decodeEnvelope(reply);
            } catch (CodecException e) {
                result.error(e.code, e.getMessage(), e.details);
                return;
            }
            result.success(value);
        });
    }

    /** A reply may be submitted once only, as in Flutter's DartMessenger. */
    static final class OnceReply implements ByteReply {
        final ByteReply target;
        final AtomicBoolean done = new AtomicBoolean(false);

        OnceReply(ByteReply target) {
            this.target = target;
        }

        @Override
        public void send(ByteBuffer reply) {
            if (done.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted");
            }
            if (target != null) {
                target.send(reply);
            }
        }
    }
}
