package app.door;

/**
 * Reports a network change to the callback's controller; every mode does the same.
 */
public final class NetworkChangedTask implements Runnable
{
	public final int mode;
	public final NetworkStateCallback owner;

	public NetworkChangedTask(NetworkStateCallback owner, int mode)
	{
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Mode only picks a branch; every branch makes the same onNetworkChanged call.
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
