/*
 * Runs one deferred job for the auto-unlock service, chosen by the mode fixed at construction, so
 * the service can post a separate Runnable per job to its handler. Each branch reads and writes
 * the service's shared flags (scanning, linkReady, linkConnecting, serviceDestroyed,
 * systemTriggerPending and others) and calls back into the service. Most branches first do nothing
 * when the service is destroyed or auto-unlock is switched off. Mode 13 has no constant, so it and
 * any value outside the listed ones run the default branch.
 */
package app.door;

import android.os.SystemClock;

import com.example.myapplication.AutoDoorUnlockService;
import com.refu.door.fluttertest.R;

public final class AutoDoorTask implements Runnable
{
	/**
	 * Each constant selects one case in run. A value with no constant, such as 13 or 15, falls to
	 * the default system-scan-error path.
	 */
	public static final int TASK_SCAN_WINDOW_END = 0;
	public static final int TASK_START_SCAN = 1;
	public static final int TASK_SCAN_DEADLINE = 2;
	public static final int TASK_REARM = 3;
	public static final int TASK_DEPARTURE_TIMEOUT = 4;
	public static final int TASK_CHECKIN_POLL = 5;
	public static final int TASK_CHECKIN_TIMEOUT = 6;
	public static final int TASK_UNLOCK_POLL = 7;
	public static final int TASK_SHORT_HANDOFF_DEADLINE = 8;
	public static final int TASK_FOREGROUND_REGAINED = 9;
	public static final int TASK_FOREGROUND_LOST = 10;
	public static final int TASK_FOREGROUND_SCAN_CHECK = 11;
	public static final int TASK_NETWORK_PAUSE = 12;
	public static final int TASK_PRECONNECT_HOLD_EXPIRED = 14;
	public final int mode;
	public final AutoDoorUnlockService owner;

	public AutoDoorTask(AutoDoorUnlockService owner, int mode)
	{
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		AutoDoorUnlockService service = this.owner;
		switch (this.mode)
		{
			case TASK_SCAN_WINDOW_END:
				service.onScanWindowEnd();
				return;
			case TASK_START_SCAN:
				service.startScan();
				return;
			case TASK_SCAN_DEADLINE:
				// Acts only while a scan is in progress; if scanning is already false, this
				// deadline is a no-op.
				if (service.scanning)
				{
					RadioLease window = service.scanHandle;
					// A lease still active at the current elapsed-realtime clock means the scan
					// window has not closed, so the check is re-posted instead of cutting the scan
					// short.
					if (window != null && window.isActive(SystemClock.elapsedRealtime()))
					{
						// Window still open: check again shortly
						service.handler.postDelayed(service.scanCheckRetry, 250L);
					}
					else
					{
						service.stopScan();
						// The retry after 3 s is scheduled only if no link is connecting or ready,
						// the service is alive and the feature is enabled.
						if (!service.serviceDestroyed && !service.linkConnecting && !service.linkReady && AutoDoorUnlockSettings.isAutoUnlockEnabled(service))
						{
							service.scheduleScanRetry(3000L);
						}
					}
				}
				return;
			case TASK_REARM:
				// Rearming needs statusActive as well; otherwise the departure wait is left in
				// place.
				if (!service.serviceDestroyed && service.statusActive && AutoDoorUnlockSettings.isAutoUnlockEnabled(service))
				{
					service.clearDepartureWait();
					service.publishStatus(Integer.MIN_VALUE, "waiting_for_intent", service.getString(R.string.auto_status_rearmed));
				}
				return;
			case TASK_DEPARTURE_TIMEOUT:
			{
				DoorStatus status = AutoDoorUnlockService.loadStatus(service);
				String state = status.phase;
				if (!service.serviceDestroyed && AutoDoorUnlockSettings.isAutoUnlockEnabled(service) && "waiting_for_departure".equals(state))
				{
					long since = status.departureWaitStartedAt;
					// Falls back to lastStatusAt when departureWaitStartedAt was never set (zero
					// or negative). For example, since = 0 and lastStatusAt = T measures the
					// timeout from T against the current wall clock.
					if (DoorScanCoordinator.isDepartureTimedOut(state, since <= 0L ? status.lastStatusAt : since, System.currentTimeMillis()))
					{
						service.clearDepartureWait();
						boolean connected = service.linkReady;
						// With no ready link the phase becomes scanning; with a link it returns to
						// waiting_for_intent.
						service.publishStatus(Integer.MIN_VALUE, !connected ? "scanning" : "waiting_for_intent",
								service.getString(!connected ? R.string.auto_status_scanning : R.string.auto_status_rearmed));
					}
				}
				return;
			}
			case TASK_CHECKIN_POLL:
				service.tryManualCheckin();
				return;
			case TASK_CHECKIN_TIMEOUT:
				service.cancelManualCheckin();
				return;
			case TASK_UNLOCK_POLL:
				service.tryManualUnlock();
				return;
			case TASK_SHORT_HANDOFF_DEADLINE:
				// A pending trigger is simply dropped when a session is busy or the user is
				// active. onShortHandoffExpired runs only when neither is true.
				if (service.systemTriggerPending && !service.serviceDestroyed)
				{
					service.logEvent("short_handoff_deadline");
					if (service.isBusy())
					{
						service.systemTriggerPending = false;
					}
					else if (service.isUserActive())
					{
						service.systemTriggerPending = false;
					}
					else
					{
						service.onShortHandoffExpired();
					}
				}
				return;
			case TASK_FOREGROUND_REGAINED:
				if (!service.serviceDestroyed && AutoDoorUnlockSettings.isAutoUnlockEnabled(service))
				{
					service.logEvent("foreground_regained");
					service.foregroundLostAt = 0L;
					// Clears both flags before cancelling the background autoconnect, because in
					// the foreground the scan below takes over.
					if (!service.linkReady && service.autoconnectPending)
					{
						service.autoconnectPending = false;
						service.linkConnecting = false;
						service.logEvent("background_autoconnect_cancelled:foreground_regained");
						service.connectionManager.cancelAutoconnect(null);
					}

					service.connectionManager.setReconnectMode(false);
					// Scanning starts again only if nothing is connected, connecting or already
					// scanning, so a second scan is never started.
					if (!service.linkReady && !service.linkConnecting && !service.scanning)
					{
						service.startScan();
					}
				}
				return;
			case TASK_FOREGROUND_LOST:
				if (!service.serviceDestroyed && AutoDoorUnlockSettings.isAutoUnlockEnabled(service))
				{
					service.logEvent("foreground_lost");
					boolean connected = service.linkReady;
					boolean connecting = service.linkConnecting;
					boolean sessionActive = service.isBusy();
					boolean handoff = service.systemTriggerPending || service.systemScanActive;
					// The system-scan handoff happens only when no link, connection attempt,
					// session or handoff is active. In every other case a backup is scheduled
					// instead, and the reconnect mode is updated on both paths.
					if (!connected && !connecting && !sessionActive && !handoff)
					{
						service.handoffToSystemScan("foreground_lost");
					}
					else
					{
						service.scheduleSystemScanBackup("foreground_lost_link_held");
					}

					service.updateReconnectMode("foreground_lost");
				}
				return;
			case TASK_FOREGROUND_SCAN_CHECK:
				// Only the current service instance acts, so a check posted by a replaced instance
				// does nothing.
				if (AutoDoorUnlockService.instance == service)
				{
					if (!service.serviceDestroyed && AutoDoorUnlockSettings.isAutoUnlockEnabled(service) && !service.isBusy() && !service.linkReady && !service.linkConnecting)
					{
						// With the foregroundScan switch off, the repeating task is removed before
						// stopping the scan. With it on, the scan starts only while the user is
						// active; otherwise nothing changes.
						if (!DoorScanCoordinator.isScanSwitchOn(service, "foregroundScan"))
						{
							service.handler.removeCallbacks(service.foregroundScanTask);
							service.stopScan();
						}
						else if (service.isUserActive())
						{
							service.startScan();
						}
					}
				}
				return;
			case TASK_NETWORK_PAUSE:
				service.onNetworkPauseChanged();
				return;
			case TASK_PRECONNECT_HOLD_EXPIRED:
				service.onPreconnectHoldExpired();
				return;
			default:
				// Fallback for any unlisted mode: when the user is not active, a background
				// autoconnect replaces the failed system scan.
				if (!service.serviceDestroyed && !service.isUserActive())
				{
					service.updateReconnectMode("system_scan_error");
					service.startBackgroundAutoconnect("system_scan_error");
				}
				return;
		}
	}
}
