// Compile-only stand-in for Flutter's PlatformChannel.SystemChromeStyle. Brightness values are the
// ints ErrorText.parseBrightness gives (0 = not given).
package app.common;

public class ChromeStyle {
    public final Integer statusBarColor;
    /**
     * This is an int, where Flutter's SystemChromeStyle holds a nullable Brightness enum.
     */
    public final int statusBarIconBrightness;
    public final Boolean systemStatusBarContrastEnforced;
    public final Integer systemNavigationBarColor;
    public final int systemNavigationBarIconBrightness;
    public final Integer systemNavigationBarDividerColor;
    public final Boolean systemNavigationBarContrastEnforced;

    public ChromeStyle(Integer statusBarColor, int statusBarIconBrightness,
            Boolean systemStatusBarContrastEnforced, Integer systemNavigationBarColor,
            int systemNavigationBarIconBrightness, Integer systemNavigationBarDividerColor,
            Boolean systemNavigationBarContrastEnforced) {
        this.statusBarColor = statusBarColor;
        this.statusBarIconBrightness = statusBarIconBrightness;
        this.systemStatusBarContrastEnforced = systemStatusBarContrastEnforced;
        this.systemNavigationBarColor = systemNavigationBarColor;
        this.systemNavigationBarIconBrightness = systemNavigationBarIconBrightness;
        this.systemNavigationBarDividerColor = systemNavigationBarDividerColor;
        this.systemNavigationBarContrastEnforced = systemNavigationBarContrastEnforced;
    }
}
