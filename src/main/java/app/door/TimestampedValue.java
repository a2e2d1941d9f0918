package app.door;

/**
 * A value with the wall or elapsed time it was recorded at and a mutable pending flag.
 */
public final class TimestampedValue
{
	public boolean pending;
	public final Object value;
	public final long timestampMillis;

	public TimestampedValue(Object value, long timestampMillis)
	{
		this.value = value;
		this.timestampMillis = timestampMillis;
	}
}
