// Compile-only stand-in for Flutter's AccessibilityBridge.SemanticsNode (R8 name i_2); only
// PredicateFilter's default kind names it. flags holds the node's semantics flag bits.
package io.flutter.view;

public class i_2 {
    public int flags;

    /** hasFlag: whether the flag with this bit index is set. */
    public boolean g(int flag) {
        return (flags & (1 << flag)) != 0;
    }
}
