package app.door;

import java.util.function.IntUnaryOperator;

// 有上限地递增编号。
public final class CappedIncrement implements IntUnaryOperator {
    public final int mode;

    public CappedIncrement(int mode) {
        this.mode = mode;
    }

    /**
     * Values at or above the cap are returned unchanged rather than lowered. In mode 0, 24575
     * becomes 24576 and 30000 stays 30000. Any other mode caps at 30720.
     */
    @Override
    public int applyAsInt(int current) {
        switch (mode) {
            case 0:
                return current >= 24576 ? current : current + 1;
            default:
                return current >= 30720 ? current : current + 1;
        }
    }
}
