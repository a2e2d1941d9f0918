// Compile-only stand-in for Flutter's AccessibilityBridge (R8 name j_2); named only as a type by
// KeyConfig's platform-views role.
package io.flutter.view;

public class j_2 {
}
