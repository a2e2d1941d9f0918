// Stand-in for Flutter's FlutterException: an error envelope decoded by a CallCodec.
package app.messaging;

public class CodecException extends RuntimeException {
    public final String code;
    public final Object details;

    public CodecException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
