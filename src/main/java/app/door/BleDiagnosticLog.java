/*
 * Keeps an in-memory BLE diagnostic trail and mirrors it to a log file. The trail has two parts: a
 * bounded deque of JSON event lines and a short process history. The synchronized log methods
 * format one JSON object and store it through appendEvent or the history deque. They then hand a
 * single flattened line to ioExecutor through enqueueWrite. flushToFile rewrites the whole file
 * from the in-memory copies through a temporary file. buildDiagnosticJson assembles a report from
 * the current state, trimming events to a character limit. The synchronized static methods share
 * the class monitor, which flushToFile also takes while copying the deques. Nothing is persisted
 * while logFile is null.
 */
package app.door;

import app.text.ErrorText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BleDiagnosticLog {
    /**
     * Caps the non-service events in eventLog; service events have their own cap of 200, so the
     * deque holds at most 456 entries.
     */
    private static final int EVENT_CAPACITY = 256;
    private static final int PROCESS_HISTORY_CAPACITY = 16;
    private static final int SERVICE_EVENT_CAPACITY = 200;
    /**
     * This limit counts characters summed over event strings, and it only bounds the events array
     * in buildDiagnosticJson; eventLog itself is not trimmed by it.
     */
    private static final int DIAGNOSTIC_CHAR_LIMIT = 160_000;
    public static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(
        new NamedThreadFactory(1)
    );
    /**
     * Both kinds of event sit here in arrival order. serviceEventCount tracks how many are
     * service-stage, so each kind's size can be derived without scanning.
     */
    public static final ArrayDeque<String> eventLog = new ArrayDeque<>(EVENT_CAPACITY + SERVICE_EVENT_CAPACITY);
    public static final ArrayDeque<String> processHistory = new ArrayDeque<>(PROCESS_HISTORY_CAPACITY);
    /**
     * While this is null, both enqueueWrite and flushToFile return without touching the disk.
     */
    public static File logFile;
    /**
     * Each queued line gets the next writeSequence. After a successful rewrite, flushToFile stores
     * the sequence it snapshotted into flushedSequence and resets pendingWrites to zero.
     */
    public static long writeSequence;
    public static long flushedSequence;
    public static int pendingWrites;
    public static int serviceEventCount;
    /**
     * Counts and timestamps the routine events that logOperationEvent drops instead of recording.
     */
    public static long routineSuppressed;
    public static String lastRoutineEventAt = "";

    public static void flushToFile() {
        ArrayList<String> lines = new ArrayList<>();
        File file;
        long sequence;
        // The deques and the sequence are copied under the class lock, so the slow file I/O below
        // runs without blocking the loggers.
        synchronized (BleDiagnosticLog.class) {
            file = logFile;
            if (file == null) {
                return;
            }
            // Process entries get the prefix "P " and events "E ", the same prefixes enqueueWrite
            // puts on its lines.
            for (String value : processHistory) {
                lines.add("P " + value);
            }
            for (String value : eventLog) {
                lines.add("E " + value);
            }

            sequence = writeSequence;
        }

        // Writing a sibling .tmp file and then renaming it means a failed write never leaves the
        // real log half-written.
        File temporary = new File(file.getPath() + ".tmp");
        try {
            File parent = file.getParentFile();
            // If the parent directory is missing and cannot be created, the flush gives up
            // silently.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return;
            }

            try (
                Writer writer = new OutputStreamWriter(
                    new FileOutputStream(temporary, false),
                    StandardCharsets.UTF_8
                )
            ) {
                for (String line : lines) {
                    // CR and LF become spaces so each entry stays on exactly one line of the file.
                    writer.write(line.replace('\n', ' ').replace('\r', ' '));
                    writer.write('\n');
                }
            }
            // When the rename fails, the temp file is removed and the sequence markers keep their
            // old values.
            if (!temporary.renameTo(file)) {
                temporary.delete();
                return;
            }
            flushedSequence = sequence;
            pendingWrites = 0;
        } catch (IOException | RuntimeException ignored) {
            temporary.delete();
        }
    }

    /**
     * Escapes backslashes, quotes and control characters; null gives an empty string.
     */
    public static String escapeJson(String value) {
        if (value == null) {
            return "";
        }
        String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"");
        for (char c = 0; c < 0x20; c++) {
            escaped = escaped.replace(String.valueOf(c), String.format("\\u%04x", (int) c));
        }
        return escaped;
    }

    /**
     * Writes the report as JSON text by hand. Stored process and event strings are inserted
     * verbatim, since they were escaped when logged. Holding the class lock keeps the deques and
     * counters consistent while they are read.
     */
    public synchronized static String buildDiagnosticJson() {
        // trimToLimit works on a copy, so trimming here never removes anything from eventLog.
        List<String> events = trimToLimit(new ArrayList<>(eventLog));
        StringBuilder output = new StringBuilder();
        output.append("{\n");
        output.append("  \"format\": \"REFU_APP_BLE_DIAGNOSTIC_V1\",\n");
        output.append("  \"schemaVersion\": 2,\n");
        output.append("  \"capturedAt\": \"").append(escapeJson(timestamp())).append("\",\n");
        output.append("  \"app\": {\n");
        output.append("    \"versionName\": \"").append(escapeJson("1.0.0")).append("\",\n");
        output.append("    \"versionCode\": ").append(419).append(",\n");
        output.append("    \"gitShortHash\": \"").append(escapeJson("30aa23962191-dirty")).append("\",\n");
        output.append("    \"protocolCapabilities\": \"").append(escapeJson("flutter_native_adapter")).append("\"\n");
        output.append("  },\n");
        output.append("  \"processHistory\": [");
        // History entries are joined with commas; an empty history yields [].
        StringBuilder history = new StringBuilder();
        for (String value : processHistory) {
            if (history.length() > 0) {
                history.append(',');
            }
            history.append(value);
        }
        output.append(history).append("],\n");
        output.append("  \"routineEventsSuppressed\": ").append(routineSuppressed).append(",\n");
        output.append("  \"lastRoutineEventAt\": \"").append(escapeJson(lastRoutineEventAt)).append("\",\n");
        // eventCount reports the trimmed list, which can be shorter than eventLog.
        output.append("  \"eventCount\": ").append(events.size()).append(",\n");
        output.append("  \"events\": [\n");
        // A comma follows every event except the last, keeping the array valid JSON.
        for (int i = 0; i < events.size(); i++) {
            output.append("    ").append(events.get(i));
            if (i + 1 < events.size()) {
                output.append(',');
            }
            output.append('\n');
        }
        output.append("  ]\n");
        output.append('}');
        return output.toString();
    }

    /**
     * Both shown callers hold the class lock when they call this. Service events are recognised by
     * the serialized stage field that logServiceEvent writes.
     */
    public static void appendEvent(String event) {
        boolean service = event.contains("\"stage\":\"service\"");
        // Takes the current count for the incoming event's kind. For example, with 300 events of
        // which 200 are service events, a non-service event sees 100 and a service event sees 200.
        int category = service ? serviceEventCount : eventLog.size() - serviceEventCount;
        int capacity = service ? SERVICE_EVENT_CAPACITY : EVENT_CAPACITY;
        // When that kind is full, the oldest entry of the same kind is evicted, so a burst of one
        // kind never pushes out the other. For example, the 201st service event removes only the
        // oldest service event.
        if (category >= capacity) {
            Iterator<String> iterator = eventLog.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().contains("\"stage\":\"service\"") == service) {
                    iterator.remove();
                    if (service) {
                        serviceEventCount--;
                    }
                    break;
                }
            }
        }
        // The event is added after any eviction, and only service events raise serviceEventCount,
        // matching the decrement above.
        eventLog.addLast(event);
        if (service) {
            serviceEventCount++;
        }
    }

    /**
     * Numbers the line and gives it to the single-thread ioExecutor, so file writes run off the
     * caller's thread in the order they were queued.
     */
    public static void enqueueWrite(String prefix, String event) {
        File file = logFile;
        if (file == null) {
            return;
        }
        // Pre-increment, so the first line written gets sequence 1.
        long sequence = ++writeSequence;
        String line = prefix + event.replace('\n', ' ').replace('\r', ' ');
        ioExecutor.execute(new SwitchTask(file, sequence, line, 2));
    }

    public synchronized static void logOperationEvent(
        String event,
        String stage,
        int expectedOperation,
        int actualOperation,
        int gattOperation,
        boolean linkAuthenticated,
        boolean signatureWriteStarted,
        int mtu,
        int rssi,
        int retry,
        String detail,
        BleConnectionState session
    ) {
        // Routine events are counted and timestamped but neither stored nor written, so they
        // cannot crowd the event deque. These are the counter reset, plus the three status-read
        // events when their detail starts with RECONCILE.
        if ("recovery_counters_reset".equals(event)
            || (("status_read_started".equals(event)
            || "status_read_watchdog_armed".equals(event)
            || "status_read_completed".equals(event)) && detail != null && detail.startsWith("RECONCILE"))) {
            routineSuppressed++;
            lastRoutineEventAt = timestamp();
            return;
        }
        StringBuilder output = new StringBuilder();
        // Numbers and booleans are appended bare, while free-text fields go through escapeJson.
        output
            .append("{\"at\":\"")
            .append(escapeJson(timestamp()))
            .append("\",\"event\":\"")
            .append(escapeJson(event))
            .append("\",\"stage\":\"")
            .append(escapeJson(stage))
            .append("\",\"expectedOperation\":")
            .append(expectedOperation)
            .append(",\"actualOperation\":")
            .append(actualOperation)
            .append(",\"gattOperation\":\"")
            .append(ErrorText.gattOperationName(gattOperation))
            .append("\",\"linkAuthenticated\":")
            .append(linkAuthenticated)
            .append(",\"signatureWriteStarted\":")
            .append(signatureWriteStarted)
            .append(",\"mtu\":")
            .append(mtu)
            .append(",\"rssi\":")
            .append(rssi)
            .append(",\"retry\":")
            .append(retry);
        // Session fields appear only when a session is given, and attemptId is skipped when it is
        // null or empty.
        if (session != null) {
            output
                .append(",\"sessionGeneration\":")
                .append(session.sessionGeneration)
                .append(",\"operationGeneration\":")
                .append(session.operationGeneration)
                .append(",\"operationContext\":")
                .append(session.operationContext)
                .append(",\"cycleId\":")
                .append(session.cycleId)
                .append(",\"operationStage\":\"")
                .append(ErrorText.stageName(session.operationStage))
                .append("\",\"anyFrameSubmitted\":")
                .append(session.anyFrameSubmitted)
                .append(",\"finalWriteAcknowledged\":")
                .append(session.finalWriteAcknowledged)
                .append(",\"terminalDelivered\":")
                .append(session.terminalDelivered);
            if (session.attemptId != null && !session.attemptId.isEmpty()) {
                output
                    .append(",\"attemptId\":\"")
                    .append(escapeJson(session.attemptId))
                    .append('"');
            }
        }
        // A null or empty detail is left out rather than written as an empty string.
        if (detail != null && !detail.isEmpty()) {
            output.append(",\"detail\":\"").append(escapeJson(detail)).append('"');
        }
        output.append('}');
        String value = output.toString();
        // The same text is kept in memory and queued for the file with the "E " prefix.
        appendEvent(value);
        enqueueWrite("E ", value);
    }

    public synchronized static void logProcessEvent(String text) {
        // Once 16 entries are held, the oldest is dropped, so the history always keeps the latest
        // 16.
        if (processHistory.size() == PROCESS_HISTORY_CAPACITY) {
            processHistory.removeFirst();
        }
        String value = "{\"at\":\"" + escapeJson(timestamp()) + "\",\"text\":\"" + escapeJson(text) + "\"}";
        processHistory.addLast(value);
        enqueueWrite("P ", value);
    }

    /**
     * The literal service stage written here is what appendEvent and trimToLimit test for. These
     * entries therefore count against the service cap and are the last to be trimmed.
     */
    public synchronized static void logServiceEvent(String event, String detail) {
        StringBuilder output = new StringBuilder();
        output
            .append("{\"at\":\"")
            .append(escapeJson(timestamp()))
            .append("\",\"event\":\"")
            .append(escapeJson(event))
            .append("\",\"stage\":\"service\"");
        if (detail != null && !detail.isEmpty()) {
            output.append(",\"detail\":\"").append(escapeJson(detail)).append('"');
        }
        output.append('}');
        String value = output.toString();
        appendEvent(value);
        enqueueWrite("E ", value);
    }

    public static String timestamp() {
        // Creates a new formatter on every call, because SimpleDateFormat instances are not
        // thread-safe. The result is local time with milliseconds and a numeric zone offset such
        // as +0100.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(new Date());
    }

    public static List<String> trimToLimit(ArrayList<String> events) {
        long size = 0;
        for (String event : events) {
            size += event.length();
        }
        // When the total fits, the same list is returned unchanged.
        if (size <= DIAGNOSTIC_CHAR_LIMIT) {
            return events;
        }

        // Drop the oldest non-service events first, then the oldest remaining ones,
        // until the total length fits the limit.
        ArrayList<String> retained = new ArrayList<>(events.size());
        for (String event : events) {
            // Once size has dropped to the limit, later non-service events are kept. Example with
            // a limit of 160000 and a total of 160500: the oldest non-service events of 300 and
            // 250 chars are both dropped (160200, then 159950), and the rest stay.
            if (size > DIAGNOSTIC_CHAR_LIMIT && !event.contains("\"stage\":\"service\"")) {
                size -= event.length();
            } else {
                retained.add(event);
            }
        }
        int start = 0;
        // This loop only has work if dropping every non-service event was not enough, and at that
        // point retained holds only service events.
        while (size > DIAGNOSTIC_CHAR_LIMIT && start < retained.size()) {
            size -= retained.get(start).length();
            start++;
        }
        // The sublist is copied, so the returned list does not share storage with retained.
        return new ArrayList<>(retained.subList(start, retained.size()));
    }
}
