package app.door;

// 时间范围保存开始和结束时间。
public final class TimeRange {
    public long startMillis;
    public long endMillis;

    /**
     * Both fields start at 0. No order between start and end is enforced.
     */
    public TimeRange() {
    }

    public TimeRange(long startElapsed, long endElapsed) {
        startMillis = startElapsed;
        endMillis = endElapsed;
    }
}
