package app.door;

import java.util.function.Function;

/**
 * Maps a value to its lookup key: kind 0 takes a string key, any other kind takes a
 * PairingEndpoint's address.
 */
public final class LookupKeyMapper implements Function {
    public final int kind;

    public LookupKeyMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object value) {
        // Any kind other than 0 casts the value to PairingEndpoint, so a plain string given there
        // throws ClassCastException.
        switch (this.kind) {
            case 0:
                return LanPairingHelper.normalizeKey((String) value);
            default:
                return PairingEndpoint.addressKey(((PairingEndpoint) value).address);
        }
    }
}
