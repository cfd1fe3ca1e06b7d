/*
 * Runs two HAServerThreadFacade instances in one JVM against one host and port taken from the
 * shared ita.cf properties, one started as secondary and one as primary. The static ITA.doWork
 * flag shows which side works. The test polls that flag and restores the properties afterwards.
 */
package ib.ita.threadfacade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.conf.IBConfiguration;
import ib.ita.main.ITA;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.jupiter.api.Test;

public class HAServerThreadFacadeTest
{
	/**
	 * The secondary takes the work over while no primary answers, and goes idle once one does.
	 */
	@Test
	public void standbyTakesOverAndReturns() throws Exception
	{
		Properties props = IBConfiguration.getInstance("ita.cf").getProperties();
		Properties saved = (Properties) props.clone();
		int port;
		// Binding port 0 and closing the socket at once picks a port that is free for the primary
		// to use later.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		props.setProperty("ha.server.host", "127.0.0.1");
		props.setProperty("ha.server.port", String.valueOf(port));

		HAServerThreadFacade secondary = new HAServerThreadFacade();
		HAServerThreadFacade primary = new HAServerThreadFacade();
		try
		{
			ITA.doWork = false;
			// ha.status is changed between the two runHAServer calls, and each instance acts on
			// the role set just before its own call.
			props.setProperty("ha.status", "secondary");
			secondary.runHAServer();
			assertTrue(waitFor(true, 5000), "secondary takes over while the primary is down");

			props.setProperty("ha.status", "primary");
			primary.runHAServer();
			assertTrue(waitFor(false, 40000), "secondary goes idle once the primary answers");
			assertTrue(primary.checkHAServer());
			assertFalse(ITA.doWork);
		}
		finally
		{
			secondary.shutdownHAServer();
			primary.shutdownHAServer();
			// The properties object is shared through IBConfiguration, so the saved copy is put
			// back for other tests.
			props.clear();
			props.putAll(saved);
		}
	}

	private boolean waitFor(boolean doWork, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		// Polls every 100 ms until the flag matches or the deadline passes; the final read gives
		// the result.
		while (ITA.doWork != doWork && System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
		}
		return ITA.doWork == doWork;
	}
}
