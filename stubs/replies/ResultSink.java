// Compile-only stand-in for an unidentified merged library reply holder: CallbackRunnable's
// default type (which no constructor call selects) hands a result to channel.reply(id, result).
package replies;

public class ResultSink {
    public final Channel channel;

    public ResultSink(Channel channel) {
        this.channel = channel;
    }

    /** The receiver of numbered replies. */
    public interface Channel {
        void reply(int replyId, Object result);
    }
}
