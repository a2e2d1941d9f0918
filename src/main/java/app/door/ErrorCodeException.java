package app.door;

/**
 * Runtime exception carrying a machine-readable error code.
 */
final public class ErrorCodeException extends RuntimeException {
  public final String errorCode;

  public ErrorCodeException(String errorCode) {
    this.errorCode = errorCode;
  }

}
