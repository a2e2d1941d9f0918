/*
 * Runs one Bluetooth LE exchange that reads a factory-reset status from a door. When the challenge
 * characteristic answers in state 6, handleResponse builds a proof from the stored keys, writes it
 * to the write characteristic and moves to state 7. A notify answer in state 8 is parsed and
 * handed to the listener on the main looper. Every callback carries the epoch it was started
 * under, and isActive / isCurrentGatt drop callbacks from an older epoch, another GATT, an idle
 * session or an expired deadline lease. Failures go through failSession, and release / invalidate
 * tear down the scan, the GATT, the lease, the keys and the listener.
 */
package app.door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class FactoryResetStatusSession {
    /**
     * Shared across instances, so each session gets its own statusTag suffix; the first session
     * built in a process gets "_1".
     */
    public static final AtomicLong sessionCounter = new AtomicLong(1);

    public static final UUID serviceUuid =
            UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    public static final UUID challengeUuid =
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    public static final UUID writeUuid =
            UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    public static final UUID notifyUuid =
            UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");

    public final Context context;
    /**
     * Bound to the main looper, so the posted result and failure callbacks always run on the main
     * thread, whatever thread delivered the GATT callback.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final String statusTag =
            "factory_reset_status_" + sessionCounter.getAndIncrement();

    /**
     * While true, failSession and isActive ignore everything; release and invalidate set it back
     * to true.
     */
    public boolean idle = true;

    public int state = 1;

    /**
     * Only invalidate increments this, so any callback still carrying the old value fails isActive
     * and is ignored by failSession.
     */
    public long epoch;

    public RadioLease deadline;

    public PendingCallback listener;

    /**
     * Both key arrays are zero-filled and nulled by release and invalidate; handleResponse treats
     * a null key as an invalid challenge.
     */
    public byte[] challengeKey;
    public byte[] sessionKey;

    public BleScanCallback scanCallback;
    public BluetoothLeScanner scanner;

    /**
     * stopScan only calls the scanner when this is true and a callback is still held.
     */
    public boolean scanning;

    public BluetoothGatt gatt;

    public TimeoutRunnable scanTimeoutTask;

    public TimeoutRunnable connectTimeoutTask;

    public FactoryResetStatusSession(Context context) {
        // Keeps the application context rather than the one passed in, so the session does not
        // hold on to a shorter-lived context.
        this.context = context.getApplicationContext();
    }

    public static BluetoothGattCharacteristic findCharacteristic(
            BluetoothGatt gatt,
            UUID uuid
    ) {
        // Returns null when gatt is null, when the service is not discovered on it, or when the
        // service lacks the requested characteristic; callers must check the result.
        BluetoothGattService service = gatt == null ? null : gatt.getService(serviceUuid);

        return service == null
                ? null
                : service.getCharacteristic(uuid);
    }

    public static void handleResponse(
            FactoryResetStatusSession session,
            BluetoothGatt gatt,
            UUID uuid,
            byte[] value,
            int status,
            long callbackEpoch
    ) {
        try {
            // A callback from a stale GATT or epoch is dropped silently; a current one with no
            // UUID or a non-success status fails the session with code 5.
            if (!session.isCurrentGatt(gatt, callbackEpoch)
                    || uuid == null
                    || status != BluetoothGatt.GATT_SUCCESS
            ) {
                if (session.isCurrentGatt(gatt, callbackEpoch)) {
                    session.failSession(
                            callbackEpoch,
                            5
                    );
                }

                return;
            }

            // Only a challenge read while in state 6 is turned into a proof; the same UUID in any
            // other state falls through both branches and is ignored.
            if (session.state == 6
                    && challengeUuid.equals(uuid)
            ) {
                TimedPayload payload = ChallengeParser.parseTimedPayload(value);

                byte[] localChallenge = session.challengeKey;
                byte[] localSession = session.sessionKey;

                // This exception, like one from the parser, is caught below and fails the session
                // with code 9.
                if (payload.flags != 0x0D
                        || localChallenge == null
                        || localSession == null
                ) {
                    throw new IllegalArgumentException(
                            "FACTORY_RESET_STATUS_CHALLENGE_INVALID"
                    );
                }

                byte[] proof = FactoryResetProofs.computeStatusProof(
                        payload.time,
                        localChallenge,
                        localSession,
                        payload.bytes
                );

                try {
                    BluetoothGattCharacteristic proofCharacteristic =
                            findCharacteristic(gatt, writeUuid);

                    // Checked again because building the proof takes time; if the session ended or
                    // the write characteristic is missing, it fails with code 9.
                    if (!session.isCurrentGatt(gatt, callbackEpoch)
                            || proofCharacteristic == null
                    ) {
                        session.failSession(
                                callbackEpoch,
                                9
                        );

                        return;
                    }

                    // Moving to state 7 before the write means a repeated challenge notification
                    // no longer matches the state-6 branch and cannot trigger a second proof.
                    session.state = 7;

                    // From API 33 the write takes the value directly and returns a status code;
                    // older releases need the value set on the characteristic and return only a
                    // boolean. A rejected write on either path fails with code 5.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        int result = BluetoothCompat.writeCharacteristic(
                                gatt,
                                proofCharacteristic,
                                proof
                        );

                        if (result != BluetoothStatusCodes.SUCCESS) {
                            session.failSession(
                                    callbackEpoch,
                                    5
                            );
                        }
                    } else {
                        proofCharacteristic.setWriteType(
                                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        );

                        proofCharacteristic.setValue(proof);

                        if (!gatt.writeCharacteristic(proofCharacteristic)) {
                            session.failSession(
                                    callbackEpoch,
                                    5
                            );
                        }
                    }
                } finally {
                    // The proof is wiped after the write call returns or fails, and also on the
                    // early return above.
                    Arrays.fill(proof, (byte) 0);
                }

                return;
            }

            // The final status arrives as a notification while in state 8.
            if (session.state == 8
                    && notifyUuid.equals(uuid)
            ) {
                FactoryResetStatus result =
                        FactoryResetProofs.parseStatusResponse(value);

                // Checks again that the deadline lease has not expired while parsing; an expired
                // session delivers nothing here.
                if (session.isActive(callbackEpoch)) {
                    // The listener is read before release, which nulls it.
                    PendingCallback callback = session.listener;

                    session.release();

                    if (callback != null) {
                        session.handler.post(
                                new KindedTask(
                                        0,
                                        callback,
                                        result
                                )
                        );
                    }
                }
            }
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            // Parse or validation failures from any branch end the session with code 9, provided
            // it is still current.
            session.failSession(
                    callbackEpoch,
                    9
            );
        } finally {
            // The caller's buffer is always zero-filled on return, so it must not be read after
            // this call.
            if (value != null) {
                Arrays.fill(value, (byte) 0);
            }
        }
    }

    public static boolean postToMain(
            FactoryResetStatusSession session,
            Runnable runnable
    ) {
        // Returns false without posting when already on the main looper, leaving the caller to run
        // the work inline; otherwise posts and returns true.
        if (Looper.myLooper() == session.handler.getLooper()) {
            return false;
        }

        session.handler.post(runnable);

        return true;
    }

    public final void invalidate() {
        // Unlike release, this bumps the epoch, so callbacks queued before the reset can no longer
        // pass isActive or failSession.
        epoch++;
        idle = true;

        if (connectTimeoutTask != null) {
            handler.removeCallbacks(connectTimeoutTask);
        }

        if (scanTimeoutTask != null) {
            handler.removeCallbacks(scanTimeoutTask);
        }

        connectTimeoutTask = null;
        scanTimeoutTask = null;

        stopScan();

        BluetoothGatt currentGatt = gatt;
        // The field is cleared before disconnect so that callbacks fired during teardown no longer
        // match isCurrentGatt.
        gatt = null;

        if (currentGatt != null) {
            try {
                currentGatt.disconnect();
            } catch (RuntimeException ignored) {
            }

            try {
                currentGatt.close();
            } catch (RuntimeException ignored) {
            }
        }

        // Closing the lease also makes isActive false, since it needs a non-null deadline.
        if (deadline != null) {
            deadline.close();
            deadline = null;
        }

        if (challengeKey != null) {
            Arrays.fill(challengeKey, (byte) 0);
        }

        if (sessionKey != null) {
            Arrays.fill(sessionKey, (byte) 0);
        }

        challengeKey = null;
        sessionKey = null;
        listener = null;
        state = 1;
    }

    public final void failSession(long callbackEpoch, int code) {
        // Once release has run the session is idle, so further failure reports for the same epoch
        // return here and the listener is told only once.
        if (idle || epoch != callbackEpoch) {
            return;
        }

        // Captured before release clears it; the failure is posted to the main looper with the
        // given code.
        PendingCallback callback = listener;

        release();

        if (callback != null) {
            handler.post(
                    new FailureDispatch(
                            callback,
                            code,
                            2
                    )
            );
        }
    }

    /**
     * Same teardown as invalidate but keeps the epoch, so callbacks from this epoch are stopped
     * only by the idle flag and the cleared lease.
     */
    public final void release() {
        idle = true;

        if (connectTimeoutTask != null) {
            handler.removeCallbacks(connectTimeoutTask);
        }

        if (scanTimeoutTask != null) {
            handler.removeCallbacks(scanTimeoutTask);
        }

        connectTimeoutTask = null;
        scanTimeoutTask = null;

        stopScan();

        BluetoothGatt currentGatt = gatt;
        gatt = null;

        if (currentGatt != null) {
            try {
                currentGatt.disconnect();
            } catch (RuntimeException ignored) {
            }

            try {
                currentGatt.close();
            } catch (RuntimeException ignored) {
            }
        }

        if (deadline != null) {
            deadline.close();
            deadline = null;
        }

        if (challengeKey != null) {
            Arrays.fill(challengeKey, (byte) 0);
        }

        if (sessionKey != null) {
            Arrays.fill(sessionKey, (byte) 0);
        }

        challengeKey = null;
        sessionKey = null;
        listener = null;
        state = 1;
    }

    public final boolean isActive(long callbackEpoch) {
        // Active means not idle, same epoch, and a lease whose deadline has not passed on the
        // elapsed-realtime clock used for it.
        return !idle
                && epoch == callbackEpoch
                && deadline != null
                && deadline.isActive(SystemClock.elapsedRealtime());
    }

    public final boolean isCurrentGatt(BluetoothGatt callbackGatt, long callbackEpoch) {
        // Compares by reference, so a callback from an earlier GATT object is rejected even while
        // the session is active.
        return isActive(callbackEpoch)
                && callbackGatt != null
                && callbackGatt == gatt;
    }

    public final void stopScan() {
        // Fields are read and cleared first, so a second call finds scanning false and does
        // nothing; stopScan errors are swallowed.
        BleScanCallback callback = scanCallback;
        boolean shouldStop = scanning;

        scanning = false;
        scanCallback = null;

        if (!shouldStop || scanner == null || callback == null) {
            return;
        }

        try {
            scanner.stopScan(callback);
        } catch (RuntimeException ignored) {
        }
    }
}
