/*
 * Measures milliseconds of wall-clock time since the instance was created.
 */
package ib.frame.util;

/**
 * 생성 시점부터의 경과시간(ms)
 */
public class StopWatch
{
	/**
	 * Captured once at construction, so getElapsed keeps counting from that moment and cannot be
	 * reset.
	 */
	private final long start = System.currentTimeMillis();

	public long getElapsed()
	{
		return System.currentTimeMillis() - start;
	}
}
