/*
 * Runs one deferred step of a manual door operation identified by token. Modes 0, 1 and any value
 * other than 2 only call finishMaintenance. Mode 2 starts the manual access service, or else
 * finishes the operation with a failure code.
 */
package app.door;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.example.myapplication.AutoDoorUnlockService;
import com.example.myapplication.FlutterManualAccessService;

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
		switch (this.mode)
		{
			case 0:
				controller.finishMaintenance(token);
				return;
			case 1:
				controller.finishMaintenance(token);
				return;
			case 2:
			{
				Context context = controller.context;
				// requested is cleared before any check, so it is false on every exit path.
				controller.requested = false;
				if (!controller.isCurrentOperation(token))
				{
					controller.finishMaintenance(token);
					return;
				}

				if (!AutoDoorUnlockSettings.isAutoUnlockEnabled(context) && !controller.isBusy())
				{
					// A credential generation that changed since the operation began fails it
					// rather than acting on stale credentials.
					if (controller.generation != CredentialStore.validCount.get())
					{
						controller.finish(token, "failure", "WIRELESS_OPERATION_BUSY", "\u95e8\u7981\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
						return;
					}

					controller.serviceHold = AutoDoorUnlockService.acquireHold(context, "flutter_manual");
					controller.armed = true;
					// The timeout fires at the time left until deadline, at least 1 ms; for
					// example, a deadline already past gives 1 ms.
					controller.handler.postDelayed(controller.timeoutTask, Math.max(1L, controller.deadline - SystemClock.elapsedRealtime()));
					Intent intent = (new Intent(context, FlutterManualAccessService.class)).putExtra("owner", token).putExtra("processSession", controller.sessionId);
					// If the service cannot be started, the operation finishes with
					// BLE_SERVICE_UNAVAILABLE.
					if (!AutoDoorUnlockSettings.startServiceSafely(context, intent, FeatureFlags.isAppVisible()))
					{
						controller.finish(token, "failure", "BLE_SERVICE_UNAVAILABLE", "\u7cfb\u7edf\u6682\u4e0d\u5141\u8bb8\u95e8\u7981\u64cd\u4f5c");
					}
					return;
				}

				controller.finish(token, "failure", "WIRELESS_OPERATION_BUSY", "\u95e8\u7981\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
				return;
			}
			default:
				controller.finishMaintenance(token);
				return;
		}
	}
}
