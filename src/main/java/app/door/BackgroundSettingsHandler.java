package app.door;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.example.myapplication.FlutterBackgroundInitializer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.channels.MethodResult;
import app.door.transaction.KeyConfig;
import app.messaging.CommandHandler;

/**
 * Companion-device registration of the saved door (channel refu.door/association), and the
 * diagnostic calls of refu.door/ble. One registration runs at a time: associateDevice takes a
 * maintenance lease (DoorBindCallback), asks the system to associate the door
 * (CompanionAssociationCallback), and the activity result is routed back through requestCode.
 */
public final class BackgroundSettingsHandler implements CommandHandler, AutoCloseable {
    // Association request codes stay below 16384 (CompanionAssociationCallback checks the limit),
    // above the Bluetooth permission codes.
    public static final AtomicInteger nextRequestCode = new AtomicInteger(0x3000);

    public final Activity activity;
    public final DoorChannelHandler connector;
    public MethodResult pendingResult;
    public int requestCode = -1;
    public long sessionId;
    public boolean busy;
    public boolean awaitingResult;
    public boolean scanStarted;
    public boolean cancelled;
    public ConnectionLease lease;

    public BackgroundSettingsHandler(Activity activity, DoorChannelHandler connector) {
        this.activity = activity;
        this.connector = connector;
    }

    @Override
    public void onMethodCall(KeyConfig call, MethodResult result) {
        switch ((String) call.state) {
            case "isAssociated":
                result.success(CompanionDevices.isAssociated(activity));
                return;
            case "associateDevice": {
                // After close(), every new registration is refused.
                if (cancelled) {
                    result.error("CANCELLED", "绑定已变化", null);
                    return;
                }
                if (busy) {
                    result.error("WIRELESS_OPERATION_BUSY", "正在执行或确认门禁操作，请稍后重试", null);
                    return;
                }
                // Companion registration exists from Android 12 (API 31) on.
                if (!LanPairingHelper.isAndroid12OrLater(Build.VERSION.SDK_INT)) {
                    result.error("PLATFORM_CAPABILITY_UNAVAILABLE", "此测试版尚未接通该系统能力", null);
                    return;
                }
                // The state is reset for the new run. lease stays null until one is granted;
                // finishPending closes whatever lease is held.
                busy = true;
                awaitingResult = false;
                scanStarted = false;
                lease = null;
                pendingResult = result;
                DoorBindCallback bind = new DoorBindCallback();
                // Each run gets a new bindId, so callbacks from an earlier run carry an older id.
                bind.bindId = ++sessionId;
                bind.session = this;
                // The credential generation at the start of this run goes with the callback.
                bind.generation = CredentialStore.validCount.get();
                // Registration needs no existing link, so it takes the lease under the same rule
                // as pairing discovery; the lease keeps other door traffic off the radio meanwhile.
                connector.beginMaintenance("pairing_discovery", bind);
                return;
            }
            case "cancelAssociation":
                // This replies success even when no registration was pending.
                finishPending("CANCELLED", "绑定已变化");
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }

    /**
     * Answers the pending registration (code null = success) once, and releases its lease.
     */
    public void finishPending(String code, String message) {
        // Only the first call answers. Later calls, and calls with nothing pending, do nothing.
        if (!busy) {
            return;
        }
        busy = false;
        awaitingResult = false;
        scanStarted = false;
        MethodResult result = pendingResult;
        pendingResult = null;
        ConnectionLease lease = this.lease;
        this.lease = null;
        // The lease is closed before the result is answered.
        if (lease != null) {
            lease.close();
        }
        if (result == null) {
            return;
        }
        if (code == null) {
            result.success(null);
        } else {
            result.error(code, message, null);
        }
    }

    @Override
    public void close() {
        // close() runs once. Afterwards associateDevice is refused with CANCELLED.
        if (cancelled) return;
        cancelled = true;
        finishPending("CANCELLED", "绑定已变化");
    }

    /**
     * The diagnostic methods of refu.door/ble: the service diagnostic log, the background
     * Bluetooth history and the identity timing runs the Dart side records.
     */
    public static void handleDiagnosticCall(Context context, KeyConfig call, MethodResult result) {
        try {
            AppTraceRecorder tracker = FlutterBackgroundInitializer.getTracker(context);
            Object arguments = call.owner;
            switch ((String) call.state) {
                case "getServiceDiagnosticLog":
                    result.success(BleDiagnosticLog.buildDiagnosticJson());
                    return;
                case "getBackgroundHistory":
                    // The copy is taken under the tracker's lock, so the reply does not see a list
                    // that changes while it is built.
                    synchronized (tracker) {
                        result.success(AppTraceRecorder.deepCopy(tracker.bluetoothTraces));
                    }
                    return;
                case "getIdentityTimings":
                    synchronized (tracker) {
                        result.success(AppTraceRecorder.deepCopy(tracker.runs));
                    }
                    return;
                case "beginIdentityTimings": {
                    // The argument may be a map holding "kind" or a bare value. Anything that is
                    // not a string starts a "refresh" run.
                    Object kind = arguments instanceof Map ? call.argument("kind") : arguments;
                    result.success(tracker.reuseOrStartRun(kind instanceof String ? (String) kind : "refresh"));
                    FlutterBackgroundInitializer.scheduleFlush();
                    return;
                }
                case "recordIdentityTiming":
                    if (!(arguments instanceof Map)) {
                        // Caught below and answered as DIAGNOSTICS_UNAVAILABLE.
                        throw new IllegalArgumentException();
                    }
                    tracker.addDartEntry((Map) arguments);
                    FlutterBackgroundInitializer.scheduleFlush();
                    result.success(null);
                    return;
                // Every method not listed above lands here, so no diagnostic call ever gets
                // notImplemented.
                default: {
                    // freezeIdentityTimings
                    Object run = arguments instanceof Map ? call.argument("run") : arguments;
                    // A run that is not a string is passed as null.
                    tracker.finishRun(run instanceof String ? (String) run : null);
                    FlutterBackgroundInitializer.scheduleFlush();
                    result.success(null);
                }
            }
        } catch (RuntimeException error) {
            // Any runtime failure gets the same error, and its detail is not passed on.
            result.error("DIAGNOSTICS_UNAVAILABLE", "诊断信息暂时无法读取", null);
        }
    }
}
