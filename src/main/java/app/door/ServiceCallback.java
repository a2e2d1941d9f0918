/*
 * Delivers BLE results to the owner the instance was built for and casts owner differently per
 * callback. Grant and the single-argument failure treat owner as a DoorOtaSession and post
 * SwitchTask or StatusReporter to its handler. The unconfirmed, accepted and two-argument failure
 * callbacks treat owner as the unlock service and call completeManualUnlock with the stored token.
 * Progress is ignored.
 */
package app.door;

import android.os.Handler;

import com.example.myapplication.AutoDoorUnlockService;

public final class ServiceCallback implements PluginResultSink, RootGrantListener {
    public Object owner;
    public long token;

    public ServiceCallback(Object owner, long token) {
        this.owner = owner;
        this.token = token;
    }

    public ServiceCallback() {
    }

    public void clearOwner(Object expectedOwner) {
        // Only the matching owner is dropped, so a different owner set on this callback is not
        // cleared by a stale caller.
        if (this.owner == expectedOwner)
            this.owner = null;
    }

    @Override
    public void onGrant(DoorBootstrapInfo bootstrapInfo) {
        DoorOtaSession doorOtaSession = (DoorOtaSession) owner;
        Handler handler = doorOtaSession.handler;
        // Posting moves the grant handling onto the session's handler instead of the caller's
        // thread.
        handler.post(new SwitchTask(this, token, bootstrapInfo, 8));
    }

    @Override
    public void onUnconfirmed(BleConnectionState connectionState) {
        AutoDoorUnlockService autoDoorUnlockService = (AutoDoorUnlockService) owner;
        if (!autoDoorUnlockService.serviceDestroyed)
            autoDoorUnlockService.completeManualUnlock(
                    token, false, true, 0, null, connectionState);
    }

    @Override
    public void onAccepted(BleConnectionState connectionState, UnlockMetrics metrics) {
        AutoDoorUnlockService autoDoorUnlockService = (AutoDoorUnlockService) owner;
        // Accepted passes success true with error code 0 and forwards the metrics. A destroyed
        // service receives no completion.
        if (!autoDoorUnlockService.serviceDestroyed)
            autoDoorUnlockService.completeManualUnlock(
                    token, true, false, 0, metrics, connectionState);
    }

    @Override
    public void onFailure(int errorCode) {
        DoorOtaSession doorOtaSession = (DoorOtaSession) owner;
        Handler handler = doorOtaSession.handler;
        handler.post(
                new StatusReporter(this, token, errorCode, 0));
    }

    @Override
    public void onFailure(int errorCode, BleConnectionState connectionState) {
        AutoDoorUnlockService autoDoorUnlockService = (AutoDoorUnlockService) owner;
        if (!autoDoorUnlockService.serviceDestroyed)
            autoDoorUnlockService.completeManualUnlock(
                    token, false, false, errorCode, null, connectionState);
    }

    @Override
    public void onProgress(int progressPercent, BleConnectionState connectionState) {

    }
}
