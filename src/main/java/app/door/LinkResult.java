package app.door;

// 缺省时使用默认会话状态，状态码至少为 1。
public final class LinkResult {
    public final int type;
    public final BleConnectionState profile;
    public final long cycleId;
    public final int status;
    public final long contextId;
    public final long deadlineMillis;

    public LinkResult(int type, BleConnectionState profile, long cycleId, int status, long contextId, long deadlineMillis) {
        this.type = type;
        this.profile = profile == null ? BleConnectionState.defaultState() : profile;
        this.cycleId = cycleId;
        // Only 0 is replaced: 0 becomes 1, and every other value, negative ones included, is kept.
        this.status = status == 0 ? 1 : status;
        this.contextId = contextId;
        this.deadlineMillis = deadlineMillis;
    }
}
