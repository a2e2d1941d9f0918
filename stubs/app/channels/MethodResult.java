// Stand-in for Flutter's MethodChannel.Result. Kinded like the project's other classes: kind 1 is
// the reply to an incoming method call (owner = KeyConfig incoming-call handler, whose owner is
// the MessageChannel with the codec; target = the ByteReply). Subclasses (test doubles, adapters)
// use the protected no-arg constructor and override the three methods.
package app.channels;

import app.binary.ByteReply;
import app.door.transaction.KeyConfig;
import app.messaging.MessageChannel;

public class MethodResult {
    public final int kind;
    public final Object owner;
    public final Object target;

    public MethodResult(int kind, Object owner, Object target) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    protected MethodResult() {
        this(0, null, null);
    }

    private MessageChannel channel() {
        // Only kind 1 can reply; other kinds throw, whereas Flutter's Result is an interface.
        if (kind != 1) {
            throw new IllegalStateException("MethodResult kind " + kind + " has no reply channel");
        }
        return (MessageChannel) ((KeyConfig) owner).owner;
    }

    public void success(Object result) {
        ((ByteReply) target).send(channel().codec.encodeSuccess(result));
    }

    public void error(String errorCode, String errorMessage, Object errorDetails) {
        ((ByteReply) target).send(channel().codec.encodeError(errorCode, errorMessage, errorDetails));
    }

    public void notImplemented() {
        channel();
        ((ByteReply) target).send(null);
    }
}
