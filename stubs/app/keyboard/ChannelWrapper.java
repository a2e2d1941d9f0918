// Compile-only stand-in for a Flutter keyboard engine class named only as the type of the static
// field KeyConfig.channelWrapper, which nothing reads or writes.
package app.keyboard;

public class ChannelWrapper {
}
