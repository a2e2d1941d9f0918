package app.door;

import java.util.function.BooleanSupplier;

public final class StoreCheck implements BooleanSupplier {

    public final long timestamp;
    public final DoorOtaSession store;

    public StoreCheck(DoorOtaSession store, long timestamp) {
        this.store = store;
        this.timestamp = timestamp;
    }

    @Override
    public final boolean getAsBoolean() {
        return store.isCurrent(timestamp);
    }

}
