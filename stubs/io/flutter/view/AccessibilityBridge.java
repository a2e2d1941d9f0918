// Compile-only stand-in for Flutter's AccessibilityBridge; named only as a type by
// KeyConfig's platform-views role.
package io.flutter.view;

public class AccessibilityBridge {
}
