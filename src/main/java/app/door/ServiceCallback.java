package app.door;

import android.os.Handler;

import com.example.myapplication.AutoDoorUnlockService;

/**
 * Callback whose owner type depends on the method called: the service for results, a
 * DoorOtaSession for grant and failure codes.
 */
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
        // The owner is cleared only by the owner that set it, so a newer owner stays in place.
        if (this.owner == expectedOwner)
            this.owner = null;
    }

    @Override
    public void onGrant(DoorBootstrapInfo bootstrapInfo) {
        DoorOtaSession doorOtaSession = (DoorOtaSession) owner;
        Handler handler = doorOtaSession.handler;
        long l = this.token;
        // The token is passed with the task so the OTA session can ignore results from an older
        // request.
        handler.post(new SwitchTask(this, l, bootstrapInfo, 8));
    }

    @Override
    public void onUnconfirmed(BleConnectionState connectionState) {
        ServiceCallback serviceCallback = this;
        AutoDoorUnlockService autoDoorUnlockService = (AutoDoorUnlockService) serviceCallback.owner;
        // After the service is destroyed, results are dropped.
        if (!autoDoorUnlockService.serviceDestroyed)
            autoDoorUnlockService.completeManualUnlock(
                    serviceCallback.token, false, true, 0, null, connectionState);
    }

    @Override
    public void onAccepted(BleConnectionState connectionState, UnlockMetrics error) {
        ServiceCallback serviceCallback = this;
        AutoDoorUnlockService autoDoorUnlockService = (AutoDoorUnlockService) serviceCallback.owner;
        if (!autoDoorUnlockService.serviceDestroyed)
            autoDoorUnlockService.completeManualUnlock(
                    serviceCallback.token, true, false, 0, error, connectionState);
    }

    @Override
    public void onFailure(int errorCode) {
        ServiceCallback serviceCallback = this;
        DoorOtaSession doorOtaSession = (DoorOtaSession) serviceCallback.owner;
        Handler handler = doorOtaSession.handler;
        long l = serviceCallback.token;
        handler.post(
                new StatusReporter(serviceCallback, l, errorCode, 0));
    }

    @Override
    public void onFailure(int errorCode, BleConnectionState connectionState) {
        ServiceCallback serviceCallback = this;
        AutoDoorUnlockService autoDoorUnlockService = (AutoDoorUnlockService) serviceCallback.owner;
        if (!autoDoorUnlockService.serviceDestroyed)
            autoDoorUnlockService.completeManualUnlock(
                    serviceCallback.token, false, false, errorCode, null, connectionState);
    }

    @Override
    public void onProgress(int progressPercent, BleConnectionState connectionState) {

    }
}
