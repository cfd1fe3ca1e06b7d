package ib.frame.util;

/**
 * sleep 유틸
 */
public class ThreadUtil
{
	/**
	 * ms 동안 쉰다. 인터럽트되면 인터럽트 상태를 되살리고 돌아온다.
	 */
	public static void sleep(long ms)
	{
		if(ms <= 0)
		{
			return;
		}
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is restored so calling loops can still see it.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * sleep과 같으나 이미 인터럽트된 스레드는 쉬지 않는다.
	 */
	public static void sleepWithInterrupt(long ms)
	{
		if(Thread.currentThread().isInterrupted())
		{
			return;
		}
		sleep(ms);
	}
}
