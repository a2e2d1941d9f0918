package progress;

/**
 * Maps a door operation progress type (1 scanning, 2 connecting, 3 waiting for intent, 4 waiting
 * for departure, 5 reconnecting, 6 write recovering, 7 reading challenge, 8 authenticating,
 * 9 writing) to the 0-based case its status switches use.
 */
public final class DoorProgressType {
    private DoorProgressType() {
    }

    /** Returns -1 for a type outside 1..9. */
    public static int ordinalOf(int type) {
        // Type 1 gives 0 and type 9 gives 8; 0 and 10 give -1.
        return type >= 1 && type <= 9 ? type - 1 : -1;
    }
}
