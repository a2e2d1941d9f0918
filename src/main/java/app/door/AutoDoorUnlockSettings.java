package app.door;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.UserManager;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.door.transaction.KeyConfig;

/**
 * The auto-unlock settings, the background-scan restore record and the local door credentials.
 * The switch and the restore record live in device-protected storage, because the scan receiver,
 * the companion service and process start read them before the user unlocks the device. The
 * credentials stay in credential-encrypted "local_door_credentials".
 */
public abstract class AutoDoorUnlockSettings {
    private static final String SETTINGS_PREFS = "auto_unlock_settings";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_MIGRATED = "migrated_to_device_storage";
    private static final String KEY_RESTORE_ELIGIBLE = "restore_eligible";
    private static final String KEY_RESTORE_DOOR = "restore_door_uuid_sha256";
    private static final String KEY_RESTORE_STATE = "restore_state";
    private static final String KEY_RESTORE_INCOMPLETE = "restore_credentials_incomplete";
    private static final String CREDENTIAL_PREFS = "local_door_credentials";
    /** Exports untouched for an hour are no longer being shared and are removed. */
    private static final long EXPORT_STALE_MS = 3_600_000L;

    /**
     * This always opens device-protected storage, so it can be read before the user first unlocks
     * the device.
     */
    public static SharedPreferences settingsPrefs(Context context) {
        return DoorScanCoordinator.getAppContext(context).createDeviceProtectedStorageContext()
                .getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
    }

    /** A storage error reads as "off", so a broken store never starts scans. */
    public static boolean isAutoUnlockEnabled(Context context) {
        try {
            return settingsPrefs(context).getBoolean(KEY_ENABLED, false);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Returns false when the switch could not be stored; on success the background scans follow. */
    public static boolean enableAutoUnlock(Context context) {
        // commit() is synchronous and reports whether the write succeeded. The scans are only
        // scheduled once the switch is on disk.
        if (!settingsPrefs(context).edit().putBoolean(KEY_ENABLED, true).commit()) {
            return false;
        }
        // The restore events used here: 2 follows an enable, 4 a disable, and 3 a credential
        // change.
        WakeScanScheduler.onRestoreEvent(context, 2);
        return true;
    }

    /** Undoes an enable whose start failed half way. */
    public static void revertAutoUnlock(Context context) {
        // The commit result is ignored, and the scheduler is told the switch is off either way.
        settingsPrefs(context).edit().putBoolean(KEY_ENABLED, false).commit();
        WakeScanScheduler.onRestoreEvent(context, 4);
    }

    /** Throws when the switch could not be stored, so the caller can say so. */
    public static void disableAutoUnlock(Context context) {
        // The method throws before notifying, so the scheduler is never told "off" while the
        // stored switch is still on.
        if (!settingsPrefs(context).edit().putBoolean(KEY_ENABLED, false).commit()) {
            throw new IllegalStateException("SETTINGS_STORE_FAILED");
        }
        WakeScanScheduler.onRestoreEvent(context, 4);
    }

    /**
     * Eligibility of the unlock itself: 1 eligible, 2 auto unlock off, 3 credentials incomplete,
     * 7 user still locked (credentials cannot be read yet).
     */
    public static int getUnlockStatusCode(Context context) {
        // Order matters. "Off" wins over "locked", and "locked" is checked before the credentials
        // because credential-encrypted storage cannot be read yet. For example, switch off with
        // the user locked gives 2.
        if (!isAutoUnlockEnabled(context)) {
            return 2;
        }
        if (!isUserUnlocked(context)) {
            return 7;
        }
        return hasCompleteCredentials(context) ? 1 : 3;
    }

    /**
     * Status of the background-scan restore, derived from the unlock status and the stored
     * restore state: 1 healthy (state 1 or 3), 4 degraded so a new registration is allowed (state 2
     * or 5), 2 off, 3 credentials incomplete, 7 locked with an eligible record (wake scan only), 5
     * locked without one.
     */
    public static int getRestoreStatusCode(Context context) {
        int unlockStatus = getUnlockStatusCode(context);
        SharedPreferences prefs;
        try {
            prefs = settingsPrefs(context);
        } catch (RuntimeException ignored) {
            // A settings store that cannot be opened reports 5, whatever the unlock status was.
            return 5;
        }
        if (unlockStatus == 7) {
            return prefs.getBoolean(KEY_RESTORE_ELIGIBLE, false) ? 7 : 5;
        }
        if (unlockStatus != 1) {
            return unlockStatus;
        }
        // A missing state counts as 1, so a device that never stored one reads as healthy.
        int state = prefs.getInt(KEY_RESTORE_STATE, 1);
        return state == 2 || state == 5 ? 4 : 1;
    }

    /** Stores a restore state: 1 eligible, 2 registered after a degraded restore, 3 registered, 4 off, 5 failed or stopped. */
    public static void refreshRestoreState(Context context, int state) {
        try {
            // apply() writes in the background and errors are dropped, so the restore state is
            // best effort.
            settingsPrefs(context).edit().putInt(KEY_RESTORE_STATE, state).apply();
        } catch (RuntimeException ignored) {
        }
    }

    public static void writeRestoreState(
            Context context, boolean eligible, String doorUuidSha256, int state, boolean credentialsIncomplete) {
        try {
            // All four keys go into one editor so they are written together.
            settingsPrefs(context).edit()
                    .putBoolean(KEY_RESTORE_ELIGIBLE, eligible)
                    .putString(KEY_RESTORE_DOOR, doorUuidSha256)
                    .putInt(KEY_RESTORE_STATE, state)
                    .putBoolean(KEY_RESTORE_INCOMPLETE, credentialsIncomplete)
                    .apply();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Earlier versions kept these settings in credential-encrypted storage. Once the user has
     * unlocked, the file is moved to device-protected storage one time. Never throws.
     */
    public static void migrateLegacySettings(Context context) {
        try {
            Context appContext = DoorScanCoordinator.getAppContext(context);
            // Credential-encrypted storage cannot be read before unlock, so migration waits until
            // the user has unlocked.
            if (!isUserUnlocked(appContext)) {
                return;
            }
            Context protectedContext = appContext.createDeviceProtectedStorageContext();
            // The flag lives in the moved file itself, so later calls return here. If the move
            // fails, the flag is not set and the next call tries again.
            if (protectedContext.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)
                    .getBoolean(KEY_MIGRATED, false)) {
                return;
            }
            if (protectedContext.moveSharedPreferencesFrom(appContext, SETTINGS_PREFS)) {
                protectedContext.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)
                        .edit().putBoolean(KEY_MIGRATED, true).apply();
            }
        } catch (RuntimeException ignored) {
        }
    }

    public static boolean isUserUnlocked(Context context) {
        UserManager userManager = context.getSystemService(UserManager.class);
        // A missing UserManager counts as unlocked.
        return userManager == null || userManager.isUserUnlocked();
    }

    /**
     * Returns false when Android refuses the start (background start limits, missing foreground
     * service permission). While the app is visible a plain start is allowed; otherwise the
     * service must be started as a foreground service.
     */
    public static boolean startServiceSafely(Context context, Intent intent, boolean appVisible) {
        try {
            if (appVisible) {
                context.startService(intent);
            } else {
                ContextCompat.startForegroundService(context, intent);
            }
            return true;
        } catch (IllegalStateException | SecurityException ignored) {
            return false;
        }
    }

    public static String sha256Hex(byte[] data) {
        try {
            // SHA-256 is required on every Java platform, so the catch below is not expected to
            // run.
            return toHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    // ---- local door credentials ----

    public static SharedPreferences getCredentialPrefs(Context context) {
        return DoorScanCoordinator.getAppContext(context).getSharedPreferences(CREDENTIAL_PREFS, Context.MODE_PRIVATE);
    }

    /** Credential-encrypted storage is unreadable until the user unlocks the device. */
    public static void ensureCredentialPrefs(Context context) {
        if (!isUserUnlocked(context)) {
            throw new IllegalStateException("CREDENTIAL_STORE_LOCKED");
        }
    }

    /** door_uuid, member_id, credential_id and key_alias are all present and valid. */
    public static boolean hasCompleteCredentials(Context context) {
        try {
            return CredentialStore.readCredentials(context) != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static String getActiveKeyAlias(Context context) {
        String alias = getCredentialPrefs(context).getString("key_alias", "");
        return alias == null ? "" : alias;
    }

    /** Reads a hex preference as bytes; a missing or malformed value throws CREDENTIAL_UNAVAILABLE. */
    public static byte[] getHexPrefBytes(Context context, String key) {
        String value = getCredentialPrefs(context).getString(key, null);
        // An empty value fails here too, so a missing credential never parses to zero bytes. For
        // example, "0a1" (odd length) throws.
        if (value == null || value.isEmpty() || value.length() % 2 != 0 || !value.matches("[0-9a-fA-F]+")) {
            throw new IllegalStateException("CREDENTIAL_UNAVAILABLE");
        }
        return fromHex(value);
    }

    public static byte[] getCredentialIdBytes(Context context) {
        return getHexPrefBytes(context, "credential_id");
    }

    /** The member id as stored, 8 or 16 bytes. */
    public static byte[] getMemberIdBytes(Context context) {
        String value = getCredentialPrefs(context).getString("member_id", null);
        if (!isMemberIdHex(value)) {
            throw new IllegalStateException("CREDENTIAL_UNAVAILABLE");
        }
        return parseMemberId(value);
    }

    public static String getHttpsRotationId(Context context) {
        String value = getCredentialPrefs(context).getString("https_staged_rotation_id", "");
        return value == null ? "" : value;
    }

    /** The pinned certificate hash, then a staged rotation's hash if one is waiting. */
    public static String[] getPinnedCertificateHashes(Context context) {
        SharedPreferences prefs = getCredentialPrefs(context);
        ArrayList<String> hashes = new ArrayList<>();
        for (String key : new String[]{"https_certificate_sha256", "https_staged_certificate_sha256"}) {
            String value = prefs.getString(key, "");
            // Each entry must be exactly 64 hex characters. Invalid or empty entries are skipped,
            // so the result can be empty. When both are valid, the active pin comes first.
            if (value != null && isHexOfLength(value, 32)) {
                hashes.add(value.toLowerCase(Locale.ROOT));
            }
        }
        return hashes.toArray(new String[0]);
    }

    /**
     * Stores a complete credential set in one commit. The Keystore alias is derived from the key
     * id. The background scans are then rebuilt for the new door.
     */
    public static void storeLocalCredentials(
            Context context,
            String doorUuidHex,
            String memberIdHex,
            String credentialIdHex,
            String keyIdHex,
            String baseUrl,
            String certificatePinHex) {
        ensureCredentialPrefs(context);
        // Every id is checked before anything is written. Hex is stored lower case so later string
        // comparisons match.
        if (!isHexOfLength(doorUuidHex, 16) || !isMemberIdHex(memberIdHex)
                || !isHexOfLength(credentialIdHex, 16) || !isHexOfLength(keyIdHex, 16)) {
            throw new IllegalArgumentException("INVALID_CREDENTIALS");
        }
        SharedPreferences.Editor editor = getCredentialPrefs(context).edit()
                .putString("door_uuid", doorUuidHex.toLowerCase(Locale.ROOT))
                .putString("member_id", memberIdHex.toLowerCase(Locale.ROOT))
                .putString("credential_id", credentialIdHex.toLowerCase(Locale.ROOT))
                .putString("key_alias", PairingSupport.toKeyAlias(keyIdHex.toLowerCase(Locale.ROOT)));
        // An endpoint that fails validation is left out without an error. The credentials are
        // still stored, and any https_base_url written earlier stays as it was.
        if (baseUrl != null && certificatePinHex != null && isValidEndpoint(baseUrl, certificatePinHex)) {
            editor.putString("https_base_url", baseUrl)
                    .putString("https_certificate_sha256", certificatePinHex.toLowerCase(Locale.ROOT));
        }
        // commit(), not apply(), so a failed write surfaces as an exception and the scans are
        // rebuilt only after the data is on disk.
        if (!editor.commit()) {
            throw new IllegalStateException("CREDENTIAL_STORE_FAILED");
        }
        onCredentialsStored(context);
    }

    /** After any credential change the restore record is rebuilt and the scans follow it. */
    public static void onCredentialsStored(Context context) {
        WakeScanScheduler.onRestoreEvent(context, 3);
    }

    public static void clearCredentials(Context context) {
        // clear() removes every key in the file, including the staged bootstrap, recovery and
        // rotation entries.
        if (!getCredentialPrefs(context).edit().clear().commit()) {
            throw new IllegalStateException("CREDENTIAL_STORE_FAILED");
        }
        WakeScanScheduler.onRestoreEvent(context, 3);
    }

    /** Runs a multi-key credential commit under the credential lock; false when it did not commit. */
    public static boolean commitAtomically(BooleanSupplier commit) {
        // This shares CredentialStore.LOCK, so the commit cannot interleave with other code
        // holding that lock.
        synchronized (CredentialStore.LOCK) {
            return commit.getAsBoolean();
        }
    }

    /** Names of the credential entries present, so a fresh pairing can tell it meets earlier state. */
    public static Collection<String> listCredentials(Context context) {
        SharedPreferences prefs = getCredentialPrefs(context);
        ArrayList<String> present = new ArrayList<>();
        for (String key : new String[]{"door_uuid", "member_id", "credential_id", "key_alias"}) {
            if (prefs.contains(key)) {
                present.add(key);
            }
        }
        return present;
    }

    /** A bootstrap commit left pending by an earlier version; nothing here starts a new one. */
    public static boolean isBootstrapPending(Context context) {
        return getCredentialPrefs(context).getBoolean("bootstrap_commit_pending", false);
    }

    /** The public context of a primary recovery still pending, or "". */
    public static String getPrimaryRecoveryPublicContext(Context context) {
        String value = getCredentialPrefs(context).getString("primary_recovery_public_context", "");
        return value == null ? "" : value;
    }

    /** Staged, uncommitted state: a pending bootstrap or recovery, or a staged TLS rotation. */
    public static boolean hasStagedData(Context context) {
        SharedPreferences prefs = getCredentialPrefs(context);
        return isBootstrapPending(context)
                || !getPrimaryRecoveryPublicContext(context).isEmpty()
                || !getHttpsRotationId(context).isEmpty()
                || !prefs.getString("https_staged_certificate_sha256", "").isEmpty();
    }

    // ---- Keystore keys ----

    /** The active credential's key as KeyConfig(alias, public key); owner holds the public key. */
    public static KeyConfig loadCredentialBundle(Context context) {
        String alias = getActiveKeyAlias(context);
        // An empty alias means no credential is stored.
        if (alias.isEmpty()) {
            throw new IllegalStateException("CREDENTIAL_UNAVAILABLE");
        }
        return new KeyConfig(alias, readPublicKey(alias, "CREDENTIAL_UNAVAILABLE"));
    }

    /** Signs with the active credential's Keystore key (raw 64-byte ECDSA r||s). */
    public static byte[] signWithActiveKey(Context context, byte[] data) {
        String alias = getActiveKeyAlias(context);
        if (alias.isEmpty()) {
            throw new IllegalStateException("CREDENTIAL_UNAVAILABLE");
        }
        return PairingSupport.signWithKeystoreKey(alias, data);
    }

    /** Signs with the key staged for a pairing id (hex). */
    public static byte[] signWithPairingKey(String pairingHex, byte[] data) {
        return PairingSupport.signWithKeystoreKey(PairingSupport.toKeyAlias(pairingHex), data);
    }

    /** Public key of the pairing id's key, created on first use. */
    public static byte[] getPairingKeyBytes(String pairingHex) {
        return PairingSupport.getOrCreateEcPublicKey(PairingSupport.toKeyAlias(pairingHex));
    }

    /**
     * A new Keystore key for a native bootstrap, as KeyConfig(alias, public key). The alias has the
     * form rfacc_v3_recovery_&lt;32 hex&gt;_&lt;hex time&gt; that native bootstrap records require.
     */
    public static KeyConfig createBootstrapKey(Context context) {
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        // 16 random bytes give 32 hex characters, followed by the current time in milliseconds as
        // hex. The random part keeps getOrCreateEcPublicKey from reusing an existing key.
        String alias = "rfacc_v3_recovery_" + toHex(random) + "_" + Long.toHexString(System.currentTimeMillis());
        return new KeyConfig(alias, PairingSupport.getOrCreateEcPublicKey(alias));
    }

    /** Records the bootstrap key as the staged recovery key. */
    public static void saveBootstrapKey(Context context, KeyConfig key) {
        ensureCredentialPrefs(context);
        // key.state holds the alias, as createBootstrapKey builds it.
        if (!getCredentialPrefs(context).edit().putString("staged_recovery_alias", (String) key.state).commit()) {
            throw new IllegalStateException("CREDENTIAL_STORE_FAILED");
        }
    }

    /** The staged recovery (bootstrap) key: state is its alias, owner its public key. */
    public static KeyConfig getStagedRecoveryKeyPair(Context context) {
        String alias = getCredentialPrefs(context).getString("staged_recovery_alias", "");
        if (alias == null || alias.isEmpty()) {
            throw new IllegalStateException("RECOVERY_KEY_UNAVAILABLE");
        }
        return new KeyConfig(alias, readPublicKey(alias, "RECOVERY_KEY_UNAVAILABLE"));
    }

    /** Deletes the staged key and forgets it as staged; the active key is never deleted. */
    public static void discardStagedRecovery(Context context, KeyConfig key) {
        String alias = (String) key.state;
        // The active-key check comes first, so the credential in use is never deleted.
        if (alias.equals(getActiveKeyAlias(context))) {
            throw new IllegalStateException("RECOVERY_KEY_ACTIVE");
        }
        if (!PairingSupport.deleteKeystoreAlias(alias)) {
            throw new IllegalStateException("RECOVERY_KEY_DELETE_FAILED");
        }
        SharedPreferences prefs = getCredentialPrefs(context);
        // The staged entry is only removed while it still names this alias. Deleting some other
        // key leaves a newer staged alias in place.
        if (alias.equals(prefs.getString("staged_recovery_alias", ""))
                && !prefs.edit().remove("staged_recovery_alias").commit()) {
            throw new IllegalStateException("CREDENTIAL_STORE_FAILED");
        }
    }

    private static byte[] readPublicKey(String alias, String missingCode) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded with null before it can be read.
            keyStore.load(null);
            Certificate certificate = keyStore.getCertificate(alias);
            // A missing certificate or a non-EC key both report the caller's code.
            if (certificate == null || !(certificate.getPublicKey() instanceof ECPublicKey)) {
                throw new IllegalStateException(missingCode);
            }
            return PairingSupport.encodeUncompressedPoint((ECPublicKey) certificate.getPublicKey());
        } catch (IOException | GeneralSecurityException error) {
            throw new IllegalStateException(missingCode, error);
        }
    }

    // ---- hex and format helpers ----

    public static String toHex(byte[] bytes) {
        return LocalNetworkClient.toHex(bytes);
    }

    /** Throws IllegalArgumentException for an odd length or a non-hex digit. */
    public static byte[] fromHex(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("INVALID_HEX");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit accepts either case and returns -1 for anything else. For example,
            // "a1" gives 0xA1.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("INVALID_HEX");
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    /** True when the text is exactly byteLength bytes of hex. */
    public static boolean isHexOfLength(String value, int byteLength) {
        // The length check comes first, so "*" only lets an empty string pass when byteLength is
        // 0.
        return value != null && value.length() == byteLength * 2 && value.matches("[0-9a-fA-F]*");
    }

    /** Member ids are 8 or 16 bytes of hex. */
    public static boolean isMemberIdHex(String value) {
        return isHexOfLength(value, 8) || isHexOfLength(value, 16);
    }

    public static byte[] parseMemberId(String value) {
        if (!isMemberIdHex(value)) {
            throw new IllegalArgumentException("INVALID_MEMBER");
        }
        return fromHex(value);
    }

    /** A local HTTPS base URL in its normal form, with a 32-byte certificate pin that is not all zero. */
    public static boolean isValidEndpoint(String baseUrl, String certificatePinHex) {
        // A pin of 64 zeros is refused.
        if (!isHexOfLength(certificatePinHex, 32) || certificatePinHex.matches("0*")) {
            return false;
        }
        try {
            // Only a URL already in normal form passes. Any URL that normalizes differently is
            // refused, not rewritten.
            return CredentialStore.normalizeEndpoint(baseUrl).equals(baseUrl);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Door UUIDs are 16 bytes of hex, or empty. Throws IllegalArgumentException. */
    public static String normalizeDoorUuid(String value) {
        // Upper case, as DoorBootstrapInfo stores the door UUID; "" (no door expected) passes.
        String hex = value == null ? "" : value.trim().replace("-", "").toUpperCase(Locale.ROOT);
        if (!hex.isEmpty() && !isHexOfLength(hex, 16)) {
            throw new IllegalArgumentException("INVALID_DOOR_UUID");
        }
        return hex;
    }

    // ---- attendance export cache ----

    /**
     * Deletes export directories (UUID-named, directly under root) that hold none of the active
     * files and were last changed more than an hour ago.
     */
    public static void pruneStaleExports(File root, Collection<File> active, long now) throws IOException {
        File[] children = root.listFiles();
        if (children == null) {
            return;
        }
        for (File directory : children) {
            // Only lower-case UUID names are considered, so other entries under root are never
            // deleted.
            if (!directory.getName().matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
                continue;
            }
            boolean inUse = false;
            for (File file : active) {
                // Only a file's direct parent counts; a file nested deeper does not keep the
                // directory.
                inUse |= directory.equals(file.getParentFile());
            }
            long modified = directory.lastModified();
            // Example: with now 10,000,000 and modified 7,000,000, the age is 3,000,000 ms, under
            // an hour, so the directory is kept. A future timestamp, or 0 from an unreadable
            // directory, counts as stale.
            if (inUse || (modified <= now && now - modified < EXPORT_STALE_MS)) {
                continue;
            }
            deleteTree(directory);
        }
    }

    private static void deleteTree(File file) {
        // Links are removed as entries but never followed, so nothing outside the tree is deleted.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteTree(child);
                }
            }
        }
        // A failed delete is ignored. A directory that could not be emptied stays in place.
        file.delete();
    }

    /** The export cache must be a real directory, not a link to somewhere else. */
    public static void checkDirectory(File directory) throws IOException {
        if (!directory.isDirectory() || Files.isSymbolicLink(directory.toPath())) {
            throw new IOException("Export cache unavailable");
        }
    }

    /** Size in bytes of a cache entry, carried in createdAt; links are not followed, depth is capped at 8. */
    public static CacheEntry measureCacheEntry(File file, int depth) {
        CacheEntry entry = new CacheEntry();
        entry.key = file.getName();
        // A link counts as 0 bytes and is not followed.
        if (Files.isSymbolicLink(file.toPath())) {
            return entry;
        }
        if (!file.isDirectory()) {
            entry.createdAt = file.length();
            return entry;
        }
        // At depth 8 a directory's contents are not listed and count as 0. Callers pick the
        // starting depth.
        File[] children = depth >= 8 ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                entry.createdAt += measureCacheEntry(child, depth + 1).createdAt;
            }
        }
        return entry;
    }
}
