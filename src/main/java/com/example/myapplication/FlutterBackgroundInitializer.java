/*
 * Runs as a ContentProvider so its onCreate executes at process start, ahead of
 * Application.onCreate. It creates a process-wide AppTraceRecorder and restores its history and
 * timings from private preferences. It then begins a background trace run and attaches observers
 * for unlock status broadcasts and activity lifecycle. The recorder, the preferences and the flush
 * flag are static and shared with scheduleFlush, which queues a BackgroundJobRunnable 250 ms later
 * on a single-thread scheduler. Until getTracker has set both fields, scheduleFlush does nothing.
 */
package com.example.myapplication;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import app.door.AppTraceRecorder;
import app.door.BackgroundJobRunnable;
import app.door.ClockSource;
import app.door.ForegroundTracker;
import app.door.NamedThreadFactory;
import app.door.AutoUnlockStatusReceiver;
import app.door.WallClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Restores the saved trace history at process start and installs the trace observers. */
public final class FlutterBackgroundInitializer extends ContentProvider {
    /**
     * One named worker thread runs every delayed flush.
     */
    public static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(
                    new NamedThreadFactory(3));
    /**
     * compareAndSet in scheduleFlush lets only one caller schedule until the flag is cleared
     * again; a rejected schedule clears it at once.
     */
    public static final AtomicBoolean flushScheduled = new AtomicBoolean();
    public static AppTraceRecorder tracker;
    public static SharedPreferences historyPrefs;
    public static long lastTracedRevision = -1L;

    /** Creates the shared trace recorder and its history preferences on first use. */
    public static synchronized AppTraceRecorder getTracker(Context context) {
        if (tracker == null) {
            tracker = new AppTraceRecorder(
                    new ClockSource(), new WallClock());
            // A failure opening the preferences is swallowed and leaves historyPrefs null. The
            // recorder is still kept, so later calls never retry, and scheduleFlush stays inert.
            try {
                historyPrefs = context.getApplicationContext().getSharedPreferences(
                        "flutter_background_history_v1",
                        Context.MODE_PRIVATE);
            } catch (RuntimeException ignored) {
            }
        }
        return tracker;
    }

    public static void scheduleFlush() {
        if (historyPrefs == null || tracker == null
                || !flushScheduled.compareAndSet(false, true)) return;
        try {
            scheduler.schedule(new BackgroundJobRunnable(3), 250L, TimeUnit.MILLISECONDS);
        } catch (RuntimeException ignored) {
            flushScheduled.set(false);
        }
    }

    /**
     * Converts parsed org.json values recursively: objects become insertion-ordered
     * LinkedHashMaps, arrays become ArrayLists, JSONObject.NULL becomes null, and other values
     * pass through. Example: {"a":[1,null]} becomes a map from a to the list [1, null].
     */
    public static Object jsonToJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            Map<String, Object> values = new LinkedHashMap<>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> names = object.keys(); names.hasNext(); ) {
                String name = names.next();
                values.put(name, jsonToJava(object.get(name)));
            }
            return values;
        }
        if (value instanceof JSONArray) {
            ArrayList<Object> values = new ArrayList<>();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) values.add(jsonToJava(array.get(i)));
            return values;
        }
        return value == JSONObject.NULL ? null : value;
    }

    @Override
    public final boolean onCreate() {
        Context context = getContext();
        if (context == null) return false;
        AppTraceRecorder trace;
        try {
            trace = getTracker(context);
        } catch (RuntimeException ignored) {
            return true;
        }
        try {
            // Each stored string is restored only when present and shorter than 1048576 characters
            // (1 MiB). The boolean marks timings rather than history. Any parse or restore
            // failure, or null preferences, silently skips the rest of the restore.
            String history = historyPrefs.getString("history", null);
            String timings = historyPrefs.getString("timings", null);
            if (history != null && history.length() < 1048576) {
                trace.restore(jsonToJava(new JSONObject(history)), false);
            }
            if (timings != null && timings.length() < 1048576) {
                trace.restore(jsonToJava(new JSONObject(timings)), true);
            }
        } catch (Exception ignored) {}
        try {
            // Starts the background run with a launch entry and queues a flush to persist it. It
            // then registers a non-exported status receiver and an activity-lifecycle tracker,
            // both writing into the same recorder.
            trace.startBluetoothTrace("background");
            trace.startRun("background_cold");
            trace.addNativeEntry("launch");
            scheduleFlush();
            ContextCompat.registerReceiver(
                    context,
                    new AutoUnlockStatusReceiver(context, trace),
                    new IntentFilter("com.example.myapplication.action.AUTO_UNLOCK_STATUS"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            ((Application) context.getApplicationContext())
                    .registerActivityLifecycleCallbacks(new ForegroundTracker(trace));
        } catch (RuntimeException ignored) {
            // Failures while setting up the trace observers are ignored.
        }
        return true;
    }

    /**
     * The provider exposes no data: query and getType return null, insert returns null, and delete
     * and update report 0 rows.
     */
    @Override public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }
    @Override public final String getType(Uri uri) { return null; }
    @Override public final Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public final int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
