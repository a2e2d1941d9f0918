package app.door;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Parses the challenge a door returns after a selector or command write:
 * {@code [0xA5, flags = op, time u32LE, challenge 16]}, 22 bytes.
 */
public final class ChallengeParser {
    public static final int CHALLENGE_LENGTH = 22;

    private ChallengeParser() {
    }

    /**
     * The layout is 1 + 1 + 4 + 16 = 22 bytes. Flags are read unsigned (0..255) and time as
     * unsigned u32.
     */
    public static TimedPayload parseTimedPayload(byte[] value) {
        if (value == null || value.length != CHALLENGE_LENGTH || value[0] != (byte) 0xA5) {
            throw new IllegalArgumentException("CHALLENGE_INVALID");
        }
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        buffer.get();
        int flags = buffer.get() & 0xff;
        long time = buffer.getInt() & 0xffffffffL;
        byte[] challenge = new byte[16];
        buffer.get(challenge);
        // The local array is zeroed once TimedPayload is built, so the payload holds real
        // challenge bytes only if its constructor copies them.
        try {
            return new TimedPayload(challenge, time, flags);
        } finally {
            java.util.Arrays.fill(challenge, (byte) 0);
        }
    }

    /**
     * Requests use the same 22-byte layout and checks as challenges.
     */
    public static TimedPayload parseRequest(byte[] value) {
        return parseTimedPayload(value);
    }
}
