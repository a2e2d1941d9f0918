package app.door;

import java.util.LinkedHashMap;

public final class RootActivationController implements LongResultCallback {
    public final SoftApContext owner;

    public RootActivationController(SoftApContext owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(long nonce) {
        SoftApContext owner = this.owner;
        (owner.requestRunner = new RequestRunner(owner.context)).start("", 2, null,
                new ActivationCallback(owner, nonce, 0), null, null, null, null, null, null);
    }

    public LinkedHashMap buildRootActivation(String rootPayload) {
        owner.requireMainThread();
        owner.acceptQrPayload(rootPayload, "activation", null);
        LinkedHashMap result = new LinkedHashMap();
        result.put("kind", "rootActivation");
        result.put("rootPrepared", Boolean.valueOf(true));
        return result;
    }
}
