package app.door;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Byte layouts of the door's BLE frames on the app's side (little-endian throughout):
 * <ul>
 * <li>advertisement (service data of 0000fff0): {@code [3, flags, 20 bytes]}, 22 bytes; flag bit 0
 * allows unlock, bit 1 is pairing mode, bit 2 is the door flag;</li>
 * <li>selector / command: {@code [0xA5, op]}; the door answers with the challenge that
 * ChallengeParser reads, {@code [0xA5, op, time u32, challenge 16]};</li>
 * <li>signed request, before it is sealed with the active key: {@code [flags, time u32,
 * doorUuid 16, memberId length, memberId 8|16, credentialId 16, challenge 16]};</li>
 * <li>envelope carrying the sealed request: {@code [time u32, credentialId 16, challenge 16,
 * sealed ...]};</li>
 * <li>the envelope goes out in write-sized frames {@code [index, count, data ...]}, each at most
 * mtu - 3 bytes.</li>
 * </ul>
 */
public final class FrameCodec {
    public static final int ADVERTISEMENT_LENGTH = 22;

    private FrameCodec() {
    }

    /** Null unless the service data is a door advertisement. */
    public static PairingStatusFlags parseAdvertisement(byte[] serviceData) {
        // Only a 22-byte payload starting with 3 qualifies; any other length or leading byte
        // yields null.
        if (serviceData == null || serviceData.length != ADVERTISEMENT_LENGTH || serviceData[0] != 3) {
            return null;
        }
        // Masked to 0..255; for example flags 0x05 allows unlock and sets the door flag without
        // pairing mode.
        int flags = serviceData[1] & 0xff;
        return new PairingStatusFlags(serviceData, (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0);
    }

    /** The selector frame that asks the door for a challenge for operation {@code op}. */
    public static byte[] encodeSelector(int op) {
        // Only 0..255 fits the single op byte; for example op 7 gives {0xA5, 0x07}.
        if (op < 0 || op > 0xff) throw new IllegalArgumentException("SELECTOR_INVALID");
        return new byte[] {(byte) 0xA5, (byte) op};
    }

    public static byte[] encodeCommand(int op) {
        return encodeSelector(op);
    }

    public static byte[] encode(int op) {
        return encodeSelector(op);
    }

    public static TimedPayload decodeTimedPayload(byte[] value) {
        return ChallengeParser.parseTimedPayload(value);
    }

    public static byte[] encodeRequest(int flags, byte[] doorUuid, byte[] memberId, byte[] credentialId,
                                       byte[] challenge, long time) {
        // Time must fit an unsigned 32-bit field and be nonzero; the cast below keeps its low 32
        // bits, written little-endian.
        if (flags < 0 || flags > 0xff || !isId(doorUuid) || memberId == null
                || (memberId.length != 8 && memberId.length != 16) || !isId(credentialId)
                || !isId(challenge) || time <= 0L || time > 0xffffffffL) {
            throw new IllegalArgumentException("REQUEST_INVALID");
        }
        // 54 fixed bytes plus the member id: 62 bytes for an 8-byte id, 70 for a 16-byte id.
        return ByteBuffer.allocate(1 + 4 + 16 + 1 + memberId.length + 16 + 16).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) flags).putInt((int) time).put(doorUuid)
                .put((byte) memberId.length).put(memberId).put(credentialId).put(challenge).array();
    }

    public static byte[] encodeEnvelope(long time, byte[] credentialId, byte[] challenge, byte[] sealed) {
        if (time <= 0L || time > 0xffffffffL || !isId(credentialId) || !isId(challenge)
                || sealed == null || sealed.length == 0) {
            throw new IllegalArgumentException("ENVELOPE_INVALID");
        }
        // 36 fixed bytes followed by the sealed bytes, which must not be empty.
        return ByteBuffer.allocate(4 + 16 + 16 + sealed.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int) time).put(credentialId).put(challenge).put(sealed).array();
    }

    /** Splits the payload into numbered frames that each fit one write at this MTU. */
    public static List<byte[]> splitProofFrames(int mtu, byte[] payload) {
        // Three bytes of each write are reserved as in the class comment, and two more for the
        // index and count header; for example mtu 23 leaves 18 data bytes per frame.
        int size = mtu - 3 - 2;
        if (size <= 0 || payload == null || payload.length == 0) {
            throw new IllegalArgumentException("FRAME_INVALID");
        }
        // Rounds up: 40 bytes at 18 per frame gives 3 frames of 18, 18 and 4 bytes.
        int count = (payload.length + size - 1) / size;
        // Index and count each take one byte, so at most 255 frames are allowed.
        if (count > 0xff) throw new IllegalArgumentException("FRAME_TOO_LONG");
        List<byte[]> frames = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int offset = index * size;
            int length = Math.min(size, payload.length - offset);
            byte[] frame = new byte[2 + length];
            frame[0] = (byte) index;
            frame[1] = (byte) count;
            System.arraycopy(payload, offset, frame, 2, length);
            frames.add(frame);
        }
        return frames;
    }

    private static boolean isId(byte[] value) {
        return value != null && value.length == 16;
    }
}
