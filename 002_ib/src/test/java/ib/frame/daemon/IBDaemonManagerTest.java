/*
 * Runs TestDaemon.main in two child JVMs that share one temp working directory. The first starts
 * the daemon through IBDaemonManager, which leaves TestDaemon.port there. The second, given -stop,
 * calls shutdownDaemon. The test then expects the daemon's shutdown to have printed its last line,
 * its JVM to exit with 0 and the port file to be gone. A further -stop must then report that no
 * TestDaemon is running.
 */
package ib.frame.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ThreadUtil;

/**
 * Start a daemon in one JVM and stop it from a second JVM, both in the same install folder.
 */
class IBDaemonManagerTest
{
	@TempDir
	Path dir;

	/**
	 * The test daemon, shaped like the agent: main returns after startDaemon, a worker keeps the JVM up until
	 * shutdown() lets it end, and shutdown() takes a moment after that.
	 */
	public static class TestDaemon implements IBDaemon
	{
		/**
		 * volatile so that the polling worker sees the flag that shutdown sets from another
		 * thread.
		 */
		static volatile boolean stopping = false;

		public boolean start() throws IBException
		{
			// This non-daemon thread checks the flag every 20 ms, which keeps the JVM alive after
			// main returns until shutdown sets stopping.
			new Thread(() -> {
				while(!stopping)
				{
					ThreadUtil.sleep(20);
				}
			}).start();
			System.out.println("test daemon started");
			return true;
		}

		public boolean shutdown()
		{
			stopping = true;
			// The 500 ms pause makes shutdown take time after the worker has been released. The
			// test still expects the final line below in the daemon's output.
			ThreadUtil.sleep(500);
			System.out.println("test daemon shutdown done");
			return true;
		}

		public static void main(String[] args) throws Exception
		{
			IBDaemonManager manager = IBDaemonManager.getInstance(TestDaemon.class);
			if(args.length > 0 && args[0].equals("-stop"))
			{
				try
				{
					manager.shutdownDaemon();
					System.out.println("stop returned");
				}
				catch (SysException e)
				{
					// The message is printed so the test can match the text for the case where
					// nothing is running.
					System.out.println("SysException: " + e.getMessage());
				}
				return;
			}
			manager.startDaemon();
		}
	}

	private Process java(String... args) throws Exception
	{
		// Four fixed slots hold the java binary, -cp, the classpath and the main class; the
		// caller's arguments follow them.
		String[] cmd = new String[4 + args.length];
		cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = TestDaemon.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		// The temp dir is the working directory, so both JVMs see the same port file. stderr is
		// merged so that failures appear in the captured text.
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
	}

	private static String output(Process p) throws Exception
	{
		// Reading to end of stream before waitFor keeps the child from blocking on a full output
		// pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		return out;
	}

	@Test
	void startThenStopFromASecondJvm() throws Exception
	{
		File portFile = dir.resolve("TestDaemon.port").toFile();
		Process daemon = java();
		try
		{
			// Polls up to 200 times at 50 ms, about 10 s in all, for startDaemon to write the port
			// file.
			for(int i = 0; i < 200 && !portFile.exists(); i++)
			{
				Thread.sleep(50);
			}
			assertTrue(portFile.exists(), "port file written by startDaemon");

			String stopOut = output(java("-stop"));
			assertTrue(stopOut.contains("stop returned"), stopOut);

			String daemonOut = output(daemon);
			assertEquals(0, daemon.exitValue());
			assertTrue(daemonOut.contains("test daemon started"), daemonOut);
			assertTrue(daemonOut.contains("test daemon shutdown done"), daemonOut);
			assertFalse(portFile.exists());

			// nothing running any more
			assertTrue(output(java("-stop")).contains("SysException: no running TestDaemon"));
		}
		finally
		{
			// Kills the daemon if an assertion failed while it still ran; once it has exited this
			// has no effect.
			daemon.destroyForcibly();
		}
	}
}
