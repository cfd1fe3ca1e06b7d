package ib.frame.daemon;

import ib.frame.exception.IBException;

/**
 * IBDaemonManager가 띄우고 내리는 데몬
 */
public interface IBDaemon
{
	boolean start() throws IBException;

	/**
	 * Called from the IBDaemonShutdown thread, possibly while start() is still running.
	 */
	boolean shutdown();
}
