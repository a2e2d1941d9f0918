/*
 * Holds one SoftAP network session for a SoftApOwner: its credentials, a private copy of the
 * nonce, and a ScanSession built on the owner's context and handler. isValid() is true only while
 * the owner still points at this object, active is set, CredentialStore.validCount equals the
 * value captured at construction and the validator returns true; any RuntimeException counts as
 * invalid.
 */
package app.door;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SoftApNetworkState {
  public final SoftApOwner owner;
  public final long generation;
  public final AtomicBoolean active;
  public final SoftApCredentials config;
  public final byte[] nonce;
  public final ScanSession connectivityHelper;
  public final PrefsClearCheck validator;
  public BleAuthDispatcher listener;
  public boolean ready;
  public boolean cleanupPending;

  public SoftApNetworkState(
      SoftApOwner owner, SoftApCredentials config, byte[] nonce,
      PrefsClearCheck validator, BleAuthDispatcher listener) {
    this.owner = owner;
    generation = CredentialStore.validCount.get();
    active = new AtomicBoolean(true);
    this.config = config;
    this.nonce = nonce.clone();
    this.validator = validator;
    this.listener = listener;
    connectivityHelper = new ScanSession(
        owner.context,
        owner.handler);
  }

  public boolean isValid() {
    try {
      return owner.session == this && active.get() &&
          generation == CredentialStore.validCount.get() &&
          validator.getAsBoolean();
    } catch (RuntimeException ignored) {
      return false;
    }
  }
}
