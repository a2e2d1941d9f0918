package app.door;

/**
 * Unchecked exception with no message or fields.
 */
public final class PairingStateMismatchException extends RuntimeException {}
