/*
 * KnownDoorStore reads the remembered door's address and its explicit-select flag from private
 * shared preferences, and returns null unless a well-formed address is stored.
 */
package app.door;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.regex.Pattern;

public abstract class KnownDoorStore {

    public static final Pattern MAC_PATTERN =
            Pattern.compile("([0-9A-F]{2}:){5}[0-9A-F]{2}");

    /**
     * Synchronized on the class. It prefers the application context, so callers with different
     * contexts reach the same preferences file.
     */
    public static synchronized KnownDoor loadKnownDoor(Context context) {
        if (context == null) return null;
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = (appContext != null ? appContext : context)
                .getSharedPreferences("auto_door_known_door", Context.MODE_PRIVATE);
        String address = normalizeAddress(prefs.getString("address", null));
        if (address == null) return null;
        // explicit_select defaults to false.
        return new KnownDoor(address, prefs.getBoolean("explicit_select", false));
    }

    /**
     * Trims the value and uppercases it with the root locale, then accepts only six
     * colon-separated pairs of hex digits. Dashes, missing pairs or extra text give null.
     */
    public static String normalizeAddress(String value) {
        if (value == null) return null;
        String upper = value.trim().toUpperCase(Locale.ROOT);
        return MAC_PATTERN.matcher(upper).matches() ? upper : null;
    }
}
