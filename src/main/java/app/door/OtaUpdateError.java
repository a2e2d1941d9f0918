/*
 * Error value for OTA updates with two kinds. Kind 1 keeps its message as given and prints it
 * inside angle brackets. Any other kind replaces an empty message with OTA_UPDATE_FAILED and uses
 * Object's default toString; these kinds need a non-null message.
 */
package app.door;

public final class OtaUpdateError {
    public final int kind;
    public final String message;

    public OtaUpdateError(String message, int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                this.message = message;
                return;
            default:
                this.message = message.isEmpty()
                    ? "OTA_UPDATE_FAILED"
                    : message;
                return;
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            case 1:
                return "<" + message + ">";
            default:
                return super.toString();
        }
    }
}
