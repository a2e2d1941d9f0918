/*
 * Runs local-network service discovery over Wi-Fi for two method channels and reports each
 * discovery's outcome at most once to its caller. startDiscovery binds the current Wi-Fi network
 * and starts either LAN pairing discovery or endpoint discovery with a DiscoveryRequest tagged by
 * a new request id. finishDiscovery delivers a result only while that id is still current and
 * stops any listener still registered. onNetworkChanged, also run once from the constructor,
 * tracks the Wi-Fi network with a generation counter and ends an in-flight discovery whose bound
 * network is gone. Status fields record the last request's terminal code and duration, and close
 * cancels everything and detaches the channels and the network callback.
 */
package app.door;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.nsd.NsdManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import app.channels.MethodResult;
import app.door.embedding.FlutterBinaryMessenger;
import app.door.transaction.KeyConfig;
import app.messaging.MessageChannel;
import com.example.myapplication.FlutterDoorActivity;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LanDiscoveryController implements AutoCloseable {
    public final Context context;
    public final ConnectivityManager connectivityManager;
    public final NetworkStateCallback networkCallback;
    public final MessageChannel bonjourChannel;
    public final MessageChannel lanPakeChannel;
    public final Handler handler = new Handler(Looper.getMainLooper());
    // Process-wide, because lease generations per name must keep rising across controllers.
    public static final AtomicLong sequence = new AtomicLong(1);
    /**
     * Single worker thread with a queue of two: one running task plus two queued, so a fourth
     * submission is rejected with RejectedExecutionException by AbortPolicy.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2), new NamedThreadFactory(4), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Holds terminal and durationMs of the latest request; startDiscovery clears it, so a
     * BONJOUR_UNAVAILABLE left by failed callback registration lasts only until the first request.
     */
    public final HashMap statusFields = new HashMap();

    /**
     * Incremented whenever the observed Wi-Fi network changes, including changes to or from no
     * network.
     */
    public long generation = 1;
    public Network wifiNetwork;
    /**
     * Cancelled by close if set.
     */
    public PairingAttempt activeCall;
    public PairingNetwork bonjourDiscovery;
    public PairingNetwork lanDiscovery;
    public MethodResult resultCallback;
    /**
     * Network the current discovery was started on; set after a successful bind and cleared when
     * the request finishes.
     */
    public Network boundNetwork;
    /**
     * Each startDiscovery increments it, and finishDiscovery ignores results tagged with any other
     * id.
     */
    public long requestId;
    public long startedAt;
    public volatile boolean closed;

    public LanDiscoveryController(FlutterBinaryMessenger messenger, FlutterDoorActivity activity) {
        context = activity.getApplicationContext();
        connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        bonjourChannel = new MessageChannel(messenger, "refu.door/bonjour");
        lanPakeChannel = new MessageChannel(messenger, "refu.door/lan-pake");
        bonjourChannel.setMethodCallHandler(new ChannelHandler(this, 0));
        lanPakeChannel.setMethodCallHandler(new ChannelHandler(this, 1));
        networkCallback = new NetworkStateCallback(this);
        // Runs before the callback is registered so that wifiNetwork holds the starting network;
        // with Wi-Fi present, null differs from the network, and generation steps from 1 to 2
        // here.
        onNetworkChanged();
        BleDiagnosticLog.logServiceEvent("wifi_network_at_start", wifiNetwork == null ? "absent" : "present");
        if (connectivityManager != null) {
            try {
                // If registration fails the failure is recorded but construction still completes.
                connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), networkCallback);
            } catch (RuntimeException error) {
                statusFields.put("terminal", "BONJOUR_UNAVAILABLE");
            }
        }
    }

    public final void startDiscovery(KeyConfig call, MethodResult result) {
        // Ends any earlier request as CANCELLED before its id is superseded; when no result is
        // pending, finishDiscovery returns without doing anything.
        finishDiscovery(requestId, null, "CANCELLED");
        // Pre-increment: moving from 4 to 5, for example, makes any later callback still tagged 4
        // a no-op in finishDiscovery.
        long current = ++requestId;
        startedAt = SystemClock.elapsedRealtime();
        resultCallback = result;
        statusFields.clear();
        NsdManager manager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        Network network = null;
        try {
            // A failing bindWifi is swallowed and leaves network null, which is reported as
            // BONJOUR_UNAVAILABLE below.
            network = (Network) LocalHttpsClient.bindWifi(context).handler;
        } catch (RuntimeException ignored) {}
        if (manager == null || network == null) {
            finishDiscovery(current, null, "BONJOUR_UNAVAILABLE");
            return;
        }
        boundNetwork = network;
        RuntimeException error;
        // The LAN pairing listener is chosen only when owner is a map whose requireLanPake is
        // Boolean TRUE; a missing key, the string "true" or a non-map owner takes the endpoint
        // path.
        if (call.owner instanceof Map && Boolean.TRUE.equals(((Map) call.owner).get("requireLanPake"))) {
            try {
                lanDiscovery = LanPairingHelper.startDiscovery(manager, new DiscoveryRequest(this, current, network));
                // Returning leaves resultCallback pending; the reply is sent later, when
                // finishDiscovery is called with this id.
                return;
            } catch (RuntimeException exception) {
                error = exception;
            }
        } else {
            try {
                bonjourDiscovery = DoorScanCoordinator.discoverEndpoints(manager, network, new DiscoveryRequest(this, current, network));
                return;
            } catch (RuntimeException exception) {
                error = exception;
            }
        }
        // Reached only when starting either discovery threw.
        finishDiscovery(current, null, "BONJOUR_DISCOVERY_FAILED");
    }

    public final void onNetworkChanged() {
        if (closed) return;
        Network network = null;
        try {
            network = (Network) LocalHttpsClient.bindWifi(context).handler;
        } catch (RuntimeException ignored) {}
        // Objects.equals treats two nulls as equal, so staying offline does not bump generation.
        if (!Objects.equals(wifiNetwork, network)) {
            wifiNetwork = network;
            ++generation;
            BleDiagnosticLog.logServiceEvent(network == null ? "wifi_network_lost" : "wifi_network_available", "generation=" + generation);
        }
        // An in-flight request bound to another network ends with BONJOUR_NETWORK_CHANGED,
        // including when Wi-Fi is lost and network is null.
        if (resultCallback != null && boundNetwork != null && !boundNetwork.equals(network)) {
            finishDiscovery(requestId, null, "BONJOUR_NETWORK_CHANGED");
        }
    }

    public final void finishDiscovery(long identity, ArrayList results, String error) {
        // Stale ids and repeat calls return here, so each request's MethodResult gets at most one
        // reply.
        if (identity != requestId || resultCallback == null) return;
        MethodResult callback = resultCallback;
        // Cleared before listeners are stopped or the reply is sent, so a nested call made from
        // those steps returns early.
        resultCallback = null;
        boundNetwork = null;
        if (bonjourDiscovery != null) {
            PairingNetwork discovery = bonjourDiscovery;
            // The AtomicBoolean in context marks the listener as registered; compareAndSet lets
            // stopServiceDiscovery run at most once for it.
            if (((AtomicBoolean) discovery.context).compareAndSet(true, false)) {
                try {
                    ((NsdManager) discovery.credentialStore).stopServiceDiscovery((DiscoveryCallback) discovery.handler);
                } catch (RuntimeException ignored) {}
            }
        }
        bonjourDiscovery = null;
        if (lanDiscovery != null) {
            PairingNetwork discovery = lanDiscovery;
            if (((AtomicBoolean) discovery.context).compareAndSet(true, false)) {
                try {
                    ((NsdManager) discovery.credentialStore).stopServiceDiscovery((NsdDiscoveryListener) discovery.handler);
                } catch (RuntimeException ignored) {}
            }
        }
        lanDiscovery = null;
        statusFields.put("terminal", error == null ? "COMPLETED" : error);
        // The max keeps durationMs non-negative.
        statusFields.put("durationMs", Math.max(0L, SystemClock.elapsedRealtime() - startedAt));
        if (error == null) callback.success(results);
        else callback.error(error, "Local network operation could not be completed.", null);
    }

    @Override
    public final void close() {
        // Repeat calls return here, and closed also makes later onNetworkChanged calls return
        // early.
        if (closed) return;
        closed = true;
        PairingAttempt call = activeCall;
        if (call != null) call.cancel();
        // shutdown lets already accepted tasks run but rejects new submissions.
        executor.shutdown();
        // Runs before the channel handlers are removed, so a pending caller still receives a
        // CANCELLED error.
        finishDiscovery(requestId, null, "CANCELLED");
        bonjourChannel.setMethodCallHandler(null);
        lanPakeChannel.setMethodCallHandler(null);
        if (connectivityManager != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {}
        }
    }

    /**
     * matches must cover the whole string, so PAIRING_BUSY passes through while PAIRING_BUSY_X and
     * null both become LAN_PAIRING_TRANSPORT_FAILED.
     */
    public static String normalizeErrorCode(String code) {
        if (code != null && (code.matches("PAIRING_(RATE_LIMITED|BUSY|UNAVAILABLE|CRYPTO_UNAVAILABLE|SESSION_EXPIRED|CODE_INVALID|CODE_LOCKED|CODE_EXPIRED|CODE_SUPERSEDED|ACTIVE|PROOF_REJECTED)") || "INVALID_LAN_PAKE".equals(code) || code.matches("LAN_PAIRING_(REQUEST_INVALID|RESPONSE_INVALID|RESPONSE_TOO_LARGE|HTTP_REJECTED)"))) {
            return code;
        }
        return "LAN_PAIRING_TRANSPORT_FAILED";
    }

    /**
     * Requires a 32-byte key, a 12-byte IV and 17 to 4096 bytes of data; because the 16-byte tag
     * sits at the end, at least one byte of ciphertext remains.
     */
    public static String decryptToString(byte[] key, byte[] iv, byte[] aad, byte[] data) throws CharacterCodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (key.length != 32 || iv.length != 12 || data.length < 17 || data.length > 4096) {
            throw new IllegalArgumentException();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag is checked by doFinal, which throws on mismatch.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad);
        byte[] value = cipher.doFinal(data);
        try {
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
            // REPORT makes invalid UTF-8 throw CharacterCodingException instead of inserting
            // replacement characters.
            return decoder.onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(value)).toString();
        } finally {
            // The decrypted buffer is zeroed whether decoding succeeds or throws; the returned
            // String is separate from it.
            Arrays.fill(value, (byte) 0);
        }
    }

    /**
     * The base + "Hex" key wins when it holds a string: that string must be 1 to 4096 hex byte
     * pairs, otherwise IllegalArgumentException is thrown with no fallback to the plain key.
     */
    public static byte[] readBinaryField(String base, Map map) {
        Object hex = map.get(base.concat("Hex"));
        if (hex instanceof String) {
            String text = (String) hex;
            if (text.matches("(?:[0-9a-fA-F]{2}){1,4096}")) {
                // For example, "0aFF" gives two bytes, 0x0A and 0xFF, which is -1 as a Java byte.
                byte[] bytes = new byte[text.length() / 2];
                for (int i = 0; i < bytes.length; ++i) {
                    int index = i * 2;
                    bytes[i] = (byte) Integer.parseInt(text.substring(index, index + 2), 16);
                }
                return bytes;
            }
            throw new IllegalArgumentException();
        }
        Object value = map.get(base);
        // A byte array value is cloned, so changes to the result do not reach the map.
        if (value instanceof byte[]) return ((byte[]) value).clone();
        if (!(value instanceof String)) throw new IllegalArgumentException();
        // Any other string is read as URL-safe Base64 without line wrapping; Android's decoder
        // throws IllegalArgumentException on bad input.
        return Base64.decode((String) value, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
