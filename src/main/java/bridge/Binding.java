package bridge;

import android.content.Context;

import app.door.BleDoorPlugin;
import app.door.DoorHttpBridge;
import app.door.channel.EventChannel;

/**
 * A small kinded holder. Kind 6 is the attendance-notification owner of a BleDoorPlugin (target =
 * the plugin), kind 7 a pending notification request (target = its MethodResult), kind 8 the
 * stream handler of a DoorHttpBridge's progress event channel (target = the bridge).
 */
public final class Binding implements EventChannel.StreamHandler {
    /**
     * The kind decides which cast the methods make. Calling a method meant for another kind throws
     * ClassCastException.
     */
    public final int kind;
    public final Object target;

    public Binding(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /** Kind 6: stores whether attendance notifications are enabled. */
    public void setAttendanceNotificationsEnabled(boolean enabled) {
        ((BleDoorPlugin) target).appContext
            .getSharedPreferences("flutter_attendance_notifications", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", enabled)
            .apply();
    }

    /** Kind 8: Dart listens to the progress events; the bridge sends them through the sink. */
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        ((DoorHttpBridge) target).listener = events;
    }

    /**
     * Clears the sink that onListen set.
     */
    @Override
    public void onCancel(Object arguments) {
        ((DoorHttpBridge) target).listener = null;
    }
}
