package app.door;

/**
 * An entry taken in a RequestRegistry: the registry, the entry's id, and a mutable pending flag.
 */
public final class RegistryToken
{
	/**
	 * The only mutable field, with no volatile or locking.
	 */
	public boolean pending;
	public final Object registry;
	public final long entryId;

	public RegistryToken(Object registry, long entryId)
	{
		this.registry = registry;
		this.entryId = entryId;
	}
}
