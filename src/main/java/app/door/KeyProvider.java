package app.door;

import app.door.transaction.KeyConfig;

/**
 * Signs with the staged Keystore bootstrap key: a {@code KeyConfig(alias, publicKey)} (kind 1,
 * state = alias, owner = public key).
 */
public final class KeyProvider {
    public final KeyConfig key;

    public KeyProvider(KeyConfig key) {
        this.key = key;
    }

    /** Raw 64-byte r||s ECDSA P-256 signature over SHA-256(message). */
    public byte[] sign(byte[] message) {
        // key.state is cast to String; a config whose state is not the alias string throws
        // ClassCastException.
        return PairingSupport.signWithKeystoreKey((String) key.state, message);
    }
}
