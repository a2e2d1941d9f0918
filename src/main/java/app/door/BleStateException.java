/*
 * Unchecked exception for an invalid BLE state, carrying a message and optionally a cause.
 */
package app.door;

public final class BleStateException extends IllegalStateException {
    public BleStateException(String detail) { super(detail); }
    public BleStateException(String detail, Throwable cause) { super(detail, cause); }
}
