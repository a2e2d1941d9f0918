package app.door;

import android.hardware.biometrics.BiometricPrompt;

import results.MethodResult;

/** Converts biometric prompt lifecycle events into the gate result. */
public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final BiometricGate owner;
    public final MethodResult callback;

    public BiometricAuthCallback(BiometricGate owner, MethodResult callback) {
        this.owner = owner;
        this.callback = callback;
    }

    /**
     * Every error, including user cancellation, is reported as failure.
     */
    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        owner.complete(callback, false);
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        owner.complete(callback, true);
    }
}
