package app.door;

import java.util.function.IntPredicate;

public final class ControlCharFilter implements IntPredicate {
    @Override
    public final boolean test(int codePoint) {
        // Format characters, line separators and paragraph separators, together with ISO control
        // characters, are what the filter matches.
        return Character.isISOControl(codePoint)
                || Character.getType(codePoint) == Character.FORMAT
                || Character.getType(codePoint) == Character.LINE_SEPARATOR
                || Character.getType(codePoint) == Character.PARAGRAPH_SEPARATOR;
    }
}
