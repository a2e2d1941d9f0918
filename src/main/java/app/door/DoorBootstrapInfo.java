/*
 * Turns a short bootstrap JSON string into a record of a door's identity, HTTPS endpoint,
 * certificate hash and credentials. parse reads the text with parseJsonObject into a flat map
 * whose values are only strings or digit-run longs. It then picks one of three shapes by version
 * and mode: pairing code (version 1 with mode pairing_code), plain version 1, or version 2 signed
 * takeover. Each shape first demands an exact field set through requireFields, then validates
 * values with requireHex, parseGeneration, requirePositiveLong and parseHttpsBaseUrl. Every
 * rejection is an IllegalArgumentException whose message is an error code.
 */
package app.door;

import app.json.JsonScanner;
import app.text.ErrorText;

import java.util.LinkedHashMap;
import java.util.Locale;

public final class DoorBootstrapInfo {
   public final String certificateSha256;
   public final long generation;
   /**
    * Unlike the other fields this one can be reassigned after parsing; pairing-code records hold
    * an empty string here.
    */
   public String bootstrapGrant;
   public final String discoveryToken;
   /**
    * Seconds until the pairing code expires; only parsePairingCode sets it, and the other shapes
    * hold 0.
    */
   public final long pairingExpiry;
   /**
    * 1 for plain version 1, 2 for signed takeover, 3 for pairing code, as set by the three parse
    * methods.
    */
   public final int mode;
   public final int version;
   public final String doorUuid;
   /**
    * Hex takeover id for version 2; for pairing codes it holds the free-text doorId, and it is
    * empty for plain version 1.
    */
   public final String takeoverId;
   public final String httpsBaseUrl;
   /**
    * Milliseconds until the takeover expires; only parseTakeover sets a nonzero value.
    */
   public final long takeoverExpiry;

   public DoorBootstrapInfo(
           int version,
           int mode,
           String doorUuid,
           String takeoverId,
           String httpsBaseUrl,
           String certificateSha256,
           String bootstrapGrant,
           long generation,
           String discoveryToken,
           long expiresInSeconds,
           long expiresInMs
   ) {

      this.version = version;
      this.mode = mode;
      this.doorUuid = doorUuid;
      this.takeoverId = takeoverId;
      this.httpsBaseUrl = httpsBaseUrl;
      this.certificateSha256 = certificateSha256;
      this.bootstrapGrant = bootstrapGrant;
      this.generation = generation;
      this.discoveryToken = discoveryToken;
      // The two expiry parameters go to differently named fields: seconds to pairingExpiry and
      // milliseconds to takeoverExpiry.
      this.pairingExpiry = expiresInSeconds;
      this.takeoverExpiry = expiresInMs;
   }

   public static String parseHttpsBaseUrl(Object value) {
      if (value instanceof String) {
         try {
            // Any exception from normalizeLocalHttpsEndpoint, including its own
            // IllegalArgumentException, is replaced by the single code BOOTSTRAP_HTTPS_INVALID,
            // with the original kept as the cause.
            return DoorScanCoordinator.normalizeLocalHttpsEndpoint((String)value);
         } catch (Exception error) {
            throw new IllegalArgumentException("BOOTSTRAP_HTTPS_INVALID", error);
         }
      }
      // Non-string values, such as a number, are rejected.
      throw new IllegalArgumentException("BOOTSTRAP_HTTPS_INVALID");
   }

   public static DoorBootstrapInfo parse(String json) {
      try {
         LinkedHashMap fields = parseJsonObject(json);
         Object schemaVersion = fields.get("version");
         // parseJsonObject yields only String or Long values, so a quoted version such as "1"
         // fails here.
         if (!(schemaVersion instanceof Long)) {
            throw new IllegalArgumentException("BOOTSTRAP_VERSION_INVALID");
         }
         long version = (Long)schemaVersion;
         // Pairing code is checked first; a version 1 document with any other mode goes to
         // parseV1, whose exact field list has no mode key, so requireFields rejects it.
         if (version == 1L && "pairing_code".equals(fields.get("mode"))) {
            return DoorBootstrapInfo.parsePairingCode(fields);
         }
         if (version == 1L) {
            return DoorBootstrapInfo.parseV1(fields);
         }
         if (version == 2L) {
            return DoorBootstrapInfo.parseTakeover(fields);
         }
         throw new IllegalArgumentException("BOOTSTRAP_VERSION_INVALID");
      }
      catch (IllegalArgumentException error) {
         // Rethrowing keeps the specific codes from the validators; other exceptions, such as the
         // NullPointerException from json.length() on null input, are folded into
         // BOOTSTRAP_JSON_INVALID.
         throw error;
      }
      catch (Exception error) {
         throw new IllegalArgumentException("BOOTSTRAP_JSON_INVALID", error);
      }
   }

   public static LinkedHashMap parseJsonObject(String json) {
      // The length cap is checked before scanning, so a 513-character input is rejected outright.
      if (json.length() > 512) {
         throw new IllegalArgumentException("BOOTSTRAP_JSON_INVALID");
      }
      JsonScanner parser = new JsonScanner(json);
      parser.skipWhitespace();
      parser.expect('{');
      LinkedHashMap values = new LinkedHashMap();
      parser.skipWhitespace();
      while (!parser.nextIs('}')) {
         int end;
         long longValue;

         String key = parser.readString();
         parser.skipWhitespace();
         parser.expect(':');
         parser.skipWhitespace();
         Object value;
         // A quoted value is read as a string; anything else must start with a digit, so
         // negatives, true, null, arrays and nested objects find no digit and fail at start ==
         // end.
         if (parser.nextIs('\"')) {
            value = parser.readString();
         } else {
            // only unsigned integer literals are accepted besides strings
            int start = parser.position;
            while (parser.position < json.length() && Character.isDigit(json.charAt(parser.position))) {
               ++parser.position;
            }
            if ((end = parser.position) == start) {
               throw new IllegalArgumentException("BOOTSTRAP_JSON_INVALID");
            }
            try {
               // A digit run beyond Long.MAX_VALUE, such as 9223372036854775808, makes parseLong
               // throw and is reported as BOOTSTRAP_JSON_INVALID.
               longValue = Long.parseLong(json.substring(start, end));
            }
            catch (NumberFormatException error) {
               throw new IllegalArgumentException("BOOTSTRAP_JSON_INVALID", error);
            }
            value = longValue;
         }
         // Stored values are a String or a boxed Long, so a non-null previous value means the key
         // already appeared.
         if (values.put(key, value) != null) {
            throw new IllegalArgumentException("BOOTSTRAP_JSON_DUPLICATE_FIELD");
         }
         parser.skipWhitespace();
         // Leaving here on the closing brace lets the expect below consume it.
         if (parser.nextIs('}')) break;
         parser.expect(',');
         parser.skipWhitespace();
      }
      parser.expect('}');
      parser.skipWhitespace();
      // Anything other than whitespace after the closing brace is rejected.
      if (parser.position != json.length()) {
         throw new IllegalArgumentException("BOOTSTRAP_JSON_INVALID");
      }
      return values;
   }

   public static DoorBootstrapInfo parsePairingCode(LinkedHashMap fields) {
      // Nine names with an exact size match: the map must hold these keys and no others.
      DoorBootstrapInfo.requireFields(fields, "version", "mode", "doorUuid", "doorId", "https", "certificateSha256", "generation", "discoveryToken", "expiresInSeconds");
      if (!"pairing_code".equals(fields.get("mode"))) {
         throw new IllegalArgumentException("PAIRING_MODE_INVALID");
      }
      String doorUuid = DoorBootstrapInfo.requireHex(fields.get("doorUuid"), 32, "PAIRING_DOOR_UUID_INVALID");
      Object takeoverId = fields.get("doorId");
      if (!(takeoverId instanceof String)) throw new IllegalArgumentException("PAIRING_DOOR_ID_INVALID");
      String takeoverText = (String)takeoverId;
      // The doorId is free text, not hex: it needs a non-space character and at most 64
      // characters, and it is stored untrimmed.
      if (takeoverText.trim().isEmpty() || takeoverText.length() > 64) {
         throw new IllegalArgumentException("PAIRING_DOOR_ID_INVALID");
      }
      // Fixed version 1 and mode 3, with no bootstrap grant and no takeover expiry.
      return new DoorBootstrapInfo(
              1,
              3,
              doorUuid,
              takeoverText,
              DoorBootstrapInfo.parseHttpsBaseUrl(fields.get("https")),
              DoorBootstrapInfo.requireHex(fields.get("certificateSha256"), 64, "PAIRING_CERTIFICATE_INVALID"),
              "",
              DoorBootstrapInfo.parseGeneration(fields.get("generation")),
              DoorBootstrapInfo.requireHex(fields.get("discoveryToken"), 64, "PAIRING_DISCOVERY_TOKEN_INVALID"),
              DoorBootstrapInfo.requirePositiveLong(fields.get("expiresInSeconds"), "PAIRING_EXPIRY_INVALID"),
              0L
      );
   }

   public static DoorBootstrapInfo parseV1(LinkedHashMap fields) {
      // No mode or expiry keys are allowed here; the record gets mode 1 and empty takeoverId and
      // discoveryToken.
      DoorBootstrapInfo.requireFields(fields, "version", "doorUuid", "https", "certificateSha256", "bootstrapGrant", "generation");
      return new DoorBootstrapInfo(
              1,
              1,
              DoorBootstrapInfo.requireHex(fields.get("doorUuid"), 32, "BOOTSTRAP_DOOR_UUID_INVALID"),
              "",
              DoorBootstrapInfo.parseHttpsBaseUrl(fields.get("https")),
              DoorBootstrapInfo.requireHex(fields.get("certificateSha256"), 64, "BOOTSTRAP_CERTIFICATE_INVALID"),
              DoorBootstrapInfo.requireHex(fields.get("bootstrapGrant"), 32, "BOOTSTRAP_GRANT_INVALID"),
              DoorBootstrapInfo.parseGeneration(fields.get("generation")),
              "",
              0L,
              0L
      );
   }

   public static DoorBootstrapInfo parseTakeover(LinkedHashMap fields) {
      DoorBootstrapInfo.requireFields(fields, "version", "mode", "doorUuid", "takeoverId", "generation", "bootstrapGrant", "https", "certificateSha256", "expiresInMs");
      if (!(fields.get("mode") instanceof String) || !"signed_takeover".equals(fields.get("mode"))) {
         throw new IllegalArgumentException("BOOTSTRAP_MODE_INVALID");
      }
      // Expiry is validated before the hex fields, so a document bad in both reports
      // BOOTSTRAP_EXPIRY_INVALID.
      long expiresInMs = DoorBootstrapInfo.requirePositiveLong(fields.get("expiresInMs"), "BOOTSTRAP_EXPIRY_INVALID");
      return new DoorBootstrapInfo(
              2,
              2,
              DoorBootstrapInfo.requireHex(fields.get("doorUuid"), 32, "BOOTSTRAP_DOOR_UUID_INVALID"),
              DoorBootstrapInfo.requireHex(fields.get("takeoverId"), 32, "BOOTSTRAP_TAKEOVER_ID_INVALID"),
              DoorBootstrapInfo.parseHttpsBaseUrl(fields.get("https")),
              DoorBootstrapInfo.requireHex(fields.get("certificateSha256"), 64, "BOOTSTRAP_CERTIFICATE_INVALID"),
              DoorBootstrapInfo.requireHex(fields.get("bootstrapGrant"), 32, "BOOTSTRAP_GRANT_INVALID"),
              DoorBootstrapInfo.parseGeneration(fields.get("generation")),
              "",
              0L,
              expiresInMs
      );
   }

   public static void requireFields(LinkedHashMap fields, String ...names) {
      // Sizes must match exactly, so an extra key fails even when every required key is present,
      // for example ten keys against nine names.
      if (fields.size() != names.length) {
         throw new IllegalArgumentException("BOOTSTRAP_FIELDS_INVALID");
      }
      for (String name : names) {
         if (fields.containsKey(name) && fields.get(name) != null) continue;
         throw new IllegalArgumentException("BOOTSTRAP_FIELDS_INVALID");
      }
   }

   public static long parseGeneration(Object value) {
      long generation = DoorBootstrapInfo.requirePositiveLong(value, "BOOTSTRAP_GENERATION_INVALID");
      // requirePositiveLong already excludes zero; the upper bound keeps the value within 32
      // unsigned bits, so 4294967295 passes and 4294967296 fails.
      if (generation <= 0L || generation > 0xFFFFFFFFL) {
         throw new IllegalArgumentException("BOOTSTRAP_GENERATION_INVALID");
      }
      return generation;
   }

   public static String requireHex(Object value, int length, String error) {
      if (!(value instanceof String)) {
         throw new IllegalArgumentException(error);
      }
      // Uppercasing first means lowercase input is accepted and returned in uppercase: "ab12" with
      // length 4 becomes "AB12".
      String text = ((String)value).toUpperCase(Locale.ROOT);
      // The length is exact; for 32 the pattern becomes [0-9A-F]{32}.
      if (!text.matches("[0-9A-F]{" + length + "}")) {
         throw new IllegalArgumentException(error);
      }
      return text;
   }

   public static long requirePositiveLong(Object value, String error) {
      // Only Long values above zero pass; strings and zero raise the supplied code.
      if (value instanceof Long && (Long)value > 0L) {
         return (Long)value;
      }
      throw new IllegalArgumentException(error);
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("DoorBootstrapInfo{");
      sb.append("version=");
      sb.append(this.version);
      sb.append(", ");
      sb.append("mode=");
      sb.append(ErrorText.describeMode(this.mode));
      sb.append(", ");
      sb.append("doorUuid=");
      sb.append(this.doorUuid);
      sb.append(", ");
      sb.append("takeoverId=");
      // takeoverId is hidden when present and the grant is always hidden; discoveryToken is not
      // printed at all.
      sb.append(this.takeoverId.isEmpty() ? "" : "<redacted>");
      sb.append(", ");
      sb.append("httpsBaseUrl=");
      sb.append(this.httpsBaseUrl);
      sb.append(", ");
      sb.append("certificateSha256=");
      sb.append(this.certificateSha256);
      sb.append(", ");
      sb.append("generation=");
      sb.append(this.generation);
      sb.append(", ");
      sb.append("grant=");
      sb.append("<redacted>");
      sb.append('}');
      return sb.toString();
   }
}
