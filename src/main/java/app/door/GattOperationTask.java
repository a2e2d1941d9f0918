package app.door;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/**
 * Runs a GATT response off the callback thread, passing the callback's generation so responses from
 * an older connection can be told apart.
 */
public final class GattOperationTask implements Runnable
{
	public final int mode;
	public final BootstrapGattCallback callback;
	public final BluetoothGatt gatt;
	public final UUID uuid;
	public final byte[] data;
	public final int status;

	public GattOperationTask(int status, int mode, BluetoothGatt gatt, BootstrapGattCallback callback, UUID uuid, byte[] data)
	{
		this.mode = mode;
		this.callback = callback;
		this.gatt = gatt;
		this.uuid = uuid;
		this.data = data;
		this.status = status;
	}

	@Override
	public final void run()
	{
		// Both modes currently run the same handler.
		switch (this.mode)
		{
			case 0:
				FactoryResetStatusSession.handleResponse((FactoryResetStatusSession)this.callback.owner, this.gatt, this.uuid, this.data, this.status, this.callback.generation);
				return;
			default:
				FactoryResetStatusSession.handleResponse((FactoryResetStatusSession)this.callback.owner, this.gatt, this.uuid, this.data, this.status, this.callback.generation);
				return;
		}
	}
}
