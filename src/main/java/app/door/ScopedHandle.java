/*
 * Closes one of two kinds of scope: kind 0 ends a write on a LocalHttpsOperation, and any other
 * kind drops one holder from a RadioLeaseManager lease. The closed flag, set under the owner's
 * monitor, makes a repeated close do nothing.
 */
package app.door;

public final class ScopedHandle implements AutoCloseable
{
	public boolean closed;
	public final int kind;
	public final Object owner;
	public final Object holder;

	public ScopedHandle(int kind, Object owner, Object holder)
	{
		this.kind = kind;
		this.owner = owner;
		this.holder = holder;
	}

	@Override
	public final void close()
	{
		switch (this.kind)
		{
			case 0:
			{
				LocalHttpsOperation transport = (LocalHttpsOperation)this.owner;
				LocalHttpsOperation current;
				boolean releaseDeferred;
				synchronized (transport)
				{
					if (this.closed)
					{
						return;
					}

					this.closed = true;
					ScopedHandle parent = (ScopedHandle)this.holder;
					if (parent != null)
					{
						// The parent handle is closed first, while the transport lock is still
						// held.
						parent.close();
					}

					transport.writing = false;
					current = transport;
					releaseDeferred = current.releaseDeferred;
				}

				// preempt runs only after the lock is released, using the flag read inside it.
				if (releaseDeferred)
				{
					current.preempt();
				}
				return;
			}
			default:
			{
				RadioLeaseManager manager = (RadioLeaseManager)this.owner;
				synchronized (manager)
				{
					if (!this.closed)
					{
						this.closed = true;
						LeaseRecord lease = (LeaseRecord)this.holder;
						// Last holder gone after a release was requested
						if (--lease.holdCount == 0 && lease.preemptPending)
						{
							lease.closed = true;
						}
					}
				}
				return;
			}
		}
	}
}
