// Stand-in for Flutter's EventChannel. Two roles: built with
// (messenger, name[, codec]) it is the event channel; built with (channel, StreamHandler) it is
// the channel's incoming-request handler (Flutter's IncomingStreamRequestHandler) that serves
// Dart's "listen"/"cancel" calls and hands the StreamHandler an EventSink.
package app.door.channel;

import android.util.Log;

import app.binary.ByteReply;
import app.door.embedding.FlutterBinaryMessenger;
import app.door.transaction.KeyConfig;
import app.messaging.BinaryHandler;
import app.messaging.CallCodec;
import app.messaging.StandardCallCodec;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class EventChannel implements BinaryHandler {
    /** Flutter's EventChannel.EventSink: events for the Dart stream. */
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    /** Flutter's EventChannel.StreamHandler: told when Dart starts and stops listening. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public final FlutterBinaryMessenger messenger;
    public final String name;
    public final CallCodec codec;
    // The incoming-request role: the channel it serves, the handler and the live sink.
    public final EventChannel channel;
    public final StreamHandler handler;
    public final AtomicReference<EventSink> activeSink = new AtomicReference<>(null);

    public EventChannel(FlutterBinaryMessenger messenger, String name) {
        this(messenger, name, StandardCallCodec.INSTANCE);
    }

    public EventChannel(FlutterBinaryMessenger messenger, String name, CallCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.channel = null;
        this.handler = null;
    }

    public EventChannel(EventChannel channel, StreamHandler handler) {
        this.messenger = channel.messenger;
        this.name = channel.name;
        this.codec = channel.codec;
        this.channel = channel;
        this.handler = handler;
    }

    @Override
    public void onBinaryMessage(ByteBuffer message, ByteReply reply) {
        KeyConfig call = codec.decodeCall(message);
        String method = (String) call.state;
        if ("listen".equals(method)) {
            onListen(call.owner, reply);
        } else if ("cancel".equals(method)) {
            onCancel(call.owner, reply);
        } else {
            reply.send(null);
        }
    }

    private void onListen(Object arguments, ByteReply reply) {
        EventSink eventSink = new Sink();
        EventSink previous = activeSink.getAndSet(eventSink);
        if (previous != null) {
            // A second listen without cancel: stop the old stream before starting the new one.
            try {
                handler.onCancel(null);
            } catch (RuntimeException e) {
                Log.e("EventChannel#" + name, "Failed to close existing event stream", e);
            }
        }
        try {
            handler.onListen(arguments, eventSink);
            reply.send(codec.encodeSuccess(null));
        } catch (RuntimeException e) {
            activeSink.set(null);
            Log.e("EventChannel#" + name, "Failed to open event stream", e);
            reply.send(codec.encodeError("error", e.getMessage(), null));
        }
    }

    private void onCancel(Object arguments, ByteReply reply) {
        EventSink previous = activeSink.getAndSet(null);
        if (previous == null) {
            reply.send(codec.encodeError("error", "No active stream to cancel", null));
            return;
        }
        try {
            handler.onCancel(arguments);
            reply.send(codec.encodeSuccess(null));
        } catch (RuntimeException e) {
            Log.e("EventChannel#" + name, "Failed to close event stream", e);
            reply.send(codec.encodeError("error", e.getMessage(), null));
        }
    }

    private final class Sink implements EventSink {
        private final AtomicBoolean hasEnded = new AtomicBoolean(false);

        @Override
        public void success(Object event) {
            if (hasEnded.get() || activeSink.get() != this) {
                return;
            }
            messenger.send(name, codec.encodeSuccess(event));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (hasEnded.get() || activeSink.get() != this) {
                return;
            }
            messenger.send(name, codec.encodeError(errorCode, errorMessage, errorDetails));
        }

        @Override
        public void endOfStream() {
            if (hasEnded.getAndSet(true) || activeSink.get() != this) {
                return;
            }
            messenger.send(name, null);
        }
    }
}
