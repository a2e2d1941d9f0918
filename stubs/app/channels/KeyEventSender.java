// Compile-only stand-in for Flutter's KeyEventChannel: the flutter/keyevent message channel that
// KeyConfig's key-channel responder (kind 11) sends key events on.
package app.channels;

import app.embedding.ChannelState;

public class KeyEventSender {
    public final ChannelState channel;

    public KeyEventSender(ChannelState channel) {
        this.channel = channel;
    }
}
