package app.door;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * A multi-key credential commit run by AutoDoorUnlockSettings.commitAtomically under the
 * credential lock. Kind 1 makes a promoted recovery key pair the active door credential: door,
 * member, credential id, key alias and HTTPS endpoint in one commit, and the alias stops being
 * the staged recovery alias. Hex values are stored lower case, as storeLocalCredentials does.
 */
public final class PrefsCommitTask implements BooleanSupplier {
    public final int kind;
    public final Object source;
    public final SharedPreferences preferences;
    public final String credentialId;
    public final Context context;

    public PrefsCommitTask(Object source, SharedPreferences preferences, String credentialId, Context context, int kind) {
        this.kind = kind;
        this.source = source;
        this.preferences = preferences;
        this.credentialId = credentialId;
        this.context = context;
    }

    /** True only when the edit was committed. */
    @Override
    public boolean getAsBoolean() {
        // Only kind 1 is defined; any other kind throws instead of returning false.
        if (kind != 1) throw new IllegalStateException("PrefsCommitTask kind " + kind);
        // A source that is not a RecoveryPromotion throws ClassCastException.
        RecoveryPromotion promotion = (RecoveryPromotion) source;
        // commit(), not apply(), so the returned boolean reflects whether all six keys and the
        // removal were written together. Key alias and base URL keep their case; only hex values
        // are lowercased.
        return preferences.edit()
                .putString("door_uuid", promotion.doorUuid.toLowerCase(Locale.ROOT))
                .putString("member_id", promotion.memberId.toLowerCase(Locale.ROOT))
                .putString("credential_id", credentialId.toLowerCase(Locale.ROOT))
                .putString("key_alias", promotion.keyAlias)
                .putString("https_base_url", promotion.baseUrl)
                .putString("https_certificate_sha256", promotion.certificatePin.toLowerCase(Locale.ROOT))
                .remove("staged_recovery_alias")
                .commit();
    }
}
