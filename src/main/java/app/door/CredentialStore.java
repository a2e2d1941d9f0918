/*
 * Keeps named records encrypted with AES-GCM in a private SharedPreferences file, under an AES key
 * in the Android keystore, and uses one of them to hold a controller binding: HTTPS endpoint,
 * certificate pin, generation and the door, member and credential ids. parseBinding validates raw
 * fields. saveBinding checks them against the ids in the local_door_credentials preferences,
 * writes the binding record and then updates the endpoint preferences. loadBinding reads it back
 * as missing, valid or invalid. validCount and invalidCount are static counters shared by every
 * instance.
 */
package app.door;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class CredentialStore {
  private static final String KEYSTORE_ALIAS = "refu_flutter_records_v1";
  private static final String PREF_NAME = "refu_flutter_records_v1";

  private static final int RECORD_VERSION = 1;
  private static final int IV_SIZE = 12;
  private static final int GCM_TAG_BITS = 128;
  /**
   * Limit in bytes (512 KiB) on a record's plaintext; writeRecord also rejects empty input.
   */
  private static final int MAX_RECORD_SIZE = 512 * 1024;
  public static final Object LOCK = new Object();

  public final Context context;
  public final SharedPreferences prefs;
  public static final AtomicLong validCount = new AtomicLong();
  public static final AtomicLong invalidCount = new AtomicLong();

  public CredentialStore(Context context) {
    // The application context is kept so the store does not hold the caller's shorter-lived
    // context.
    this.context = context.getApplicationContext();
    this.prefs = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Builds a binding in fixed key order, copying byte arrays. version must be exactly 1,
   * generation 1..4294967295, certificatePin 32 bytes and not all zero, doorUuid and credentialId
   * 16 bytes, and memberId is widened to 16 bytes; any violation throws IllegalArgumentException.
   */
  public static LinkedHashMap parseBinding(Map raw) {
    LinkedHashMap binding = new LinkedHashMap();
    long version = requireNumber(raw.get("version"), 1, 1);
    if (version != 1) throw new IllegalArgumentException("INVALID_CONTROLLER_BINDING");
    binding.put("version", 1);
    binding.put("baseUrl", normalizeEndpoint(raw.get("baseUrl")));
    binding.put("generation", requireNumber(raw.get("generation"), 1, 0xffff_ffffL));
    byte[] pin = requireBytes(32, raw.get("certificatePin"));
    boolean nonZero = false;
    for (byte value : pin) nonZero |= value != 0;
    if (!nonZero) throw new IllegalArgumentException("INVALID_CONTROLLER_BINDING");
    binding.put("certificatePin", pin);
    binding.put("doorUuid", requireBytes(16, raw.get("doorUuid")));
    binding.put("memberId", toMemberId(raw.get("memberId")));
    binding.put("credentialId", requireBytes(16, raw.get("credentialId")));
    return binding;
  }

  /**
   * Returns null when none of the four keys exists. Throws CREDENTIAL_UNAVAILABLE when only some
   * exist, or any is not a non-empty string or fails its hex check. Otherwise returns decoded ids,
   * with the member id widened to 16 bytes; key_alias must exist but is not returned.
   */
  public static LinkedHashMap readCredentials(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("local_door_credentials", Context.MODE_PRIVATE);
    Map<String, ?> values = prefs.getAll();
    String[] names = {"door_uuid", "member_id", "credential_id", "key_alias"};
    boolean present = false;
    for (String name : names) present |= values.containsKey(name);
    if (!present) return null;
    for (String name : names) {
      if (!(values.get(name) instanceof String) || ((String) values.get(name)).isEmpty()) {
        throw new IllegalStateException("CREDENTIAL_UNAVAILABLE");
      }
    }
    String doorUuid = (String) values.get("door_uuid");
    String memberId = (String) values.get("member_id");
    String credentialId = (String) values.get("credential_id");
    if (!AutoDoorUnlockSettings.isHexOfLength(doorUuid, 16) || !AutoDoorUnlockSettings.isMemberIdHex(memberId)
        || !AutoDoorUnlockSettings.isHexOfLength(credentialId, 16)) {
      throw new IllegalStateException("CREDENTIAL_UNAVAILABLE");
    }
    LinkedHashMap result = new LinkedHashMap();
    result.put("doorUuid", AutoDoorUnlockSettings.fromHex(doorUuid));
    result.put("memberId", toMemberId(AutoDoorUnlockSettings.parseMemberId(memberId)));
    result.put("credentialId", AutoDoorUnlockSettings.fromHex(credentialId));
    return result;
  }

  /**
   * Generates an AES-GCM key with keystore-chosen random IVs when the alias is absent. This only
   * happens when create is true and no records are stored: a new key could not decrypt existing
   * records, so that case throws RECORD_KEY_UNAVAILABLE.
   */
  public SecretKey getRecordKey(boolean create)
      throws java.io.IOException, InvalidAlgorithmParameterException, KeyStoreException,
      NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    if (!keyStore.containsAlias(KEYSTORE_ALIAS)) {
      if (!create || !prefs.getAll().isEmpty()) throw new IllegalStateException("RECORD_KEY_UNAVAILABLE");
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
          KEYSTORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setRandomizedEncryptionRequired(true)
          .build();
      generator.init(spec);
      generator.generateKey();
    }
    return (SecretKey) keyStore.getKey(KEYSTORE_ALIAS, null);
  }

  /**
   * A record that cannot be decrypted or parsed throws rather than reporting invalid; invalid
   * means it parsed but its ids no longer match the local credentials.
   */
  public LinkedHashMap loadBinding() {
    LinkedHashMap binding = parseStoredBinding();
    if ("valid".equals(binding.get("status")) && !matchesCredentials(binding)) {
      binding = new LinkedHashMap();
      binding.put("status", "invalid");
    }
    return binding;
  }

  public LinkedHashMap parseStoredBinding() {
    byte[] bytes = readRecord("binding");
    if (bytes == null) {
      LinkedHashMap missing = new LinkedHashMap();
      missing.put("status", "missing");
      return missing;
    }
    try {
      JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
      Map raw = new LinkedHashMap();
      // JSON scalars pass through as parsed, so generation may be Integer, Long or Double;
      // requireNumber accepts any of them when integral and in range.
      for (String key : new String[]{"version", "baseUrl", "generation"}) raw.put(key, json.get(key));
      for (String key : new String[]{"certificatePin", "doorUuid", "memberId", "credentialId"}) {
        // toJson wrote these as Base64 without line breaks.
        raw.put(key, Base64.decode(json.getString(key), Base64.NO_WRAP));
      }
      LinkedHashMap binding = parseBinding(raw);
      binding.put("status", "valid");
      return binding;
    } catch (Exception error) {
      throw sneakyThrow(error);
    }
  }

  /**
   * False when no local credentials are configured. The binding's memberId goes through
   * toMemberId, so an 8-byte id equals its widened 16-byte form.
   */
  public boolean matchesCredentials(Map binding) {
    LinkedHashMap credentials = readCredentials(context);
    return credentials != null
        && Arrays.equals((byte[]) binding.get("doorUuid"), (byte[]) credentials.get("doorUuid"))
        && Arrays.equals(toMemberId(binding.get("memberId")), (byte[]) credentials.get("memberId"))
        && Arrays.equals((byte[]) binding.get("credentialId"), (byte[]) credentials.get("credentialId"));
  }

  /**
   * Returns null when no record has that name. Layout: version byte 1, 12-byte IV, ciphertext with
   * 16-byte tag, so under 29 bytes or another version is rejected before decryption.
   */
  public byte[] readRecord(String name) {
    try {
      String encoded = prefs.getString(name, null);
      if (encoded == null) return null;
      byte[] stored = Base64.decode(encoded, Base64.NO_WRAP);
      if (stored.length < 1 + IV_SIZE + GCM_TAG_BITS / 8 || stored[0] != RECORD_VERSION) {
        throw new IllegalStateException("RECORD_UNAVAILABLE");
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // create is false, so a read never generates a key.
      cipher.init(
          Cipher.DECRYPT_MODE,
          getRecordKey(false),
          new GCMParameterSpec(GCM_TAG_BITS, stored, 1, IV_SIZE));
      // The record name is authenticated data, so a value copied under another name fails the tag
      // check.
      cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
      return cipher.doFinal(stored, 1 + IV_SIZE, stored.length - 1 - IV_SIZE);
    } catch (Exception error) {
      throw sneakyThrow(error);
    }
  }

  /**
   * Stores version byte, fresh IV and ciphertext as Base64. If the commit fails, the previous
   * value is restored (or the name removed) and RECORD_STORE_FAILED is thrown.
   */
  public void writeRecord(String name, byte[] bytes) {
    try {
      if (bytes == null || bytes.length == 0 || bytes.length > MAX_RECORD_SIZE) {
        throw new IllegalArgumentException("INVALID_RECORD");
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, getRecordKey(true));
      cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
      byte[] encrypted = cipher.doFinal(bytes);
      byte[] iv = cipher.getIV();
      // readRecord reads the IV at a fixed 12-byte width, so another length would make the record
      // unreadable.
      if (iv.length != IV_SIZE) throw new IllegalStateException("RECORD_UNAVAILABLE");
      byte[] payload = new byte[1 + iv.length + encrypted.length];
      payload[0] = RECORD_VERSION;
      System.arraycopy(iv, 0, payload, 1, iv.length);
      System.arraycopy(encrypted, 0, payload, 1 + iv.length, encrypted.length);
      String previous = prefs.getString(name, null);
      if (!prefs.edit().putString(name, Base64.encodeToString(payload, Base64.NO_WRAP)).commit()) {
        SharedPreferences.Editor editor = prefs.edit();
        if (previous == null) editor.remove(name);
        else editor.putString(name, previous);
        editor.commit();
        throw new IllegalStateException("RECORD_STORE_FAILED");
      }
    } catch (Exception error) {
      throw sneakyThrow(error);
    }
  }

  /**
   * Returns early, writing and counting nothing, when the stored binding and both endpoint
   * preferences already equal the new values. Otherwise the endpoint format, credential
   * completeness and pinned endpoint are all checked before anything is written. An unreadable
   * stored record throws here.
   */
  public void saveBinding(LinkedHashMap binding) {
    if (!matchesCredentials(binding)) throw new IllegalStateException("CREDENTIAL_MISMATCH");
    String endpoint = (String) binding.get("baseUrl");
    String certificate = AutoDoorUnlockSettings.toHex(requireBytes(32, binding.get("certificatePin")));
    LinkedHashMap existing = parseStoredBinding();
    boolean unchanged = bindingMatches(existing, binding);
    if (unchanged && endpoint.equals(AutoDoorUnlockSettings.getCredentialPrefs(context).getString("https_base_url", ""))
        && certificate.equalsIgnoreCase(AutoDoorUnlockSettings.getCredentialPrefs(context).getString("https_certificate_sha256", ""))) {
      return;
    }
    if (!endpoint.matches("https://[A-Za-z0-9.-]+(?::[0-9]{1,5})?")) {
      throw new UnsupportedOperationException("ENDPOINT_CAPABILITY_UNAVAILABLE");
    }
    if (!AutoDoorUnlockSettings.hasCompleteCredentials(context)) throw new IllegalStateException("CREDENTIAL_NOT_CONFIGURED");
    if (!AutoDoorUnlockSettings.isValidEndpoint(endpoint, certificate)) throw new IllegalArgumentException("INVALID_PINNED_ENDPOINT");
    // The binding record is written before the endpoint preferences; a failed commit of those
    // leaves the new record in place.
    writeRecord("binding", toJson(binding).toString().getBytes(StandardCharsets.UTF_8));
    // Rewritten only when they differ; this also clears any staged certificate and rotation id.
    if (!endpoint.equals(AutoDoorUnlockSettings.getCredentialPrefs(context).getString("https_base_url", ""))
        || !certificate.equalsIgnoreCase(AutoDoorUnlockSettings.getCredentialPrefs(context).getString("https_certificate_sha256", ""))) {
      if (!context.getSharedPreferences("local_door_credentials", Context.MODE_PRIVATE).edit()
          .putString("https_base_url", endpoint)
          .putString("https_certificate_sha256", LanPairingHelper.normalizeKey(certificate))
          .remove("https_staged_certificate_sha256")
          .remove("https_staged_rotation_id")
          .commit()) throw new IllegalStateException("LOCAL_ENDPOINT_STORE_FAILED");
      AutoDoorUnlockSettings.onCredentialsStored(context);
    }
    // Not reached by the unchanged early return.
    recordValid();
  }

  /**
   * Numbers compare by longValue because a parsed binding holds version as Integer and generation
   * as Long; byte fields compare by content.
   */
  public static boolean bindingMatches(LinkedHashMap existing, Map candidate) {
    if (!"valid".equals(existing.get("status"))) return false;
    for (String key : new String[]{"baseUrl", "generation", "version"}) {
      if (key.equals("generation") || key.equals("version")) {
        if (((Number) existing.get(key)).longValue() != ((Number) candidate.get(key)).longValue()) return false;
      } else if (!existing.get(key).equals(candidate.get(key))) {
        return false;
      }
    }
    for (String key : new String[]{"certificatePin", "doorUuid", "memberId", "credentialId"}) {
      if (!Arrays.equals((byte[]) existing.get(key), (byte[]) candidate.get(key))) return false;
    }
    return true;
  }

  public static void recordValid() {
    validCount.incrementAndGet();
  }

  public static void recordInvalid() {
    invalidCount.incrementAndGet();
  }

  /**
   * On a failed commit the earlier value is written back and RECORD_STORE_FAILED is thrown.
   */
  public void deleteRecord(String name) {
    String previous = prefs.getString(name, null);
    if (!prefs.edit().remove(name).commit()) {
      if (previous != null) prefs.edit().putString(name, previous).commit();
      throw new IllegalStateException("RECORD_STORE_FAILED");
    }
  }

  /**
   * Drops status and Base64-encodes byte arrays without line breaks, the form parseStoredBinding
   * decodes.
   */
  public static JSONObject toJson(LinkedHashMap binding) {
    try {
      JSONObject json = new JSONObject();
      for (Map.Entry entry : (Set<Map.Entry>) binding.entrySet()) {
        if ("status".equals(entry.getKey())) continue;
        Object value = entry.getValue();
        if (value instanceof byte[]) value = Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
        json.put((String) entry.getKey(), value);
      }
      return json;
    } catch (Exception error) {
      throw sneakyThrow(error);
    }
  }

  /**
   * A 16-byte id is copied; an 8-byte id is right-aligned after eight zero bytes (01..08 becomes
   * eight 00 bytes then 01..08). Anything else throws INVALID_MEMBER.
   */
  public static byte[] toMemberId(Object value) {
    if (!(value instanceof byte[])) throw new IllegalArgumentException("INVALID_MEMBER");
    byte[] bytes = (byte[]) value;
    if (bytes.length == 16) return Arrays.copyOf(bytes, 16);
    if (bytes.length == 8) {
      byte[] memberId = new byte[16];
      System.arraycopy(bytes, 0, memberId, 8, 8);
      return memberId;
    }
    throw new IllegalArgumentException("INVALID_MEMBER");
  }

  public static byte[] requireBytes(int length, Object value) {
    if (!(value instanceof byte[]) || ((byte[]) value).length != length) {
      throw new IllegalArgumentException("INVALID_BYTES");
    }
    return Arrays.copyOf((byte[]) value, length);
  }

  /**
   * A fraction fails the first check: 2.5 gives longValue 2 but doubleValue 2.5. Float and Double
   * must also be finite and equal their long value exactly.
   */
  public static long requireNumber(Object value, long minimum, long maximum) {
    if (!(value instanceof Number)) throw new IllegalArgumentException("INVALID_NUMBER");
    Number number = (Number) value;
    long integer = number.longValue();
    if (number.doubleValue() != integer || integer < minimum || integer > maximum) {
      throw new IllegalArgumentException("INVALID_NUMBER");
    }
    if ((number instanceof Double || number instanceof Float)
        && (!Double.isFinite(number.doubleValue())
        || java.math.BigDecimal.valueOf(number.doubleValue())
            .compareTo(java.math.BigDecimal.valueOf(integer)) != 0)) {
      throw new IllegalArgumentException("INVALID_NUMBER");
    }
    return integer;
  }

  public static String normalizeEndpoint(Object value) {
    try {
      if (!(value instanceof String)) throw new IllegalArgumentException("INVALID_ENDPOINT");
      URI uri = new URI((String) value);
      String host = uri.getHost();
      String path = uri.getPath();
      if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getRawUserInfo() != null
          || uri.getRawQuery() != null || uri.getRawFragment() != null
          || (!path.isEmpty() && !"/".equals(path)) || uri.getPort() != -1 && uri.getPort() != 443
          || !DoorScanCoordinator.isLocalAddress(host)) {
        throw new IllegalArgumentException("INVALID_ENDPOINT");
      }
      if (!DoorUtils.isValidHost(host)) throw new IllegalArgumentException("INVALID_ENDPOINT");
      String text = uri.toString();
      return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    } catch (Exception error) {
      throw sneakyThrow(error);
    }
  }

  // Rethrows any exception unchanged without declaring checked ones.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
