package app.door;

import java.util.function.IntPredicate;

public final class ControlCharFilter implements IntPredicate {
    @Override
    public final boolean test(int codePoint) {
        // General types 16, 13 and 14 in Java's Character constants are format, line separator and
        // paragraph separator; together with ISO control characters, these are what the filter
        // matches.
        return Character.isISOControl(codePoint)
                || Character.getType(codePoint) == 16
                || Character.getType(codePoint) == 13
                || Character.getType(codePoint) == 14;
    }
}
