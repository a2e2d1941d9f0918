package app.text;

/**
 * Names and short log texts for the codes of the root, bootstrap and pairing BLE flows, and the
 * names, ranks and texts of the radio lease, link stage and restore codes.
 */
public final class ErrorText {
    private ErrorText() {
    }

    /**
     * Name of a BootstrapBleClient / FactoryResetStatusSession failure code, appended to the flow's prefix
     * (TAKEOVER_, PAIRING_, FIRST_WIFI_, FACTORY_RESET_STATUS_).
     */
    public static String codeName(int code) {
        switch (code) {
            case 1: return "BLUETOOTH_UNAVAILABLE";
            case 2: return "BLUETOOTH_OFF";
            case 3: return "PERMISSION_DENIED";
            case 4: return "DEVICE_NOT_FOUND";
            case 5: return "CONNECTION_FAILED";
            case 6: return "BOOTSTRAP_NOT_AVAILABLE";
            case 7: return "INFO_NOT_AVAILABLE";
            case 8: return "INFO_BUSY";
            case 9: return "PROTOCOL_ERROR";
            case 10: return "TIMEOUT";
            // Codes outside 1..10 give UNKNOWN instead of throwing.
            default: return "UNKNOWN";
        }
    }

    /** Protocol name of a bootstrap mode, as the door's JSON spells it. */
    public static String modeName(int mode) {
        switch (mode) {
            case 1: return "bootstrap";
            case 2: return "signed_takeover";
            case 3: return "pairing_code";
            // Unlike describeMode, an unknown mode throws here.
            default: throw new IllegalArgumentException("BOOTSTRAP_MODE_INVALID");
        }
    }

    public static String describeMode(int mode) {
        // Suited to log text, because an unknown mode never throws: mode 7 gives "mode_7".
        return mode >= 1 && mode <= 3 ? modeName(mode) : "mode_" + mode;
    }

    /**
     * Plain concatenation, so ("mtu=", 23, " status=", 0) gives "mtu=23 status=0".
     */
    public static String format(String label, int value, String secondLabel, int secondValue) {
        return label + value + secondLabel + secondValue;
    }

    /**
     * Flutter's PlatformChannel.Brightness in R8's int form (merged library code, KeyConfig's
     * flutter/platform role): "Brightness.light" is 1, "Brightness.dark" is 2; any other name
     * throws.
     */
    public static int parseBrightness(String encodedName) {
        // Only these two exact, case-sensitive names are accepted.
        if ("Brightness.light".equals(encodedName)) return 1;
        if ("Brightness.dark".equals(encodedName)) return 2;
        throw new IllegalArgumentException("No such Brightness: " + encodedName);
    }

    /**
     * Event status name of a door operation failure code (BleConnection's codes 1..16); the door
     * reports a failure on its status characteristic under the same name.
     */
    public static String codeFor(int code) {
        switch (code) {
            case 1: return "BLE_UNAVAILABLE";
            case 2: return "BLUETOOTH_OFF";
            case 3: return "BLUETOOTH_UNAUTHORIZED";
            case 4: return "DOOR_NOT_FOUND";
            case 5: return "BLE_CONNECTION_FAILED";
            case 6: return "BLE_PROTOCOL_ERROR";
            case 7: return "LOCAL_CREDENTIAL_FAILED";
            case 8: return "DOOR_AUTH_FAILED";
            case 9: return "DOOR_REJECTED";
            case 10: return "ATTENDANCE_OUTSIDE_WINDOW";
            case 11: return "DOOR_COOLDOWN";
            case 12: return "DOOR_SENSOR_BLOCKED";
            case 13: return "DOOR_INTENT_EXPIRED";
            case 14: return "DOOR_ALREADY_UNLOCKED_FOR_CYCLE";
            case 15: return "DOOR_OUTPUT_FAILED";
            case 16: return "BLE_TIMEOUT";
            // Codes outside 1..16 fall back to the generic operation failure name.
            default: return "DOOR_OPERATION_FAILED";
        }
    }

    /** Name of a BleConnection status read kind (2 first status, 3 result, 4 recovery). */
    public static String stateName(int readKind) {
        switch (readKind) {
            case 0: return "none";
            case 2: return "initial_status";
            case 3: return "result_status";
            case 4: return "recovery_status";
            // Kind 1 has no name of its own and gives "read_1".
            default: return "read_" + readKind;
        }
    }

    /** Name of a BleConnection write kind (1, 2 selector, 3 signature frame). */
    public static String describeWrite(int writeKind) {
        switch (writeKind) {
            case 0: return "none";
            // Kinds 1 and 2 share the name selector.
            case 1:
            case 2: return "selector";
            case 3: return "signature_chunk";
            default: return "write_" + writeKind;
        }
    }

    /**
     * The value goes between the two texts, so (5, "[", "]") gives "[5]".
     */
    public static String describeWithPrefix(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static String prefixed(String prefix, int value) {
        return prefix + value;
    }


    /**
     * Priority of a radio lease kind: 1 HTTPS read, 2 HTTPS write / LAN pairing / BLE, 3 scan. A
     * higher value wins admission and may preempt lower ones; unknown kinds rank 0.
     */
    public static int priorityOf(int kind) {
        // Kinds 1..3 are their own priority, so a higher kind always outranks a lower one.
        return kind >= 1 && kind <= 3 ? kind : 0;
    }

    /** prefix followed by text, e.g. ("rfacc_v3_", "ab12") gives "rfacc_v3_ab12". */
    public static String prefixed(String prefix, String text) {
        return prefix + text;
    }

    /** How an unlock result was confirmed: 1 status notification, 2 status read. */
    public static String successSourceText(int source) {
        // Any other source, including 0, gives unknown.
        return source == 1 ? "notification" : source == 2 ? "status_read" : "unknown";
    }

    /**
     * Order matters: index i holds stage i + 1, and parseStage depends on the same order.
     */
    private static final String[] STAGE_NAMES = {"IDLE", "CONNECTING", "CHALLENGE",
            "AUTHENTICATING", "WRITING", "WRITTEN", "SUCCESS", "FAILURE", "UNCONFIRMED"};

    /** Stage of a door operation (BleConnectionState.stage 1..9; 7..9 terminal) to its name. */
    public static String stageName(int stage) {
        // Out-of-range stages, including 0, read as IDLE. So parseStage(stageName(0)) gives 1, not
        // 0.
        return stage >= 1 && stage <= STAGE_NAMES.length ? STAGE_NAMES[stage - 1] : "IDLE";
    }

    /** Inverse of stageName; throws IllegalArgumentException for an unknown name. */
    public static int parseStage(String name) {
        for (int i = 0; i < STAGE_NAMES.length; i++) {
            // The match is exact and case-sensitive.
            if (STAGE_NAMES[i].equals(name)) return i + 1;
        }
        throw new IllegalArgumentException("unknown stage " + name);
    }

    /** Events that make WakeScanScheduler.onRestoreEvent rebuild the background scans. */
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
            // Unknown events keep their number, so 9 gives "EVENT_9".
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
            // Unknown statuses keep their number, so 9 gives "STATUS_9".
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
            // Unknown operations keep their number, so 8 gives "OPERATION_8".
            default: return "OPERATION_" + operation;
        }
    }
}
