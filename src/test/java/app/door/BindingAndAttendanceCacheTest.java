package app.door;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** refu.door/attendance-cache and refu.door/binding, kept for the active credential. */
@RunWith(RobolectricTestRunner.class)
public class BindingAndAttendanceCacheTest {
    static final byte[] PIN = DoorTestHost.unhex("2a04acad0e6eb7a5f0c1f45fbb5f0806e102be0ef31617453831971c3bde2038");

    /**
     * Promotes a credential carrying PIN as its certificate pin, and the binding test commits that
     * same pin.
     */
    static DoorTestHost startWithCredential() {
        DoorTestHost host = DoorTestHost.start();
        host.promoteCredential(CredentialsTest.DOOR, CredentialsTest.MEMBER, CredentialsTest.CREDENTIAL,
                CredentialsTest.PAIRING, "https://10.77.0.2", PIN);
        return host;
    }

    @Test
    public void attendanceCacheIsKeptForItsOwner() {
        DoorTestHost host = startWithCredential();
        // The cache owner is the door, member and credential ids in hex joined by colons; a cache
        // naming any other owner is neither read back nor written.
        String owner = DoorTestHost.hex(CredentialsTest.DOOR) + ":" + DoorTestHost.hex(CredentialsTest.MEMBER) + ":"
                + DoorTestHost.hex(CredentialsTest.CREDENTIAL);
        byte[] cache = ("{\"schemaVersion\":1,\"owner\":\"" + owner + "\",\"records\":[]}").getBytes(StandardCharsets.UTF_8);

        assertEquals("success", host.call("refu.door/attendance-cache", "write", cache).kind);
        assertArrayEquals(cache, (byte[]) host.call("refu.door/attendance-cache", "read",
                Collections.singletonMap("owner", owner)).value);
        // An altered owner string has to read as null, not as the stored cache.
        assertNull(host.call("refu.door/attendance-cache", "read",
                Collections.singletonMap("owner", owner.replace(":a0", ":b0"))).value);
        byte[] foreign = new String(cache, StandardCharsets.UTF_8).replace(":a0", ":b0").getBytes(StandardCharsets.UTF_8);
        assertEquals("ATTENDANCE_CACHE_UNAVAILABLE", host.call("refu.door/attendance-cache", "write", foreign).code);

        host.call("refu.door/attendance-cache", "clear", null);
        // After clear, a read with no owner returns null.
        assertNull(host.call("refu.door/attendance-cache", "read", null).value);
    }

    @Test
    public void bindingIsCommittedLoadedAndCleared() {
        DoorTestHost host = startWithCredential();
        Map<String, Object> binding = new HashMap<>();
        binding.put("version", 1);
        binding.put("baseUrl", "https://10.77.0.2");
        binding.put("generation", 1);
        binding.put("certificatePin", PIN);
        binding.put("doorUuid", CredentialsTest.DOOR);
        binding.put("memberId", CredentialsTest.MEMBER);
        binding.put("credentialId", CredentialsTest.CREDENTIAL);
        // expectedMissing makes the commit succeed only while no binding exists, which is why the
        // identical second commit is refused.
        binding.put("expectedMissing", true);

        assertEquals("success", host.call("refu.door/binding", "commitActiveBinding", binding).kind);
        Map<?, ?> loaded = (Map<?, ?>) host.call("refu.door/binding", "loadActiveBinding", null).value;
        assertEquals("valid", loaded.get("status"));
        assertEquals("https://10.77.0.2", loaded.get("baseUrl"));
        assertArrayEquals(PIN, (byte[]) loaded.get("certificatePin"));
        // "Only if missing" no longer holds once a binding is there.
        assertEquals("CONTROLLER_BINDING_SCOPE_CHANGED",
                host.call("refu.door/binding", "commitActiveBinding", binding).code);

        // Once cleared, loading reports the status missing rather than failing.
        host.call("refu.door/binding", "clearActiveBinding", null);
        assertEquals("missing", ((Map<?, ?>) host.call("refu.door/binding", "loadActiveBinding", null).value).get("status"));
    }
}
