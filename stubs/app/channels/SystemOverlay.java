// Compile-only stand-in for Flutter's PlatformChannel.SystemUiOverlay.
package app.channels;

public enum SystemOverlay {
    TOP_OVERLAYS("SystemUiOverlay.top"),
    BOTTOM_OVERLAYS("SystemUiOverlay.bottom");

    public final String encodedName;

    SystemOverlay(String encodedName) {
        this.encodedName = encodedName;
    }
}
