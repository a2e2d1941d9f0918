package app.door;

/**
 * A local HTTPS operation failure; the message is the error code.
 */
public final class LocalHttpsException extends RuntimeException {
    /**
     * The code becomes the exception message, and the cause is kept alongside it.
     */
    public LocalHttpsException(String code, Throwable cause) {
        super(code, cause);
    }
}
