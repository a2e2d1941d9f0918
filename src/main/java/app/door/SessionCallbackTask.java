package app.door;

/**
 * Delivers progress only if the session token is still current and the listener for this mode is
 * unchanged.
 */
public final class SessionCallbackTask implements Runnable
{
	public final int mode;
	public final BleConnection session;
	public final long token;
	public final PluginResultSink target;
	public final LinkResult result;
	public final BleConnectionState payload;

	public SessionCallbackTask(BleConnection session, long token, PluginResultSink target, LinkResult result, BleConnectionState payload, int mode)
	{
		this.mode = mode;
		this.session = session;
		this.token = token;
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
				// Mode 0 targets the primary listener, any other mode the secondary one.
				if (this.session.isCurrent(this.token) && this.session.primaryListener == this.target)
				{
					this.target.onProgress(this.result.type, this.payload);
				}
				return;
			default:
				if (this.session.isCurrent(this.token) && this.session.secondaryListener == this.target)
				{
					this.target.onProgress(this.result.type, this.payload);
				}
				return;
		}
	}
}
