package app.door;

import android.net.nsd.NsdManager;

import app.door.standin.DoorHttpsStandIn;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * The door's LAN side for the example run and the tests: starts the HTTPS stand-in
 * (stubs/app/door/standin/DoorHttpsStandIn), points refu.door.lanTarget at it, and plays
 * Android's DNS-SD for it: a discovery of "_refu-door._tcp." finds the door, a resolve answers
 * its advertised address, port 443 and TXT records (Robolectric's NsdManager only keeps the
 * listeners). DoorTestHost.settle() calls answerDiscovery().
 */
public final class LanDoor {
    public static DoorHttpsStandIn door;
    /**
     * Compared by identity, so each DNS-SD listener is answered at most once however often settle
     * runs. Cleared by stop.
     */
    private static final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());

    private LanDoor() {
    }

    /**
     * Sets up the door from a {"door": {...}} line: name, address (advertised private address),
     * doorUuid (32 hex), lanPake (TXT lanPakeVersion 2 and capability lan-pake), pairingCode,
     * memberCredentials (credential ids, hex, that reconcile reports active); "present": false
     * takes the door away.
     */
    public static DoorHttpsStandIn start(JSONObject config) throws Exception {
        // Any earlier door is stopped first. With present false no door is made, the target stays
        // NO_DOOR and null is returned.
        stop();
        if (!config.optBoolean("present", true)) {
            return null;
        }
        Set<String> credentials = new HashSet<>();
        JSONArray known = config.optJSONArray("memberCredentials");
        for (int i = 0; known != null && i < known.length(); i++) {
            // Credential ids are lowercased so a hex id matches whatever case the config used.
            credentials.add(known.getString(i).toLowerCase());
        }
        door = new DoorHttpsStandIn(config.optString("name", "Front door"), config.optString("address", "10.77.0.2"),
                DoorTestHost.unhex(config.optString("doorUuid", "00112233445566778899aabbccddeeff")),
                config.optBoolean("lanPake", true), config.optString("pairingCode", "123456"), credentials);
        // Points the client at this door; stop sets NO_DOOR again.
        System.setProperty(LocalHttpsClient.LAN_TARGET_PROPERTY, door.target());
        return door;
    }

    public static void stop() {
        if (door != null) {
            door.stop();
            door = null;
        }
        answered.clear();
        System.setProperty(LocalHttpsClient.LAN_TARGET_PROPERTY, DoorTestHost.NO_DOOR);
    }

    /** Calls as Dart does and waits (real time, at most 15 s) for the answer of background work. */
    public static DoorTestHost.Reply answer(DoorTestHost host, String channel, String method, Object arguments) {
        DoorTestHost.Reply[] answer = new DoorTestHost.Reply[1];
        host.invoke(channel, method, arguments, reply -> answer[0] = reply);
        // Waits in real time because the answer comes from background threads.
        host.await(() -> answer[0] != null, 15_000);
        return answer[0];
    }

    /** Answers pending DNS-SD discoveries and resolves for the door; true when it answered any. */
    public static boolean answerDiscovery() {
        if (door == null) {
            return false;
        }
        // Robolectric's shadow only records the listeners, so the callbacks are made from here.
        ShadowNsdManager nsd = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
        boolean progressed = false;
        try {
            List<NsdManager.DiscoveryListener> discoveries = nsd.getDiscoveryListeners(DoorHttpsStandIn.SERVICE_TYPE);
            // A null listener list counts as empty.
            for (NsdManager.DiscoveryListener listener : discoveries == null ? List.<NsdManager.DiscoveryListener>of() : discoveries) {
                // add is false for a listener that was already answered, so only new discoveries
                // get onServiceFound.
                if (answered.add(listener)) {
                    listener.onServiceFound(door.found());
                    progressed = true;
                }
            }
            // Resolves are looked up by the same service info that was handed to the discoveries.
            List<NsdManager.ResolveListener> resolves = nsd.getResolveListeners(door.found());
            for (NsdManager.ResolveListener listener : resolves == null ? List.<NsdManager.ResolveListener>of() : resolves) {
                if (answered.add(listener)) {
                    listener.onServiceResolved(door.resolved());
                    progressed = true;
                }
            }
        } catch (Exception e) {
            // Wrapped unchecked because answerDiscovery declares no exceptions.
            throw new IllegalStateException(e);
        }
        return progressed;
    }
}
