/*
 * Adapts a biometric prompt's callbacks to one boolean outcome: an authentication error reports
 * false and a success reports true, both through the owner's finishBiometric with the stored
 * result handle. Single failed attempts are not overridden here, so they report nothing.
 */
package app.door;

import android.hardware.biometrics.BiometricPrompt;

import app.channels.MethodResult;

/** Converts biometric prompt lifecycle events into the gate result. */
public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final PluginHost owner;
    public final MethodResult callback;

    public BiometricAuthCallback(PluginHost owner, MethodResult callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        owner.finishBiometric(callback, false);
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        owner.finishBiometric(callback, true);
    }
}
