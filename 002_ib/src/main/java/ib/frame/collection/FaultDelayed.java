package ib.frame.collection;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * <pre>
 * A fault event for IBDelayQueue, ready as soon as it is made.
 *   10001: DB failure (sub = SQL error code, info = DB version)
 *   10002: dequeue failure (sub = priority or DB index, info = queue name)
 * </pre>
 */
public class FaultDelayed implements Delayed
{
	private final int code;
	private final int sub;
	private final String info;
	private final long time;

	public FaultDelayed(int code, int sub, String info)
	{
		this.code = code;
		this.sub = sub;
		this.info = info;
		// The due time is the creation time, so getDelay is zero or negative from the start and
		// the event is ready at once.
		this.time = System.currentTimeMillis();
	}

	public long getDelay(TimeUnit unit)
	{
		return unit.convert(time - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	public int compareTo(Delayed o)
	{
		// Older events have more negative delays, so they sort first.
		return Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
	}
}
