package app.door;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example run: starts the app as Android does, then plays the Dart UI from a file of JSON
 * lines. Run: mvn -q test -Dtest=DoorAppExample -Dcalls=examples/status.jsonl
 * The normal test run leaves it out (pom.xml); without -Dcalls it does nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorAppExample {
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        // Without -Dcalls the test passes without doing anything.
        if (calls == null || calls.isEmpty()) {
            return;
        }
        List<String> lines = Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8);
        DoorTestHost host = DoorTestHost.start();
        // The listener may run on other threads, so the set is concurrent.
        Set<String> eventChannels = ConcurrentHashMap.newKeySet();
        host.messenger.setListener((channel, message) -> {
            String text;
            try {
                // Messages on channels opened with "listen" are described as events; a null
                // message is passed through as null.
                text = DoorTestHost.describe(message == null ? null : message.duplicate(),
                        eventChannels.contains(channel));
            } catch (RuntimeException e) {
                // A message that cannot be described is printed as raw hex.
                text = "<" + DoorTestHost.hex(bytes(message)) + ">";
            }
            System.out.println("<= " + channel + " " + text);
        });
        // Calls sent but not yet answered; the reply callback decrements it.
        AtomicInteger unanswered = new AtomicInteger();
        SystemEvents android = new SystemEvents(host);
        for (String raw : lines) {
            String line = raw.trim();
            // Blank lines and lines starting with "#" are skipped.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            JSONObject json = new JSONObject(line);
            if (json.has("channel")) {
                send(host, json.getString("channel"), json.getString("method"), toJava(json.opt("args")), unanswered);
            } else if (json.has("listen")) {
                eventChannels.add(json.getString("listen"));
                // Registered before the listen call, so the first events are already described as
                // events.
                send(host, json.getString("listen"), "listen", null, unanswered);
            } else if (json.has("idle")) {
                System.out.println(".. idle " + json.getLong("idle") + " ms");
                // Advances looper time only; no real time passes for background work.
                host.advance(json.getLong("idle"));
            } else if (json.has("wait")) {
                long ms = json.getLong("wait");
                if (unanswered.get() > 0) {
                    // Real time for background work (HTTPS, LAN-PAKE): until every call is answered.
                    System.out.println(".. wait for answers, at most " + ms + " ms");
                    host.await(() -> unanswered.get() == 0, ms);
                } else {
                    // Nothing waits: the full time passes in real time, and the main looper catches up.
                    System.out.println(".. wait " + ms + " ms");
                    host.await(() -> false, ms);
                    host.advance(ms);
                }
            } else if (json.has("activityResult")) {
                // The count before the result, so the wait ends on an answer that the result
                // produced.
                int waiting = unanswered.get();
                if (!AndroidPart.activityResult(host.activity, json.getJSONObject("activityResult"))) {
                    System.out.println(".. no request waits for a result");
                }
                // A result may be answered from background work (a picked file is read off the main thread).
                host.await(() -> unanswered.get() < waiting, 2_000);
            } else if (json.has("biometric")) {
                System.out.println(".. prompt " + json.getString("biometric") + ": "
                        + AndroidPart.answerPrompt(json.getString("biometric")));
            } else if (json.has("writeFile")) {
                String path = (String) toJava(json.get("writeFile"));
                Object data = toJava(json.opt("bytes"));
                // "bytes" given as {"$bytes": hex} is written as is; otherwise "text" is written
                // as UTF-8.
                Files.write(Paths.get(path), data instanceof byte[] ? (byte[]) data
                        : json.getString("text").getBytes(StandardCharsets.UTF_8));
                System.out.println(".. wrote " + Files.size(Paths.get(path)) + " bytes to " + path);
            } else if (json.has("door")) {
                Map<String, Object> spec = (Map<String, Object>) toJava(json.get("door"));
                // A "lan" key starts a LAN door; "root": true uses RootDoorSetup; anything else is
                // a BLE door.
                if (spec.containsKey("lan")) {
                    System.out.println(".. door " + json.get("door"));
                    LanDoor.start(json.getJSONObject("door"));
                } else if (Boolean.TRUE.equals(spec.get("root"))) RootDoorSetup.door(host, spec);
                else BleDoorSetup.door(host, spec);
            } else if (json.has("permissions")) {
                String answer = json.getString("permissions");
                System.out.println(".. user answers the permission prompt: " + answer);
                if (!BleDoorSetup.answerPermissions(host, "grant".equals(answer))) System.out.println(".. no prompt open");
            } else if (SystemEvents.handles(json)) {
                android.run(json);
            } else {
                System.out.println(".. unknown line: " + line);
            }
            // After every line the looper settles, then screens and system state are printed.
            host.settle();
            AndroidPart.printScreens();
            android.report();
        }
        // Answers from background work may still be on their way.
        host.await(() -> unanswered.get() == 0, 5_000);
        if (unanswered.get() > 0) {
            System.out.println(".. " + unanswered.get() + " call(s) still unanswered");
        }
        // The activity goes through pause, stop and destroy in that order before the LAN door
        // stops.
        host.controller.pause().stop().destroy();
        LanDoor.stop();
    }

    private static void send(DoorTestHost host, String channel, String method, Object arguments,
                             AtomicInteger unanswered) {
        System.out.println("-> " + channel + " " + method + " " + DoorTestHost.format(arguments));
        // Raised before invoke, since the reply can arrive before invoke returns.
        unanswered.incrementAndGet();
        host.invoke(channel, method, arguments, reply -> {
            unanswered.decrementAndGet();
            AndroidPart.remember(reply.value);
            System.out.println("<- " + reply);
        });
    }

    /** JSON to the values Dart sends: maps, lists, numbers, strings; {"$bytes": hex} to byte[]. */
    static Object toJava(Object json) throws Exception {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        // "$reply": the latest answer with a value; "$reply.<field>": a field of a map answer (e.g. a token).
        if (json instanceof String && (json.equals("$reply") || ((String) json).startsWith("$reply."))) {
            return AndroidPart.replied((String) json);
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            // Only a one-key object becomes bytes; {"$bytes": ..., "x": 1} stays a map.
            if (object.length() == 1 && object.has("$bytes")) {
                return DoorTestHost.unhex(object.getString("$bytes"));
            }
            if (object.length() == 1 && object.has("$doorPin")) {
                return LanDoor.door.certificatePin; // made at run time: SHA-256 of the door's certificate
            }
            Map<String, Object> map = new LinkedHashMap<>();
            // LinkedHashMap keeps the keys in the order the JSONObject yields them.
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        // Strings, numbers and booleans as the JSON parser gave them.
        return json;
    }

    private static byte[] bytes(java.nio.ByteBuffer buffer) {
        byte[] out = new byte[buffer.remaining()];
        // duplicate() so the caller's buffer position is unchanged.
        buffer.duplicate().get(out);
        return out;
    }
}
