package app.door;

/**
 * Flushes the owner of the network callback; every mode does the same.
 */
public final class FlushTask implements Runnable
{
	public final int mode;
	public final NetworkStateCallback owner;

	public FlushTask(NetworkStateCallback owner, int mode)
	{
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		switch (this.mode)
		{
			case 0:
				this.owner.owner.onNetworkChanged();
				return;
			case 1:
				this.owner.owner.onNetworkChanged();
				return;
			default:
				this.owner.owner.onNetworkChanged();
				return;
		}
	}
}
