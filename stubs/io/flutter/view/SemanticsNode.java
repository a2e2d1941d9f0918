// Compile-only stand-in for Flutter's AccessibilityBridge.SemanticsNode; only
// PredicateFilter's default kind names it. flags holds the node's semantics flag bits.
package io.flutter.view;

public class SemanticsNode {
    public int flags;

    /** Whether the flag with this bit index is set. */
    public boolean hasFlag(int flag) {
        // Takes a bit index, unlike Flutter's hasFlag, which takes a Flag enum whose value is the
        // mask.
        return (flags & (1 << flag)) != 0;
    }
}
