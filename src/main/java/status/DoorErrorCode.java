package status;

/**
 * Maps a door operation failure code (1..15, see BleConnection) to the 0-based message case of
 * DoorUtils.errorMessageRes; other codes give -1 (the generic message).
 */
public final class DoorErrorCode {
    private DoorErrorCode() {
    }

    public static int fromCode(int code) {
        // Code 1 gives 0 and 15 gives 14; 0 and 16 give -1.
        return code >= 1 && code <= 15 ? code - 1 : -1;
    }
}
