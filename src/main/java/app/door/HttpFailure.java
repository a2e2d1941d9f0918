package app.door;

/**
 * A LAN pairing request that failed with a code; httpStatus and retryAfterMs are 0 when unknown.
 * The message is the code.
 */
public final class HttpFailure extends RuntimeException {
    public final long retryAfterMs;
    public final int httpStatus;

    public HttpFailure(long retryAfterMs, String code, int httpStatus) {
        // The code becomes the exception message, so getMessage returns it.
        super(code);
        this.retryAfterMs = retryAfterMs;
        this.httpStatus = httpStatus;
    }
}
