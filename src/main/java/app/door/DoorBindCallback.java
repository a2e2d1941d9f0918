/*
 * Handles events for one bind attempt, identified by bindId, against a BackgroundSettingsHandler
 * session. Each event first checks that bindId still equals the session's sessionId, so events
 * from a superseded bind are ignored. When a valid tunnel lease arrives, it is stored on the
 * session, a 30-second timeout is armed, and companion device association starts. A failed start
 * cancels the timeout and ends the pending request.
 */
package app.door;

import android.os.Handler;
import android.os.Looper;

public final class DoorBindCallback implements SessionListener {

    public long bindId;
    public Object session;
    public long generation;

    @Override
    public void onStatus(String message) {
        if (bindId != ((BackgroundSettingsHandler) session).sessionId) {
            return;
        }
        ((BackgroundSettingsHandler) session).finishPending(message, "正在执行或确认门禁操作，请稍后重试");
    }

    @Override
    public void onTunnel(ConnectionLease lease) {
        // The tunnel is rejected if the session was cancelled, a newer bind replaced this one, the
        // credential count changed since the bind began, or the lease is stale.
        if (((BackgroundSettingsHandler) session).cancelled || bindId != ((BackgroundSettingsHandler) session).sessionId || generation != CredentialStore.validCount.get() || !lease.isCurrent()) {
            lease.close();
            // The lease is always closed, but the session is finished only when this bind is still
            // the active one, so a stale tunnel cannot end a newer bind.
            if (bindId == ((BackgroundSettingsHandler) session).sessionId) {
                ((BackgroundSettingsHandler) session).finishPending("CANCELLED", "绑定已变化");
            }
            return;
        }

        ((BackgroundSettingsHandler) session).lease = lease;
        Handler timeoutHandler = new Handler(Looper.getMainLooper());
        // This is a DelayedTask of kind 3 carrying bindId. It finishes the session with
        // SETTINGS_TIMEOUT only if the same session is still busy and no scan has started within
        // the 30 seconds.
        DelayedTask timeoutTask = new DelayedTask(this.session, bindId, 3);
        timeoutHandler.postDelayed(timeoutTask, 30000L);
        CompanionAssociationCallback callback = new CompanionAssociationCallback((BackgroundSettingsHandler) session, bindId, timeoutHandler, timeoutTask, generation);
        if (!CompanionDevices.associateDevice(((BackgroundSettingsHandler) session).activity, callback)) {
            // The timeout is removed before finishing, so the session is not finished a second
            // time when the 30 seconds pass.
            timeoutHandler.removeCallbacks(timeoutTask);
            ((BackgroundSettingsHandler) session).finishPending("COMPANION_DOOR_UNAVAILABLE", "请先靠近门禁完成一次连接");
        }
    }

    public boolean hasToken() {
        String account = (String) session;
        return account != null && !account.trim().isEmpty();
    }

}
