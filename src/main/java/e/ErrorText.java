package e;

/**
 * Priority of a radio lease kind: 1 HTTPS read, 2 HTTPS write / LAN pairing / BLE, 3 scan. A
 * higher value wins admission and may preempt lower ones; unknown kinds rank 0.
 */
public final class ErrorText {
    private ErrorText() {}

    public static int rank(int kind) {
        return kind >= 1 && kind <= 3 ? kind : 0;
    }

    public static int priorityOf(int kind) {
        return rank(kind);
    }

    /** prefix followed by text, e.g. ("rfacc_v3_", "ab12") gives "rfacc_v3_ab12". */
    public static String prefixed(String prefix, String text) {
        return prefix + text;
    }

    /** prefix followed by the number, e.g. ("REASON_", 99) gives "REASON_99". */
    public static String numbered(String prefix, int number) {
        return prefix + number;
    }

    /** How an unlock result was confirmed: 1 status notification, 2 status read. */
    public static String successSourceText(int source) {
        return source == 1 ? "notification" : source == 2 ? "status_read" : "unknown";
    }

    private static final String[] STAGE_NAMES = {"IDLE", "CONNECTING", "CHALLENGE",
            "AUTHENTICATING", "WRITING", "WRITTEN", "SUCCESS", "FAILURE", "UNCONFIRMED"};

    /** Stage of a door operation (BleConnectionState.stage 1..9; 7..9 terminal) to its name. */
    public static String stageName(int stage) {
        return stage >= 1 && stage <= STAGE_NAMES.length ? STAGE_NAMES[stage - 1] : "IDLE";
    }

    /** Inverse of stageName; throws IllegalArgumentException for an unknown name. */
    public static int parseStage(String name) {
        for (int i = 0; i < STAGE_NAMES.length; i++) {
            if (STAGE_NAMES[i].equals(name)) return i + 1;
        }
        throw new IllegalArgumentException("unknown stage " + name);
    }

    /** Events that make ServiceEventLogger.onDoorStateChanged rebuild the background scans. */
    public static String eventName(int mode) {
        switch (mode) {
            case 1: return "SYSTEM_RESTORE";
            case 2: return "AUTO_UNLOCK_ENABLED";
            case 3: return "CREDENTIALS_CHANGED";
            case 4: return "AUTO_UNLOCK_DISABLED";
            case 5: return "BLUETOOTH_ON";
            case 6: return "BLUETOOTH_OFF";
            case 7: return "USER_UNLOCKED";
            case 8: return "PACKAGE_REPLACED";
            default: return "EVENT_" + mode;
        }
    }

    /** Restore status of AutoDoorUnlockSettings.getRestoreStatusCode. */
    public static String restoreStatusName(int status) {
        switch (status) {
            case 1: return "ELIGIBLE";
            case 2: return "DISABLED";
            case 3: return "CREDENTIALS_INCOMPLETE";
            case 4: return "DEGRADED";
            case 5: return "UNAVAILABLE";
            case 6: return "STOPPED";
            case 7: return "USER_LOCKED";
            case 8: return "BLUETOOTH_OFF";
            default: return "STATUS_" + status;
        }
    }

    /** GATT operation in BleDiagnosticLog operation events. */
    public static String gattOperationName(int operation) {
        switch (operation) {
            case 0: return "NONE";
            case 1: return "CONNECT";
            case 2: return "DISCOVER_SERVICES";
            case 3: return "REQUEST_MTU";
            case 4: return "ENABLE_NOTIFICATIONS";
            case 5: return "READ";
            case 6: return "WRITE";
            case 7: return "DISCONNECT";
            default: return "OPERATION_" + operation;
        }
    }
}
