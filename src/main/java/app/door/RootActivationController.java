package app.door;

import java.util.LinkedHashMap;

public final class RootActivationController implements LongResultCallback {
    public final RootSession owner;

    public RootActivationController(RootSession owner) {
        this.owner = owner;
    }

    /**
     * owner.activeLink is replaced before start runs, and the nonce travels to PendingCallback.
     */
    @Override
    public void onResult(long nonce) {
        (owner.activeLink = new BootstrapBleClient(owner.appContext)).start("", 2, null,
                new PendingCallback(owner, nonce, 0), null, null, null, null, null, null);
    }

    public LinkedHashMap buildRootActivation(String rootPayload) {
        // The main-thread check runs first. The result map is built only if acceptQrPayload
        // returns normally. Its insertion order keeps "kind" first.
        owner.requireMainThread();
        owner.acceptQrPayload(rootPayload, "activation", null);
        LinkedHashMap result = new LinkedHashMap();
        result.put("kind", "rootActivation");
        result.put("rootPrepared", Boolean.valueOf(true));
        return result;
    }
}
