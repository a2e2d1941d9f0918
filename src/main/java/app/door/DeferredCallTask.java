/*
 * Runnable that acts on a pairing attempt when run: kind 0 calls throwIfCancelled(), and any other
 * kind calls cancel().
 */
package app.door;

public final class DeferredCallTask implements Runnable {
    public final int kind;
    public final PairingAttempt target;

    public DeferredCallTask(PairingAttempt owner, int kind) {
        this.kind = kind;
        this.target = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                target.throwIfCancelled();
                return;
            default:
                target.cancel();
        }
    }
}
