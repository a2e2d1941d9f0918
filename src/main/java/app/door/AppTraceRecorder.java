/*
 * Keeps two bounded in-memory logs of app timing: runs, each holding timed stage entries from
 * native code or from Dart maps, and bluetooth traces, each holding wall-clock stamped stages.
 * startRun or reuseOrStartRun opens the single current run, addNativeEntry and addDartEntry append
 * to it, and finishRun freezes it and clears runTrace. startBluetoothTrace opens the current
 * bluetooth trace, and addStage appends to it. Every input is checked against fixed whitelists of
 * stage names, value keys and result codes, and numbers must be non-negative integers within set
 * limits. restore rebuilds saved runs or traces through the same checks, and addEntry is called
 * from the synchronized methods while they hold the recorder's lock.
 */
package app.door;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class AppTraceRecorder {
    /**
     * Stage names accepted by addEntry; an entry with any other stage is dropped without error.
     */
    public static final HashSet knownStages = toSet(
        "launch","foreground","first_frame","account_started","account_response","account_visible","name_visible","account_failed","account_cancelled","ble_visible","ble_not_requested","sample_partial","sample_preempted","sample_complete","background","scope_changed","ble_bootstrap","ble_registration_wait","ble_scan","ble_pending","ble_connect","ble_service","ble_characteristics","ble_notify","ble_challenge","ble_signed","ble_signature_ack","ble_cancelled","ble_ready","ble_failed","http_queued","http_admitted","http_dispatched","http_finished","cancel_hold","account_challenge","account_sign","account_authorize","account_profile"
    );
    /**
     * Stage names accepted by addStage and by restore for bluetooth traces; a new trace's first
     * stage is app_bluetooth or app_background.
     */
    public static final HashSet bluetoothStages = toSet(
        "app_bluetooth","app_background","app_foreground","scan_started","connect_pending","connected","signing","submitted","link_ready","operation_confirmed","operation_failed","link_failed","result_unknown","recovery_wait"
    );
    /**
     * Only these keys survive in an entry's values map, and each value must be a non-negative
     * integer no larger than the 86,400,000 cap also used for ms.
     */
    public static final HashSet valueKeys = toSet("queueMs","configurationMs","transportMs","connectMs","tlsMs","responseWaitMs","taskMs","reused","holdMs","operation","transactions","linked");
    /**
     * Accepted result codes; a missing or unlisted result is stored as "unknown".
     */
    public static final HashSet resultCodes = toSet("observed", "ok", "failed", "cancelled", "timeout", "unknown");
    /**
     * All bluetooth traces, oldest first, trimmed to the newest 32; restored traces are added here
     * too and count toward the same limit.
     */
    public final ArrayList bluetoothTraces = new ArrayList();
    /**
     * All runs, oldest first, trimmed to the newest 20; finished runs stay in the list frozen, and
     * restored runs count toward the limit, so restoring can push out older ones.
     */
    public final ArrayList runs = new ArrayList();
    public final ClockSource clock;
    public final WallClock wallClock;
    /**
     * The run that entries are appended to, or null when no run is open.
     */
    public LinkedHashMap runTrace;
    /**
     * The open bluetooth trace that addStage writes to, or null; startBluetoothTrace does nothing
     * while it is set.
     */
    public LinkedHashMap bluetoothTrace;
    /**
     * elapsedRealtime taken in startRun; addNativeEntry records times relative to it.
     */
    public long runStartMs;
    /**
     * False after startRun and true after reuseOrStartRun, so an open run can be adopted by
     * reuseOrStartRun at most once.
     */
    public boolean runReusable;

    public AppTraceRecorder(ClockSource elapsed, WallClock wallClock) {
        this.clock = elapsed;
        this.wallClock = wallClock;
    }

    /**
     * Keeps an entry only if its run id matches the open run, its ms is an integer from 0 to
     * 86,400,000 and its span an integer from 0 to Integer.MAX_VALUE. For example {run: currentId,
     * stage: "first_frame", ms: 420, span: 0, result: "done", values: {taskMs: 12, extra: 1}} is
     * stored with result "unknown" and values {taskMs: 12}.
     */
    public final synchronized void addDartEntry(Map data) {
        if (runTrace == null || !java.util.Objects.equals(data.get("run"), runTrace.get("id"))) return;
        Object ms = data.get("ms");
        Object span = data.get("span");
        if (!isInRange(ms, 86_400_000) || !isInRange(span, Integer.MAX_VALUE)) return;
        Object values = data.get("values");
        LinkedHashMap cleanValues = new LinkedHashMap();
        if (values instanceof Map) {
            for (Object entry : ((Map) values).entrySet()) {
                Object key = ((Map.Entry) entry).getKey();
                if (valueKeys.contains(key) && isInRange(((Map.Entry) entry).getValue(), 86_400_000)) {
                    cleanValues.put((String) key, ((Map.Entry) entry).getValue());
                }
            }
        }
        Object result = data.get("result");
        // The casts hold because isInRange has already required Number instances; the stage name
        // is checked in addEntry.
        addEntry(data.get("stage"), "dart", ((Number) ms).longValue(), ((Number) span).longValue(), result == null || !resultCodes.contains(result) ? "unknown" : result, cleanValues);
    }

    /**
     * Opens a new bluetooth trace unless one is already open; any source other than "bluetooth" is
     * recorded as "background".
     */
    public final synchronized void startBluetoothTrace(String source) {
        if (bluetoothTrace != null) return;
        bluetoothTrace = new LinkedHashMap();
        bluetoothTrace.put("startedAt", wallClock.getAsDouble());
        bluetoothTrace.put("source", "bluetooth".equals(source) ? "bluetooth" : "background");
        bluetoothTrace.put("frozen", Boolean.FALSE);
        bluetoothTrace.put("truncated", Boolean.FALSE);
        bluetoothTrace.put("stages", new ArrayList());
        bluetoothTraces.add(bluetoothTrace);
        // Only the most recent 32 bluetooth traces are kept.
        while (bluetoothTraces.size() > 32) bluetoothTraces.remove(0);
        // The opening stage passes generation 0, attempt 0 and operation 0, which all pass
        // addStage's checks, so a new trace starts with exactly one stage.
        addStage("bluetooth".equals(source) ? "app_bluetooth" : "app_background", 0, 0, 0);
    }

    /**
     * Freezes any open run, then opens a new one with a random UUID id and returns that id; an
     * unknown kind is recorded as "refresh".
     */
    public final synchronized String startRun(String kind) {
        if (runTrace != null) runTrace.put("frozen", Boolean.TRUE);
        runReusable = false;
        runTrace = new LinkedHashMap();
        String id = UUID.randomUUID().toString();
        runTrace.put("id", id);
        runTrace.put("kind", toSet("cold", "background_cold", "resume", "refresh").contains(kind) ? kind : "refresh");
        runTrace.put("frozen", Boolean.FALSE);
        runTrace.put("truncated", Boolean.FALSE);
        runTrace.put("entries", new ArrayList());
        runStartMs = SystemClock.elapsedRealtime();
        runs.add(runTrace);
        // Only the most recent 20 runs are kept.
        while (runs.size() > 20) runs.remove(0);
        return id;
    }

    /**
     * Returns the open run's id instead of starting one when that run has not been reused yet and
     * has the same kind, or when a cold request meets a background_cold run, which is then
     * relabelled cold. Example: startRun("background_cold") then reuseOrStartRun("cold") returns
     * the same id; a second reuseOrStartRun("cold") starts a new run because runReusable is now
     * true.
     */
    public final synchronized String reuseOrStartRun(String kind) {
        if (runTrace != null && !runReusable
            && (("cold".equals(kind) && "background_cold".equals(runTrace.get("kind")))
                || kind.equals(runTrace.get("kind")))) {
            runTrace.put("kind", kind);
            runReusable = true;
            return (String) runTrace.get("id");
        }
        String id = startRun(kind);
        // Marked reusable at once, so a run started here is never adopted by a later call.
        runReusable = true;
        return id;
    }

    /**
     * Ignores ids other than the open run's, so a late finish for an older run cannot close the
     * current one.
     */
    public final synchronized void finishRun(String runId) {
        if (runTrace == null || !Objects.equals(runId, runTrace.get("id"))) return;
        runTrace.put("frozen", Boolean.TRUE);
        runTrace = null;
    }

    /**
     * Records the stage at the time elapsed since startRun, with span 0, result observed and no
     * values; a time over the 86,400,000 cap is dropped by addEntry.
     */
    public final synchronized void addNativeEntry(String stage) {
        if (runTrace == null) return;
        addEntry(stage, "native", SystemClock.elapsedRealtime() - runStartMs, 0, "observed", java.util.Collections.emptyMap());
    }

    /**
     * Shared by the native, Dart and restore paths, each of which holds the lock and has an open
     * runTrace when calling; unknown stages and ms outside 0 to 86,400,000 are dropped, while span
     * and values are stored as given.
     */
    public final void addEntry(Object stage, String clockName, long ms, long span, Object resultCode, Map values) {
        if (stage == null || !knownStages.contains(stage) || ms < 0 || ms > 86_400_000) return;
        LinkedHashMap entry = new LinkedHashMap();
        entry.put("stage", stage);
        entry.put("clock", clockName);
        entry.put("ms", ms);
        entry.put("span", span);
        entry.put("result", resultCode);
        entry.put("values", values);
        appendCapped(runTrace, "entries", entry);
    }

    /**
     * Appends a wall-clock stamped stage to the open trace; generation and attempt are stored only
     * within 0 to 0xffffffff and operation only when it is 0, 1 or 3, so out-of-range values are
     * left out of the entry rather than rejecting it.
     */
    public final synchronized void addStage(String stage, long generation, long attempt, int operation) {
        if (bluetoothTrace == null || !bluetoothStages.contains(stage)) return;
        LinkedHashMap entry = new LinkedHashMap();
        entry.put("stage", stage);
        entry.put("at", wallClock.getAsDouble());
        if (generation >= 0 && generation <= 0xffff_ffffL) entry.put("connectionGeneration", generation);
        if (attempt >= 0 && attempt <= 0xffff_ffffL) entry.put("attempt", attempt);
        if (operation == 0 || operation == 1 || operation == 3) entry.put("operation", operation);
        appendCapped(bluetoothTrace, "stages", entry);
    }

    // Rebuilds saved traces: version 1 holds native runs, version 2 holds bluetooth traces.
    public final synchronized void restore(Object raw, boolean nativeTrace) {
        // Objects.equals against an Integer means the version must be stored as an Integer 1 or 2;
        // a Long 1 does not match.
        if (!(raw instanceof Map) || !Objects.equals(((Map) raw).get("version"), nativeTrace ? 1 : 2) || !(((Map) raw).get("runs") instanceof List)) return;
        for (Object item : (List) ((Map) raw).get("runs")) {
            if (!(item instanceof Map)) continue;
            Object entries = ((Map) item).get(nativeTrace ? "entries" : "stages");
            if (!(entries instanceof List)) continue;
            if (nativeTrace) {
                Object id = ((Map) item).get("id");
                Object kind = ((Map) item).get("kind");
                // Saved ids must be 36 characters of hex digits and dashes, and kinds must be one
                // of the four known kinds; items failing either are skipped.
                if (!(id instanceof String) || !((String) id).matches("[0-9a-fA-F-]{36}") || !(kind instanceof String) || !toSet("cold", "background_cold", "resume", "refresh").contains(kind)) continue;
                // startRun freezes any live run and appends a new one, so restoring native runs
                // ends the current run and, after finishRun below, leaves runTrace null; the saved
                // id then replaces the random one.
                startRun((String) kind);
                runTrace.put("id", id);
                for (Object value : (List) entries) {
                    if (!(value instanceof Map)) continue;
                    Object ms = ((Map) value).get("ms");
                    Object span = ((Map) value).get("span");
                    Object stage = ((Map) value).get("stage");
                    Object clockName = ((Map) value).get("clock");
                    // Each saved entry goes through the same checks as a live one, and addEntry
                    // then checks its stage and ms again.
                    if (!(clockName instanceof String) || !toSet("native", "dart").contains(clockName) || !isInRange(ms, 86_400_000) || !isInRange(span, Integer.MAX_VALUE)) continue;
                    LinkedHashMap values = new LinkedHashMap();
                    if (((Map) value).get("values") instanceof Map) {
                        for (Object entry : ((Map) ((Map) value).get("values")).entrySet()) {
                            if (!(((Map.Entry) entry).getKey() instanceof String) || !valueKeys.contains(((Map.Entry) entry).getKey()) || !isInRange(((Map.Entry) entry).getValue(), 86_400_000)) continue;
                            values.put((String) ((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
                        }
                    }
                    Object result = ((Map) value).get("result");
                    addEntry(stage, (String) clockName, ((Number) ms).longValue(), ((Number) span).longValue(), result == null || !resultCodes.contains(result) ? "unknown" : result, values);
                }
                // Marked truncated if it was truncated when saved or held more than 64 entries,
                // since appendCapped keeps at most 64.
                runTrace.put("truncated", Boolean.TRUE.equals(((Map) item).get("truncated")) || ((List) entries).size() > 64);
                finishRun((String) id);
                continue;
            }
            Object source = ((Map) item).get("source");
            Object startedAt = ((Map) item).get("startedAt");
            if (!(source instanceof String) || !toSet("bluetooth", "background").contains(source) || !isTimestamp(startedAt)) continue;
            // A live trace is set aside while the saved one is rebuilt, so the start is not ignored.
            LinkedHashMap live = bluetoothTrace;
            bluetoothTrace = null;
            startBluetoothTrace((String) source);
            // The saved start time and stages replace the ones startBluetoothTrace just created,
            // including its opening app_ stage.
            bluetoothTrace.put("startedAt", startedAt);
            ((List) bluetoothTrace.get("stages")).clear();
            for (Object value : (List) entries) {
                if (!(value instanceof Map)) continue;
                Object stage = ((Map) value).get("stage");
                Object at = ((Map) value).get("at");
                if (!(stage instanceof String) || !bluetoothStages.contains(stage) || !isTimestamp(at)) continue;
                LinkedHashMap entry = new LinkedHashMap();
                entry.put("stage", stage);
                entry.put("at", at);
                for (String key : java.util.Arrays.asList("connectionGeneration", "attempt")) {
                    if (isInRange(((Map) value).get(key), 0xffff_ffffL)) entry.put(key, ((Map) value).get(key));
                }
                Object operation = ((Map) value).get("operation");
                // Accepts an integer from 0 to 3 other than 2, the same operation values addStage
                // records.
                if (isInRange(operation, 3L)
                    && ((Number) operation).intValue() != 2) entry.put("operation", operation);
                appendCapped(bluetoothTrace, "stages", entry);
            }
            bluetoothTrace.put("truncated", Boolean.TRUE.equals(((Map) item).get("truncated")) || ((List) entries).size() > 64);
            bluetoothTrace.put("frozen", Boolean.TRUE);
            // Closing the trace lets the next saved item open a new one; a live trace stays open.
            bluetoothTrace = live;
        }
    }

    // Adds the entry unless the list already holds 64; then the container is marked truncated.
    public static void appendCapped(LinkedHashMap container, String name, LinkedHashMap entry) {
        List entries = (List) container.get(name);
        // Once full, later entries are dropped rather than replacing older ones, unlike runs and
        // bluetoothTraces, which drop their oldest element.
        if (entries.size() >= 64) container.put("truncated", Boolean.TRUE);
        else entries.add(entry);
    }

    /**
     * Accepts any finite Number, floating-point ones included, from 0 up to the fixed bound
     * 253,402,300,799.
     */
    public static boolean isTimestamp(Object value) {
        return value instanceof Number && Double.isFinite(((Number) value).doubleValue())
            && ((Number) value).doubleValue() >= 0 && ((Number) value).doubleValue() <= 253_402_300_799D;
    }

    /**
     * Accepts integral Number types only: Double and Float fail whatever their value, so 5.0 fails
     * while Integer 5 passes, and negatives such as Long -1 fail.
     */
    public static boolean isInRange(Object value, long maximum) {
        return value instanceof Number && !(value instanceof Double) && !(value instanceof Float)
            && ((Number) value).longValue() >= 0 && ((Number) value).longValue() <= maximum;
    }

    /**
     * Builds the raw HashSet used for the whitelists and the kind checks.
     */
    public static HashSet toSet(String... values) {
        return new HashSet(java.util.Arrays.asList(values));
    }

    /**
     * Copies maps into new LinkedHashMaps by handing each entry to a MapCollector over the new
     * map, copies lists item by item through deepCopy into new ArrayLists, and returns every other
     * value itself.
     */
    public static Object deepCopy(Object value) {
        if (value instanceof Map) {
            LinkedHashMap result = new LinkedHashMap();
            ((Map) value).forEach(new MapCollector(result));
            return result;
        }
        if (value instanceof List) {
            ArrayList result = new ArrayList();
            for (Object item : (List) value) result.add(deepCopy(item));
            return result;
        }
        return value;
    }
}
