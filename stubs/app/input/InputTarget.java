// Compile-only stand-in for Flutter's MouseCursorPlugin.MouseCursorViewDelegate; named only as a
// type by KeyConfig's mouse-cursor role (kind 24).
package app.input;

public interface InputTarget {
}
