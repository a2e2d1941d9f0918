package app.door;

import java.util.Arrays;

public final class PairingStatusFlags {
    public final boolean allowsUnlock;
    public final boolean isPairingMode;
    public final boolean hasDoorFlag;
    /** The advert's flag byte (service data byte 1, see FrameCodec.parseAdvertisement). */
    public final int flags;

    public PairingStatusFlags(byte[] payload, boolean allowsUnlock, boolean isPairingMode,
                              boolean hasDoorFlag) {
        Arrays.copyOf(payload, payload.length);
        this.allowsUnlock = allowsUnlock;
        this.isPairingMode = isPairingMode;
        this.hasDoorFlag = hasDoorFlag;
        // flags holds the unsigned value of byte 1, from 0 to 255, or 0 when the payload has fewer
        // than two bytes. payload must be non-null.
        this.flags = payload.length > 1 ? payload[1] & 0xff : 0;
    }
}
