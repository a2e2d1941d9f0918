package app.door;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/**
 * Runs a GATT response off the callback thread, passing the holder's generation so responses from
 * an older connection can be told apart.
 */
public final class GattOperationTask implements Runnable
{
	public final int mode;
	public final BootstrapGattCallback holder;
	public final BluetoothGatt gatt;
	public final UUID uuid;
	public final byte[] data;
	public final int writeType;

	public GattOperationTask(int writeType, int mode, BluetoothGatt gatt, BootstrapGattCallback holder, UUID uuid, byte[] data)
	{
		this.mode = mode;
		this.holder = holder;
		this.gatt = gatt;
		this.uuid = uuid;
		this.data = data;
		this.writeType = writeType;
	}

	@Override
	public final void run()
	{
		// Both modes currently run the same handler.
		switch (this.mode)
		{
			case 0:
				FactoryResetStatusSession.handleResponse((FactoryResetStatusSession)this.holder.owner, this.gatt, this.uuid, this.data, this.writeType, this.holder.generation);
				return;
			default:
				FactoryResetStatusSession.handleResponse((FactoryResetStatusSession)this.holder.owner, this.gatt, this.uuid, this.data, this.writeType, this.holder.generation);
				return;
		}
	}
}
