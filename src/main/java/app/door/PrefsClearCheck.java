/*
 * A boolean check whose work is chosen by kind. Kind 0 clears a SharedPreferences file and then
 * the attendance cache. Any other kind asks a DoorOtaSession whether its SoftAP is ready for the
 * given bytes.
 */
package app.door;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.function.BooleanSupplier;

public final class PrefsClearCheck implements BooleanSupplier {

    public final int kind;
    public final Object first;
    public final Object second;

    public PrefsClearCheck(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (kind) {
            case 0: {
                    SharedPreferences prefs = (SharedPreferences) first;
                    Context context = (Context) second;
                    // The clear is attempted a second time if the first commit fails.
                    boolean success = prefs.edit().clear().commit() || prefs.edit().clear().commit();
                    // The attendance cache is cleared only after a commit succeeded. If both
                    // commits fail, the result is false and the cache is left as it was.
                    if (success) {
                        LanPairingHelper.clearAttendanceCache(context);
                    }
                    return success;
                }
            default:
                return ((DoorOtaSession) first).isSoftApReadyFor((byte[]) second);
        }
    }

}
