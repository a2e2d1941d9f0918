package app.door;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.example.myapplication.AutoDoorUnlockService;
import com.example.myapplication.FlutterManualAccessService;

/**
 * Runnable for the manual door controller; token ties each run to the operation that posted it.
 */
public final class ManualAccessTask implements Runnable
{
	public final int mode;
	public final ManualDoorController controller;
	public final long token;

	public ManualAccessTask(ManualDoorController controller, long token, int mode)
	{
		this.mode = mode;
		this.controller = controller;
		this.token = token;
	}

	@Override
	public final void run()
	{
		long token = this.token;
		ManualDoorController door = this.controller;
		switch (this.mode)
		{
			case 0:
				door.finishMaintenance(token);
				return;
			case 1:
				door.finishMaintenance(token);
				return;
			case 2:
			{
				Context ctx = door.context;
				// Cleared first so a stale or failed run still allows a new request.
				door.requested = false;
				if (!door.isCurrentOperation(token))
				{
					door.finishMaintenance(token);
					return;
				}

				// Manual access starts only when auto-unlock is off and the controller is idle;
				// otherwise it fails as busy.
				if (!AutoDoorUnlockSettings.isAutoUnlockEnabled(ctx) && !door.isBusy())
				{
					// A changed account generation since the request means pairing changed, so the
					// operation is refused.
					if (door.generation != CredentialStore.validCount.get())
					{
						door.finish(token, "failure", "WIRELESS_OPERATION_BUSY", "\u95e8\u7981\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
						return;
					}

					door.activeScan = AutoDoorUnlockService.acquireHold(ctx, "flutter_manual");
					door.armed = true;
					// Timeout is posted for the remaining time but at least 1 ms, so a passed
					// deadline fires at once.
					door.handler.postDelayed(door.timeoutTask, Math.max(1L, door.deadline - SystemClock.elapsedRealtime()));
					Intent intent = (new Intent(ctx, FlutterManualAccessService.class)).putExtra("owner", token).putExtra("processSession", door.sessionId);
					if (!AutoDoorUnlockSettings.startServiceSafely(ctx, intent, FeatureFlags.isAppVisible()))
					{
						door.finish(token, "failure", "BLE_SERVICE_UNAVAILABLE", "\u7cfb\u7edf\u6682\u4e0d\u5141\u8bb8\u95e8\u7981\u64cd\u4f5c");
					}
					return;
				}

				door.finish(token, "failure", "WIRELESS_OPERATION_BUSY", "\u95e8\u7981\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
				return;
			}
			default:
				door.finishMaintenance(token);
				return;
		}
	}
}
