/*
 * Runs one of two deferred actions on the auto-unlock service, chosen by taskKind. Kind 0 finishes
 * tearing the service down. Any other kind completes a still-pending manual unlock, but only when
 * the stored token matches that unlock.
 */
package app.door;

import com.example.myapplication.AutoDoorUnlockService;

public final class AutoUnlockTask implements Runnable {
    public final int taskKind;
    public final AutoDoorUnlockService service;
    public final long token;

    public AutoUnlockTask(AutoDoorUnlockService service, long token, int kind) {
        this.taskKind = kind;
        this.service = service;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0:
                AutoDoorUnlockService service = this.service;
                // The flag is set first, before any cleanup call and whatever the token.
                service.destroyComplete = true;
                // A token of zero or below skips the generation-checked scan clear and the wake
                // notice, but finishDestroy still runs.
                if (token > 0) {
                    DoorScanCoordinator.clearScanIfGeneration(service, token);
                    WakeScanScheduler.onWakeEvent(service, "service_destroyed");
                }
                service.finishDestroy();
                return;
            default:
                service = this.service;
                // The token comparison makes a late task complete only the manual unlock it was
                // created for; a newer pending unlock with another token is left alone.
                if (service.manualUnlockPending && service.manualUnlockToken == token) {
                    service.completeManualUnlock(token,
                            false,
                            false,
                            5,
                            null,
                            service.currentOperation());
                }
                return;
        }
    }
}
