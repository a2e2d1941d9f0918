package app.door;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import com.example.myapplication.AutoDoorCompanionService;
import com.example.myapplication.AutoDoorUnlockService;

import door.BleDoor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The example run's lines that play Android's part for the background jobs: service starts with
 * an action and extras, system and app broadcasts, the app leaving or regaining the foreground,
 * the delivery of a registered PendingIntent scan, a companion device appearing. It also prints
 * what the app hands to Android: the broadcasts it sends and the notifications it posts.
 */
public final class SystemEvents {
    /**
     * Prefix for short service names. Short actions get "action." appended after it.
     */
    static final String PACKAGE = "com.example.myapplication.";
    private final DoorTestHost host;
    /**
     * Positions in the shadow's broadcast list and in host.startedServices. report prints only the
     * entries past them.
     */
    private int broadcastsSeen;
    private int startsSeen;
    /**
     * The last scan list printed. It is printed again only when it changes.
     */
    private List<String> systemScans = new ArrayList<>();
    /**
     * Starts this class made itself, in order, so report can leave them out and print only the
     * app's own starts.
     */
    private final List<Intent> ownStarts = new ArrayList<>();
    /**
     * The last text printed for each notification id, so only changes and removals are printed.
     */
    private final Map<Integer, String> notificationsSeen = new HashMap<>();

    public SystemEvents(DoorTestHost host) {
        this.host = host;
        // Broadcasts sent before this object existed are never reported.
        broadcastsSeen = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
    }

    public static boolean handles(JSONObject line) {
        return line.has("start") || line.has("broadcast") || line.has("activity")
                || line.has("systemScan") || line.has("companion") || line.has("doorStatus");
    }

    /**
     * Branches are tested in the same order as in handles, so a line with several keys takes the
     * first. The final branch assumes "companion"; a line that handles rejects throws
     * JSONException there.
     */
    public void run(JSONObject line) throws Exception {
        Map<String, Object> extras = extras(line.optJSONObject("extras"));
        if (line.has("start")) {
            System.out.println("=> start " + line.getString("start") + " " + line.optString("action", "")
                    + " " + DoorTestHost.format(extras));
            ownStarts.add(startService(line.getString("start"), line.optString("action", null), extras));
        } else if (line.has("broadcast")) {
            System.out.println("=> broadcast " + line.getString("broadcast") + " " + DoorTestHost.format(extras));
            broadcast(line.getString("broadcast"), extras);
            skipOwnBroadcasts();
        } else if (line.has("activity")) {
            System.out.println("=> activity " + line.getString("activity"));
            if ("background".equals(line.getString("activity"))) {
                // "background" pauses and stops the activity. Any other value restarts and resumes
                // it, which assumes it was stopped.
                host.controller.pause().stop();
            } else {
                host.controller.restart().resume();
            }
        } else if (line.has("systemScan")) {
            String action = line.getString("systemScan");
            System.out.println("=> systemScan " + action + (line.has("error") ? " error " + line.getInt("error") : ""));
            int delivered = deliverSystemScan(action, line.optInt("error", 0));
            skipOwnBroadcasts();
            // -1 means no PendingIntent scan with that action was registered.
            System.out.println(".. " + (delivered < 0 ? "no registered " + action + " scan"
                    : line.has("error") ? "error delivered" : delivered + " scan result(s) delivered"));
        } else if (line.has("doorStatus")) {
            String status = line.getString("doorStatus");
            System.out.println("=> doorStatus " + status + " to " + doorStatus(status) + " link(s)");
        } else {
            String address = line.getString("companion");
            System.out.println("=> companion appeared " + address);
            companionAppeared(address);
        }
        // Lets work posted by the event run before the next line is read.
        host.settle();
    }

    /** Android's own broadcasts (sent by the lines above) are not the app's: they are not printed. */
    private void skipOwnBroadcasts() {
        broadcastsSeen = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
    }

    /** Prints the broadcasts sent and the notifications posted or changed since the last call. */
    public void report() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (; broadcastsSeen < sent.size(); broadcastsSeen++) {
            Intent intent = sent.get(broadcastsSeen);
            System.out.println("<~ broadcast " + shortAction(intent.getAction()) + " "
                    + DoorTestHost.format(bundle(intent.getExtras())));
        }
        for (; startsSeen < host.startedServices.size(); startsSeen++) {
            Intent intent = host.startedServices.get(startsSeen);
            // Only the head of ownStarts is compared, with filterEquals (which ignores extras).
            // Own starts must therefore appear in the started list in the order they were made.
            if (!ownStarts.isEmpty() && ownStarts.get(0).filterEquals(intent)) {
                ownStarts.remove(0);
                continue;
            }
            String name = intent.getComponent().getClassName();
            System.out.println("<~ start " + name.substring(name.lastIndexOf('.') + 1) + " "
                    + shortAction(intent.getAction()) + " " + DoorTestHost.format(bundle(intent.getExtras())));
        }
        List<String> scans = new ArrayList<>();
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(leScanner()).getActiveScans()) {
            // A callback scan shows its callback's class name. A PendingIntent scan shows its
            // short action, plus its generation when positive.
            if (scan.scanCallback() != null) {
                scans.add(scan.scanCallback().getClass().getSimpleName());
            } else if (scan.pendingIntent() != null) {
                Intent registered = shadowOf(scan.pendingIntent()).getSavedIntent();
                long generation = registered.getLongExtra(PACKAGE + "extra.AUTO_DOOR_SCAN_GENERATION", 0L);
                scans.add(shortAction(registered.getAction()) + (generation > 0 ? " generation " + generation : ""));
            }
        }
        // The list comparison is order-sensitive, so a reordering alone prints again.
        if (!scans.equals(systemScans)) {
            systemScans = scans;
            System.out.println("<~ BLE scans " + scans);
        }
        List<Integer> shown = new ArrayList<>();
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            Notification notification = posted.getNotification();
            CharSequence body = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            String text = DoorTestHost.format(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    + (body == null ? "" : " " + DoorTestHost.format(body.toString()));
            // put returns the previous text. A new id (null) or a changed text is printed; an
            // unchanged notification is not.
            if (!text.equals(notificationsSeen.put(posted.getId(), text))) {
                System.out.println("<~ notification " + posted.getId() + " " + text);
            }
            shown.add(posted.getId());
        }
        // The Iterator allows removal while the keys are walked. A notification gone from the
        // active list is printed once as removed.
        for (Iterator<Integer> ids = notificationsSeen.keySet().iterator(); ids.hasNext(); ) {
            int id = ids.next();
            if (!shown.contains(id)) {
                ids.remove();
                System.out.println("<~ notification " + id + " removed");
            }
        }
    }

    /** Android starting a service: a short class name is in com.example.myapplication, a short action too. */
    public static Intent startService(String service, String action, Map<String, Object> extras) {
        Application application = RuntimeEnvironment.getApplication();
        // A name containing a dot is taken as a full class name.
        Intent intent = new Intent().setClassName(application, service.contains(".") ? service : PACKAGE + service);
        if (action != null) {
            intent.setAction(action.contains(".") ? action : PACKAGE + "action." + action);
        }
        putExtras(intent, extras);
        application.startService(intent);
        return intent;
    }

    /** A broadcast as Android sends it; screen off and on also change the screen's interactive state first. */
    public static void broadcast(String action, Map<String, Object> extras) {
        Application application = RuntimeEnvironment.getApplication();
        // Interactive state is set before sending, so receivers that query PowerManager see the
        // new screen state.
        if (Intent.ACTION_SCREEN_OFF.equals(action) || Intent.ACTION_SCREEN_ON.equals(action)) {
            shadowOf(application.getSystemService(PowerManager.class))
                    .setIsInteractive(Intent.ACTION_SCREEN_ON.equals(action));
        }
        Intent intent = new Intent(action.contains(".") ? action : PACKAGE + "action." + action);
        putExtras(intent, extras);
        application.sendBroadcast(intent);
    }

    /**
     * Android delivering a registered PendingIntent scan (action AUTO_DOOR_SCAN or AUTO_DOOR_WAKE):
     * the advertisements in range that pass the scan's filters, or the error code when not 0.
     * Returns the results delivered, or -1 when no such scan is registered.
     */
    public static int deliverSystemScan(String action, int errorCode) throws PendingIntent.CanceledException {
        Application application = RuntimeEnvironment.getApplication();
        ShadowBluetoothLeScanner scanner = shadowOf(leScanner());
        // A copy, because sending the PendingIntent can register or drop scans and change the
        // active list.
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            PendingIntent pending = scan.pendingIntent();
            if (pending == null || !(PACKAGE + "action." + action).equals(shadowOf(pending).getSavedIntent().getAction())) {
                continue;
            }
            Intent fillIn = new Intent();
            ArrayList<ScanResult> matches = new ArrayList<>();
            if (errorCode != 0) {
                fillIn.putExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, errorCode);
            } else {
                // The advertisements in range are read through reflection from the shadow's
                // scanResults field.
                Collection<ScanResult> inRange = ReflectionHelpers.getField(scanner, "scanResults");
                for (ScanResult result : inRange) {
                    // A result passes if any filter matches, and break adds it only once. A scan
                    // with no filters receives nothing.
                    for (ScanFilter filter : scan.scanFilters()) {
                        if (filter.matches(result)) {
                            matches.add(result);
                            break;
                        }
                    }
                }
                // When nothing matches, nothing is sent and 0 is returned, unlike the -1 for no
                // registered scan.
                if (matches.isEmpty()) {
                    return 0;
                }
                // 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
                fillIn.putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, 1)
                        .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, matches);
            }
            // The fill-in intent's extras are added to the registered intent. Only the first scan
            // with the action is served, and an error delivery returns 0.
            pending.send(application, 0, fillIn);
            return matches.size();
        }
        return -1;
    }

    /**
     * The door stand-in notifies its status characteristic on every open link: INTENT when the
     * user asks to enter, DEPARTED once the user went through. Returns the links told.
     */
    public static int doorStatus(String status) {
        int told = 0;
        // A copy, because notifying can change the link list.
        for (BleDoor.Link link : new ArrayList<>(BleDoor.current.links)) {
            BluetoothGattService service = link.gatt.getService(BleConnection.serviceUuid);
            // Open links only: the app may have closed its BluetoothGatt without a disconnect.
            if (link.connected && !link.shadow.isClosed() && service != null) {
                link.notify(service.getCharacteristic(BleConnection.statusCharacteristicUuid),
                        status.getBytes(StandardCharsets.UTF_8));
                told++;
            }
        }
        return told;
    }

    /** The companion device manager reporting a device in range to the app's companion service. */
    public static void companionAppeared(String address) {
        ServiceController<AutoDoorCompanionService> service =
                Robolectric.buildService(AutoDoorCompanionService.class).create();
        service.get().onDeviceAppeared(address);
        service.destroy();
    }

    /**
     * What the background tests start from: Bluetooth on and its permissions granted, and, when
     * stored is true, a complete credential record (the Keystore key itself is not made here).
     */
    public static void bluetoothReady(boolean stored) {
        Application application = RuntimeEnvironment.getApplication();
        BleDoorSetup.grantBluetooth();
        shadowOf(application.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        if (stored) {
            String id = "00112233445566778899aabbccddeeff";
            AutoDoorUnlockSettings.storeLocalCredentials(application, id, "0011223344556677", id, id, null, null);
        }
    }

    /** Static state that a new process would not have, left by a test's service, scans and leases. */
    public static void resetBackgroundState() {
        AutoDoorUnlockService.instance = null;
        AutoDoorUnlockService.tokenRegistry.entries.clear();
        AutoDoorUnlockService.backgroundTagRegistry.entries.clear();
        AutoDoorUnlockService.networkPauseGate.session = null;
        AutoDoorUnlockService.scanRateLimiter.starts.clear();
        // Reset under the same locks the code takes, so no running thread sees a half-reset state.
        synchronized (DoorScanCoordinator.lock) {
            DoorScanCoordinator.stateLoaded = false;
            DoorScanCoordinator.scanState = 1;
            DoorScanCoordinator.scanGeneration = 0L;
            DoorScanCoordinator.systemRegistered = false;
            DoorScanCoordinator.scanActive = false;
            DoorScanCoordinator.handoffGeneration = 0L;
            DoorScanCoordinator.scanIntent = null;
            DoorScanCoordinator.wakeScanRegistered = false;
        }
        synchronized (RadioLeaseManager.INSTANCE) {
            RadioLeaseManager.INSTANCE.leasesById.clear();
            RadioLeaseManager.INSTANCE.waitingLeases.clear();
            RadioLeaseManager.INSTANCE.activeLease = null;
        }
        FeatureFlags.visibleActivities = 0;
        FeatureFlags.doorChannelHandler = null;
        BleConnection.instance = null;
        ManualDoorController.instance = null;
        WakeScanScheduler.reset();
        // The class monitor, as serviceEvents also uses.
        synchronized (BleDiagnosticLog.class) {
            BleDiagnosticLog.eventLog.clear();
            BleDiagnosticLog.serviceEventCount = 0;
        }
    }

    /** The service events logged so far, one text each. */
    public static String serviceEvents() {
        synchronized (BleDiagnosticLog.class) {
            return BleDiagnosticLog.eventLog.toString();
        }
    }

    public static BluetoothLeScanner leScanner() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication()
                .getSystemService(BluetoothManager.class).getAdapter();
        return adapter.getBluetoothLeScanner();
    }

    public static NotificationManager notificationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** JSON extras: numbers are ints, {"$long": n} a long, {"$bytes": hex} a byte array. */
    static Map<String, Object> extras(JSONObject json) throws Exception {
        Map<String, Object> extras = new LinkedHashMap<>();
        if (json == null) {
            return extras;
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject wrapped = json.optJSONObject(key);
            // A "$long" wrapper stays a Long so putExtras writes a long extra. Every other value
            // goes through toJava.
            extras.put(key, wrapped != null && wrapped.has("$long") ? (Object) wrapped.getLong("$long")
                    : DoorAppExample.toJava(json.get(key)));
        }
        return extras;
    }

    static void putExtras(Intent intent, Map<String, Object> extras) {
        if (extras == null) {
            return;
        }
        for (Map.Entry<String, Object> extra : extras.entrySet()) {
            Object value = extra.getValue();
            // Typed puts let getLongExtra, getIntExtra and getBooleanExtra find their values.
            // Anything else is stored as its String.valueOf text, so null becomes "null".
            if (value instanceof Long) {
                intent.putExtra(extra.getKey(), (long) (Long) value);
            } else if (value instanceof Integer) {
                intent.putExtra(extra.getKey(), (int) (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(extra.getKey(), (boolean) (Boolean) value);
            } else if (value instanceof byte[]) {
                intent.putExtra(extra.getKey(), (byte[]) value);
            } else {
                intent.putExtra(extra.getKey(), String.valueOf(value));
            }
        }
    }

    static String shortAction(String action) {
        // Strips only the app's action prefix. Other actions and null pass through unchanged.
        return action != null && action.startsWith(PACKAGE + "action.")
                ? action.substring((PACKAGE + "action.").length()) : action;
    }

    static Map<String, Object> bundle(Bundle extras) {
        // A TreeMap prints extras in key order, so the output does not depend on the Bundle's
        // order.
        Map<String, Object> values = new TreeMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Scan results show as the advertiser's address and signal strength.
                if (value instanceof ScanResult) {
                    value = "ScanResult " + ((ScanResult) value).getDevice().getAddress() + " rssi " + ((ScanResult) value).getRssi();
                }
                values.put(key, value);
            }
        }
        return values;
    }
}
