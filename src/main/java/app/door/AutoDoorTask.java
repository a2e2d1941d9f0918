package app.door;

import android.os.SystemClock;

import com.example.myapplication.AutoDoorUnlockService;
import com.refu.door.fluttertest.R;

/**
 * One runnable type for the auto-unlock service; mode selects which service step runs.
 */
public final class AutoDoorTask implements Runnable
{
	private static final int TASK_PREACQUIRE_RADIO = 0;
	private static final int TASK_START_SCAN = 1;
	private static final int TASK_SCAN_DEADLINE = 2;
	private static final int TASK_REARM = 3;
	private static final int TASK_DEPARTURE_TIMEOUT = 4;
	private static final int TASK_AUTO_CHECKIN = 5;
	private static final int TASK_CANCEL_COUNTDOWN = 6;
	private static final int TASK_AUTO_UNLOCK = 7;
	private static final int TASK_SHORT_HANDOFF_DEADLINE = 8;
	private static final int TASK_FOREGROUND_REGAINED = 9;
	private static final int TASK_FOREGROUND_LOST = 10;
	private static final int TASK_FOREGROUND_SCAN_CHECK = 11;
	private static final int TASK_NETWORK_PAUSE = 12;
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
			case TASK_PREACQUIRE_RADIO:
				service.preacquireRadio();
				return;
			case TASK_START_SCAN:
				service.startScan();
				return;
			// Does nothing unless a scan is running, so a stale deadline after stopScan is
			// harmless.
			case TASK_SCAN_DEADLINE:
				if (service.scanning)
				{
					ScanWindow window = service.scanWindow;
					if (window != null && window.isOpenAt(SystemClock.elapsedRealtime()))
					{
						// Window still open: check again shortly
						service.handler.postDelayed(service.scanDeadlineTask, 250L);
					}
					else
					{
						service.stopScan();
						if (!service.serviceDestroyed && !service.connecting && !service.connected && CredentialsManager.isAutoUnlockEnabled(service))
						{
							// Restarts scanning after 3 seconds only while idle and auto-unlock is
							// still on.
							service.scheduleScan(3000L);
						}
					}
				}
				return;
			case TASK_REARM:
				if (!service.serviceDestroyed && service.rearmPending && CredentialsManager.isAutoUnlockEnabled(service))
				{
					service.resetCycle();
					service.updateStatus(Integer.MIN_VALUE, "waiting_for_intent", service.getString(R.string.auto_status_rearmed));
				}
				return;
			case TASK_DEPARTURE_TIMEOUT:
			{
				AutoStatus status = AutoDoorUnlockService.readStatus(service);
				String state = status.state;
				if (!service.serviceDestroyed && CredentialsManager.isAutoUnlockEnabled(service) && "waiting_for_departure".equals(state))
				{
					long since = status.stateSinceMillis;
					// A missing state start time falls back to the last update time.
					if (ScanPolicy.isDepartureExpired(state, since <= 0L ? status.updatedAtMillis : since, System.currentTimeMillis()))
					{
						service.resetCycle();
						boolean connected = service.connected;
						// Re-arms to scanning when disconnected, or to waiting for intent while
						// the link is still up.
						service.updateStatus(Integer.MIN_VALUE, !connected ? "scanning" : "waiting_for_intent",
								service.getString(!connected ? R.string.auto_status_scanning : R.string.auto_status_rearmed));
					}
				}
				return;
			}
			case TASK_AUTO_CHECKIN:
				service.autoCheckin();
				return;
			case TASK_CANCEL_COUNTDOWN:
				service.cancelCountdown();
				return;
			case TASK_AUTO_UNLOCK:
				service.autoUnlock();
				return;
			case TASK_SHORT_HANDOFF_DEADLINE:
				if (service.shortHandoffPending && !service.serviceDestroyed)
				{
					service.log("short_handoff_deadline");
					// An active session or user activity simply clears the handoff; only an idle
					// expiry runs the expiry path.
					if (service.hasActiveSession())
					{
						service.shortHandoffPending = false;
					}
					else if (service.isUserActive())
					{
						service.shortHandoffPending = false;
					}
					else
					{
						service.onShortHandoffExpired();
					}
				}
				return;
			case TASK_FOREGROUND_REGAINED:
				if (!service.serviceDestroyed && CredentialsManager.isAutoUnlockEnabled(service))
				{
					service.log("foreground_regained");
					service.foregroundLostAt = 0L;
					// A background autoconnect is cancelled on return to foreground so a
					// foreground scan can take over.
					if (!service.connected && service.backgroundAutoconnect)
					{
						service.backgroundAutoconnect = false;
						service.connecting = false;
						service.log("background_autoconnect_cancelled:foreground_regained");
						service.connectionManager.cancelAutoconnect(null);
					}

					service.connectionManager.setBackgroundMode(false);
					if (!service.connected && !service.connecting && !service.scanning)
					{
						service.startScan();
					}
				}
				return;
			case TASK_FOREGROUND_LOST:
				if (!service.serviceDestroyed && CredentialsManager.isAutoUnlockEnabled(service))
				{
					service.log("foreground_lost");
					boolean connected = service.connected;
					boolean connecting = service.connecting;
					boolean sessionActive = service.hasActiveSession();
					boolean handoff = service.shortHandoffPending || service.handoffActive;
					// Scanning is suspended only when nothing is in progress; otherwise the link
					// is held.
					if (!connected && !connecting && !sessionActive && !handoff)
					{
						service.suspendScanning("foreground_lost");
					}
					else
					{
						service.holdLink("foreground_lost_link_held");
					}

					service.updateReconnectMode("foreground_lost");
				}
				return;
			case TASK_FOREGROUND_SCAN_CHECK:
				// Ignores tasks posted by a service instance that is no longer current.
				if (AutoDoorUnlockService.instance == service)
				{
					if (!service.serviceDestroyed && CredentialsManager.isAutoUnlockEnabled(service) && !service.hasActiveSession() && !service.connected && !service.connecting)
					{
						// When policy forbids foreground scanning the repeating check is removed
						// as well as the scan stopped.
						if (!ScanPolicy.isAllowed(service, "foregroundScan"))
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
				service.pauseForNetwork();
				return;
			default:
				if (!service.serviceDestroyed && !service.isUserActive())
				{
					service.updateReconnectMode("system_scan_error");
					service.autoconnectToKnownDoor("system_scan_error");
				}
				return;
		}
	}
}
