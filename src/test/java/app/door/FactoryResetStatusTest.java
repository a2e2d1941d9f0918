package app.door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The flag combinations a factory-reset status answer may carry, per state. */
public class FactoryResetStatusTest {

    private static void rejected(String state, boolean terminal, boolean waiting, boolean erase,
                                 boolean repair, boolean strict) {
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> new FactoryResetStatus(state, terminal, waiting, erase, repair, strict));
        assertEquals("FACTORY_RESET_STATUS_RESPONSE_INVALID", error.getMessage());
    }

    @Test
    public void acceptsFlagsThatFitTheState() {
        new FactoryResetStatus("IDLE", false, false, false, false, false);
        new FactoryResetStatus("TERMINAL_WIPE_DISPATCHED", true, true, false, false, true);
        new FactoryResetStatus("CONTROLLER_ERASING", true, false, true, false, true);
        new FactoryResetStatus("CONTROLLER_ERASED_RESTARTING", true, false, false, true, true);
        new FactoryResetStatus("CONTROLLER_ERASED_RESTARTING", false, false, false, false, true);
    }

    @Test
    public void rejectsFlagsThatContradictTheState() {
        rejected("IDLE", false, true, false, false, false);
        rejected("TERMINAL_CLEANUP_PENDING", false, true, false, false, false);
        rejected("CONTROLLER_ERASE_RETRYING", true, false, false, false, false);
        rejected("CONTROLLER_ERASED_RESTARTING", true, false, false, false, false);
        rejected("SOMETHING_ELSE", true, true, true, true, false);
    }

    @Test
    public void strictValidationRejectsRestingStates() {
        rejected("IDLE", false, false, false, false, true);
        rejected("TERMINAL_WIPE_FAILED", true, false, false, false, true);
        rejected("FACTORY_RESET_REPAIR_REQUIRED", true, false, false, false, true);
    }
}
