/*
 * Keeps an active-standby pair apart with a one-byte heartbeat over TCP. The primary listens and
 * answers every connection with that byte, while the secondary connects to the primary on each
 * pass and sets the shared ITA.doWork flag from the result. init must run before start on a
 * primary, since run uses the server socket it opens. The loop ends on interrupt or
 * ITA.isShutdown, and shutdown also closes the socket.
 */
package ib.ita.worker;

import ib.frame.util.ThreadUtil;
import ib.ita.constant.ItaConst;
import ib.ita.main.ITA;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * active-standby HA 서버 Thread
 * 
 * <pre>
 * primary   : ha.server.port 에서 HeartBeat 접속에 1 byte로 응답한다.
 * secondary : HASERVER_WAIT_INTERVAL 마다 primary(ha.server.host:ha.server.port)를 확인하여
 *             응답이 없으면 ITA.doWork를 켜서 작업을 넘겨받고, 응답이 오면 다시 끈다.
 * </pre>
 */
public class HAServer extends Thread
{
	static final Logger logger = LoggerFactory.getLogger(HAServer.class);

	/** HeartBeat 응답 */
	private static final int HEARTBEAT = 'H';

	private final boolean primary;
	private final String host;
	private final int port;

	private ServerSocket serverSocket = null;

	public HAServer(boolean primary, String host, int port)
	{
		super("HAServer");
		this.primary = primary;
		this.host = host;
		this.port = port;
	}

	/**
	 * primary는 accept 전에 port를 열어 두므로, 열지 못하면 여기서 IOException이 난다.
	 */
	public void init() throws IOException
	{
		if (primary)
		{
			serverSocket = new ServerSocket(port);
			// accept returns every second, so the loop notices interrupts and shutdown without
			// waiting for a client.
			serverSocket.setSoTimeout(1000);
			logger.info("HA server is listening on port[{}] as primary.", port);
		}
		else
		{
			logger.info("HA server checks primary[{}:{}] as secondary, standby server is status idle while it answers.", host, port);
		}
	}

	@Override
	public void run()
	{
		while (!isInterrupted() && !ITA.isShutdown)
		{
			if (primary)
			{
				answer();
			}
			else
			{
				check();
				// Only the secondary sleeps; the primary is paced by the accept timeout.
				ThreadUtil.sleep(ItaConst.HASERVER_WAIT_INTERVAL);
			}
		}
		close();
	}

	private void answer()
	{
		try (Socket socket = serverSocket.accept())
		{
			socket.getOutputStream().write(HEARTBEAT);
			socket.getOutputStream().flush();
		}
		catch (SocketTimeoutException e)
		{
			// 종료 신호 확인을 위한 주기
		}
		catch (IOException e)
		{
			if (!serverSocket.isClosed())
			{
				logger.error("HA server heartbeat failed.", e);
			}
		}
	}

	private void check()
	{
		boolean alive = false;
		try (Socket socket = new Socket())
		{
			// Both the connect and the read are capped at 3000 ms, so one check takes at most
			// about 6 seconds.
			socket.connect(new InetSocketAddress(host, port), 3000);
			socket.setSoTimeout(3000);
			InputStream in = socket.getInputStream();
			alive = (in.read() == HEARTBEAT);
		}
		catch (IOException e)
		{
			alive = false;
		}

		// doWork changes only on a state change, so the takeover and idle messages log once per
		// transition.
		if (alive && ITA.doWork)
		{
			logger.info("primary[{}:{}] is alive, standby server is status idle.", host, port);
			ITA.doWork = false;
		}
		else if (!alive && !ITA.doWork)
		{
			logger.info("primary[{}:{}] does not answer, standby server takes over the work.", host, port);
			ITA.doWork = true;
		}
	}

	public void shutdown()
	{
		// Closing the socket wakes a blocked accept with an exception, which answer then skips
		// logging.
		interrupt();
		close();
	}

	private void close()
	{
		try
		{
			if (serverSocket != null)
			{
				serverSocket.close();
			}
		}
		catch (IOException e)
		{
			logger.error("HA server close failed.", e);
		}
	}
}
