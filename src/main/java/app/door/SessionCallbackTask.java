/*
 * Delivers a progress event to a listener only if the connection's generation is unchanged and the
 * listener still occupies its slot: mode 0 checks the primary slot and any other mode the
 * secondary. Events from an older connection, or for a replaced listener, are dropped.
 */
package app.door;

public final class SessionCallbackTask implements Runnable
{
	public final int mode;
	public final BleConnection connection;
	public final long generation;
	public final PluginResultSink target;
	public final LinkResult result;
	public final BleConnectionState payload;

	public SessionCallbackTask(BleConnection connection, long generation, PluginResultSink target, LinkResult result, BleConnectionState payload, int mode)
	{
		this.mode = mode;
		this.connection = connection;
		this.generation = generation;
		this.target = target;
		this.result = result;
		this.payload = payload;
	}

	@Override
	public final void run()
	{
		switch (this.mode)
		{
			case 0:
				if (this.connection.isCurrent(this.generation) && this.connection.primaryListener == this.target)
				{
					this.target.onProgress(this.result.type, this.payload);
				}
				return;
			default:
				if (this.connection.isCurrent(this.generation) && this.connection.secondaryListener == this.target)
				{
					this.target.onProgress(this.result.type, this.payload);
				}
				return;
		}
	}
}
