package app.door;

import app.channels.MethodResult;

/**
 * Listener for the maintenance lease that DoorOtaSession.start asks for. Both answers are posted to
 * the session's handler under the generation they belong to: a refusal fails that generation
 * (SwitchTask kind 9), a granted lease goes on to the operation (ActionTask kind 1).
 */
public final class MaintenanceLeaseListener implements SessionListener {
    public final DoorOtaSession owner;
    public final long generation;
    public final MethodResult result;
    public final ElapsedCallback operation;

    public MaintenanceLeaseListener(DoorOtaSession owner, long generation, MethodResult result,
                             ElapsedCallback operation) {
        this.owner = owner;
        this.generation = generation;
        this.result = result;
        this.operation = operation;
    }

    @Override
    public void onStatus(String status) {
        // Posting moves the answer onto the session's handler thread, and the generation travels
        // with it so the task knows which request it answers.
        owner.handler.post(new SwitchTask(this, generation, status, 9));
    }

    @Override
    public void onTunnel(ConnectionLease transport) {
        // The granted transport, the caller's result and the operation to run are handed on
        // together.
        owner.handler.post(new ActionTask(this, generation, result, transport, operation, 1));
    }
}
