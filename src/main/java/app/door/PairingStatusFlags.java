package app.door;

import java.util.Arrays;

public final class PairingStatusFlags {
    public final boolean allowsUnlock;
    public final boolean isPairingMode;
    public final boolean hasDoorFlag;

    public PairingStatusFlags(byte[] payload, boolean allowsUnlock, boolean isPairingMode,
                              boolean hasDoorFlag) {
        Arrays.copyOf(payload, payload.length);
        this.allowsUnlock = allowsUnlock;
        this.isPairingMode = isPairingMode;
        this.hasDoorFlag = hasDoorFlag;
    }
}
