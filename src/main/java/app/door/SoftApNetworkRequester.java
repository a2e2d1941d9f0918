/*
 * SoftApNetworkRequester asks Android to join a specific Wi-Fi network by SSID and WPA2
 * passphrase, tracking one pending request at a time. A new request cancels the previous one,
 * registers a network callback with a 30-second timeout and posts its own timeout task on the main
 * looper. Failures are delivered as a KindedTask posted to the session's ScanSession handler.
 * request, failPending and close all go through cancel, which clears the pending state.
 */
package app.door;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.door.transaction.KeyConfig;

public final class SoftApNetworkRequester implements AutoCloseable {

    static final int CONNECT_TIMEOUT_MS = 30_000;

    public final common.Holder connectivity;
    public final Handler handler;
    public SoftApNetworkCallback callback;
    public KindedTask timeoutTask;
    public boolean closed;
    public PairingNetwork pendingRequest;
    public KeyConfig pendingSession;

    public SoftApNetworkRequester(Context context) {
        ConnectivityManager manager = context == null
                ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi network specifiers need Android Q or later. Below that, or without a
        // ConnectivityManager, connectivity is null and every request fails straight away.
        connectivity = manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new common.Holder(4, manager)
                : null;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * When the requester is closed or unsupported, the error is posted to the session handler
     * instead of being thrown. The request's context field supplies the SSID and its
     * credentialStore field the passphrase.
     */
    public void request(PairingNetwork request, KeyConfig session) {
        if (closed || connectivity == null) {
            OtaUpdateError error = new OtaUpdateError("SOFTAP_NETWORK_UNAVAILABLE", 0);
            ((ScanSession) session.owner).handler.post(
                    new KindedTask(5, (SoftApNetworkSession) session.state, error));
            return;
        }
        // Cancelling first unregisters any earlier callback and timeout, so only the latest
        // request can report back.
        cancel();
        pendingRequest = request;
        pendingSession = session;
        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                .setSsid((String) request.context)
                .setWpa2Passphrase((String) request.credentialStore)
                .build();
        callback = new SoftApNetworkCallback(this, request, session);
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifier)
                .build();
        ((ConnectivityManager) connectivity.value).requestNetwork(networkRequest, callback, CONNECT_TIMEOUT_MS);
        if (handler != null) {
            timeoutTask = new KindedTask(1, this, request);
            handler.postDelayed(timeoutTask, CONNECT_TIMEOUT_MS);
        }
    }

    public void failPending(PairingNetwork request, OtaUpdateError error) {
        // This identity check drops a failure for a request that has since been replaced or
        // cancelled. The session is read before cancel() because cancel clears it.
        if (closed || pendingRequest != request) return;
        KeyConfig session = pendingSession;
        cancel();
        if (session != null) {
            ((ScanSession) session.owner).handler.post(
                    new KindedTask(5, (SoftApNetworkSession) session.state, error));
        }
    }

    /**
     * Calling close again does nothing. After close, any new request fails immediately.
     */
    @Override public void close() {
        if (closed) return;
        cancel();
        closed = true;
    }

    public void cancel() {
        if (timeoutTask != null && handler != null) handler.removeCallbacks(timeoutTask);
        timeoutTask = null;
        SoftApNetworkCallback registeredCallback = callback;
        // The field is cleared before unregistering, so the callback is no longer held here even
        // if unregistering throws.
        callback = null;
        if (registeredCallback != null && connectivity != null) {
            ((ConnectivityManager) connectivity.value).unregisterNetworkCallback(registeredCallback);
        }
        pendingRequest = null;
        pendingSession = null;
    }
}
