package app.door;

import java.util.function.BooleanSupplier;

/**
 * Reports whether the operation id captured at construction is still the session's current
 * operation.
 */
public final class OperationCheck implements BooleanSupplier {

    public final long operationId;
    public final DoorOtaSession session;

    public OperationCheck(DoorOtaSession session, long operationId) {
        this.session = session;
        this.operationId = operationId;
    }

    @Override
    public final boolean getAsBoolean() {
        return session.isCurrent(operationId);
    }

}
