/*
 * Holds a takeover public key. The four-argument constructor requires the door UUID, member ID and
 * credential ID to be 16 bytes each, throwing IllegalArgumentException with a specific code for
 * the first one that is not. It then validates the key as a P-256 public key and stores a copy of
 * it. The one-argument constructor stores the given array as is, with no check.
 */
package app.door;

import java.util.Arrays;

public final class TakeoverKey {

    public final byte[] key;

    public TakeoverKey(byte[] publicKey) {
        key = publicKey;
    }

    public TakeoverKey(byte[] doorUuid, byte[] memberId, byte[] credentialId, byte[] publicKey) {
        // A null array fails here with NullPointerException when its length is read.
        if (doorUuid.length != 16) {
            throw new IllegalArgumentException("TAKEOVER_DOOR_UUID_INVALID");
        }
        Arrays.copyOf(doorUuid, doorUuid.length);
        if (memberId.length != 16) {
            throw new IllegalArgumentException("TAKEOVER_MEMBER_ID_INVALID");
        }
        Arrays.copyOf(memberId, memberId.length);
        if (credentialId.length != 16) {
            throw new IllegalArgumentException("TAKEOVER_CREDENTIAL_ID_INVALID");
        }
        Arrays.copyOf(credentialId, credentialId.length);
        P256PublicKeyValidator.validatePublicKey(publicKey);
        // Storing a copy means later changes to the caller's array do not alter the key.
        key = Arrays.copyOf(publicKey, publicKey.length);
    }

}
