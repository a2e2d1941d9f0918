package app.door;

// 缺省时使用默认会话状态，尝试次数至少为 1。
public final class RequestConfig {
    public final int type;
    public final BleConnectionState profile;
    public final long timeoutMillis;
    public final int attempts;
    public final long intervalMillis;
    public final long deadlineMillis;

    public RequestConfig(int type, BleConnectionState profile, long timeoutMillis, int attempts, long intervalMillis, long deadlineMillis) {
        this.type = type;
        this.profile = profile == null ? BleConnectionState.defaultState() : profile;
        this.timeoutMillis = timeoutMillis;
        this.attempts = attempts == 0 ? 1 : attempts;
        this.intervalMillis = intervalMillis;
        this.deadlineMillis = deadlineMillis;
    }
}
