package app.door;

// 当前操作的编号和阶段，附带会话比较工具。
public final class OperationState {
    public int phase;
    public long operationId;

    /**
     * Phases 7 and 8 make even an active profile unusable.
     */
    public static boolean isUsable(BleConnectionState profile) {
        return profile != null && profile.active &&
                profile.phase != 7 && profile.phase != 8;
    }

    public static boolean sameSession(BleConnectionState first, BleConnectionState second) {
        // A session id of 0 or below never matches, not even the same profile against itself.
        return first != null && second != null && first.sessionId > 0L && second.sessionId > 0L &&
                first.sessionId == second.sessionId &&
                first.state == second.state &&
                first.generation == second.generation;
    }

    public boolean isNotIdle() {
        return phase != 1;
    }
}
