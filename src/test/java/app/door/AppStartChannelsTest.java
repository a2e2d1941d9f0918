package app.door;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The started activity serves every channel; destroying it unregisters them. */
@RunWith(RobolectricTestRunner.class)
public class AppStartChannelsTest {
    /** Channel, a harmless method its handler tests for, arguments. */
    private static final Object[][] PROBES = {
        {"refu.door/ble", "getStatus", null},
        {"refu.door/softap", "getHandoffStatus", null},
        {"refu.door/https", "cancel", Collections.singletonMap("operationId", "none")},
        {"refu.door/pairing-https", "cancel", Collections.singletonMap("operationId", "none")},
        {"refu.door/recovery-https", "cancel", Collections.singletonMap("operationId", "none")},
        {"refu.door/maintenance-https", "cancel", Collections.singletonMap("operationId", "none")},
        {"refu.door/https-progress", "listen", null},
        {"refu.door/pairing-https-progress", "listen", null},
        {"refu.door/recovery-https-progress", "listen", null},
        {"refu.door/maintenance-https-progress", "listen", null},
        {"refu.door/bonjour", "statusFields", null},
        {"refu.door/lan-pake", "cancel", null},
        {"refu.door/credentials", "hasActiveCredential", null},
        {"refu.door/attendance-cache", "read", null},
        {"refu.door/binding", "loadActiveBinding", null},
        {"refu.door/pairing-info", "cancelPairingInfoDiscovery", null},
        {"refu.door/settings", "openSettings", null},
        {"refu.door/flags", "getFlag", "onboarding_seen"},
        {"refu.door/biometric", "authenticate", ""},
        {"refu.door/qr", "renderPairingQr", Collections.singletonMap("invitation", "not-an-invitation")},
        {"refu.door/export", "discard", Collections.singletonMap("token", "none")},
        {"refu.door/association", "isAssociated", null},
    };

    @Test
    public void everyChannelAnswersUntilTheActivityIsDestroyed() {
        DoorTestHost host = DoorTestHost.start();
        // Each probe must reach a registered handler and get some reply other than notImplemented;
        // an error reply still passes, so the arguments only need to be shaped well enough for the
        // handler to recognise the method.
        for (Object[] probe : PROBES) {
            String channel = (String) probe[0];
            assertTrue(channel, host.messenger.hasHandler(channel));
            DoorTestHost.Reply reply = host.call(channel, (String) probe[1], probe[2]);
            assertNotNull(channel + " gave no answer", reply);
            assertNotEquals(channel + " " + reply, "notImplemented", reply.kind);
        }
        // The firmware picker answers only once the document picker returns (HostFunctionsTest).
        assertTrue(host.messenger.hasHandler("refu.door/firmware"));

        // The lifecycle is driven through pause and stop before destroy, and settle then runs
        // queued main-looper work before any handler is checked.
        host.controller.pause().stop().destroy();
        host.settle();
        for (Object[] probe : PROBES) {
            assertFalse((String) probe[0], host.messenger.hasHandler((String) probe[0]));
        }
        assertFalse(host.messenger.hasHandler("refu.door/firmware"));
        // Beyond the probed channels, no platform handler at all may remain, so any channel
        // registered at start but left registered after destroy fails here.
        assertTrue(host.messenger.platformHandlers.toString(), host.messenger.platformHandlers.isEmpty());
    }
}
