// Compile-only stand-in for Flutter's BasicMessageChannel.Reply: receives the decoded answer to a
// message sent on a ChannelState (BasicMessageChannel). KeyConfig (kinds 18 and 20) and
// DoorChannelHandler (the key-event reply adapter) implement it.
package app.messaging;

public interface ReplyCallback {
    void onReply(Object reply);
}
