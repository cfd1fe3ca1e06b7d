package ib.frame.daemon;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

/**
 * 데몬을 띄우고 내린다.
 * 
 * <pre>
 * startDaemon: 데몬을 no-arg 생성자로 만들고, 127.0.0.1의 빈 포트에서 종료 요청을 기다리며
 *              그 포트 번호를 작업 폴더(설치 폴더)의 &lt;데몬클래스이름&gt;.port 파일에 쓴 뒤 start()한다.
 * shutdownDaemon: (다른 프로세스에서) 그 파일의 포트로 접속해 종료를 요청하고 끝날 때까지 기다린다.
 *                 받은 쪽은 데몬의 shutdown()을 마친 뒤 응답하고, 파일을 지우고 프로세스를 끝낸다.
 * </pre>
 */
public class IBDaemonManager
{
	static final Logger logger = LoggerFactory.getLogger(IBDaemonManager.class);

	/** 종료 요청 */
	private static final String CMD_SHUTDOWN = "shutdown";

	/** 종료 완료 응답 */
	private static final String RES_DONE = "terminated";

	/** 데몬 클래스별 인스턴스 */
	private static final Map<Class<? extends IBDaemon>, IBDaemonManager> instances = new HashMap<Class<? extends IBDaemon>, IBDaemonManager>();

	private final Class<? extends IBDaemon> daemonClass;

	/** 포트 파일 (작업 폴더 기준) */
	private final File portFile;

	private IBDaemon daemon = null;

	private ServerSocket server = null;

	private IBDaemonManager(Class<? extends IBDaemon> daemonClass)
	{
		this.daemonClass = daemonClass;
		// The path is relative to the working folder, so startDaemon and shutdownDaemon must run
		// from the same folder.
		this.portFile = new File(daemonClass.getSimpleName() + ".port");
	}

	public static IBDaemonManager getInstance(Class<? extends IBDaemon> daemonClass)
	{
		synchronized (instances)
		{
			IBDaemonManager manager = instances.get(daemonClass);
			if(manager == null)
			{
				manager = new IBDaemonManager(daemonClass);
				instances.put(daemonClass, manager);
			}
			return manager;
		}
	}

	/**
	 * 데몬을 만들고, 종료 요청을 받을 포트를 연 뒤 시작한다. 시작이 실패하면 포트를 닫고 파일을 지운다.
	 */
	public synchronized void startDaemon() throws IBException
	{
		try
		{
			// The daemon class needs a no-arg constructor. An IBException thrown by it is rethrown
			// unchanged.
			daemon = daemonClass.getDeclaredConstructor().newInstance();
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			if(cause instanceof IBException)
			{
				throw (IBException) cause;
			}
			throw new SysException("cannot create " + daemonClass.getName(), cause);
		}
		catch (ReflectiveOperationException e)
		{
			throw new SysException("cannot create " + daemonClass.getName(), e);
		}

		// 시작(인증 재시도 등)이 오래 걸려도 종료할 수 있도록 포트를 먼저 연다.
		try
		{
			// Port 0 picks a free port. The backlog is one connection, and only loopback is bound.
			server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			// The port is written as plain ASCII digits. deleteOnExit removes the file when the
			// JVM ends normally.
			Files.write(portFile.toPath(), Integer.toString(server.getLocalPort()).getBytes(StandardCharsets.US_ASCII));
			portFile.deleteOnExit();
		}
		catch (IOException e)
		{
			throw new SysException("cannot open the shutdown port: " + e.getMessage(), e);
		}
		logger.info("{} shutdown port {} written to {}", daemonClass.getSimpleName(), server.getLocalPort(), portFile.getAbsolutePath());

		Thread listener = new Thread(this::listen, "IBDaemonListener");
		// 리스너만 남으면 프로세스는 끝난다.
		listener.setDaemon(true);
		listener.start();

		try
		{
			daemon.start();
		}
		catch (IBException | RuntimeException e)
		{
			// On failure the port file and socket are removed, and the listener then sees the
			// closed server and returns.
			portFile.delete();
			try
			{
				server.close();
			}
			catch (IOException ignore)
			{
			}
			throw e;
		}
	}

	/**
	 * 종료 요청을 기다린다. 요청이 오면 데몬 스레드가 아닌 스레드에서 종료를 마친다.
	 */
	private void listen()
	{
		while(true)
		{
			try
			{
				Socket socket = server.accept();
				// A client that sends nothing times out after 10 s. The timeout is logged and the
				// listener goes back to accepting.
				socket.setSoTimeout(10000);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
				// Any other line closes the connection and waits for the next one.
				if(CMD_SHUTDOWN.equals(in.readLine()))
				{
					Thread th = new Thread(() -> shutdown(socket), "IBDaemonShutdown");
					// 리스너(데몬 스레드)에서 물려받은 설정을 바꿔, 종료를 마칠 때까지 프로세스가 남게 한다.
					th.setDaemon(false);
					th.start();
					// The listener stops after the first shutdown request.
					return;
				}
				socket.close();
			}
			catch (IOException e)
			{
				if(server.isClosed())
				{
					return;
				}
				logger.error("IOException occurred on the shutdown port.", e);
			}
		}
	}

	private void shutdown(Socket socket)
	{
		logger.info("{} shutdown requested.", daemonClass.getSimpleName());
		try
		{
			daemon.shutdown();
		}
		catch (RuntimeException e)
		{
			// 시작 도중의 종료 요청 등: 기록하고 프로세스는 끝낸다.
			logger.error("RuntimeException occurred when shutting down " + daemonClass.getSimpleName(), e);
		}
		portFile.delete();
		// The reply is sent only after daemon.shutdown() and the file deletion, so the requester's
		// wait covers the whole shutdown.
		try (Socket s = socket; OutputStream out = s.getOutputStream())
		{
			out.write((RES_DONE + "\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			server.close();
		}
		catch (IOException e)
		{
			logger.error("IOException occurred when answering the shutdown request.", e);
		}
		// This ends the JVM even if non-daemon threads of the daemon are still running.
		System.exit(0);
	}

	/**
	 * 작업 폴더의 포트 파일로 실행중인 데몬에 종료를 요청하고 끝날 때까지 기다린다.
	 * 실행중인 데몬이 없으면 SysException.
	 */
	public void shutdownDaemon() throws SysException
	{
		int port;
		try
		{
			// trim lets the file end with a newline.
			port = Integer.parseInt(new String(Files.readAllBytes(portFile.toPath()), StandardCharsets.US_ASCII).trim());
		}
		catch (IOException | NumberFormatException e)
		{
			throw new SysException("no running " + daemonClass.getSimpleName() + " (" + portFile.getAbsolutePath() + " unreadable)", e);
		}

		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port))
		{
			socket.getOutputStream().write((CMD_SHUTDOWN + "\n").getBytes(StandardCharsets.US_ASCII));
			socket.getOutputStream().flush();
			// There is no read timeout here, so this waits as long as the shutdown takes. A
			// connection closed without a reply gives null and a SysException.
			String res = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
			if(!RES_DONE.equals(res))
			{
				throw new SysException(daemonClass.getSimpleName() + " on port " + port + " did not confirm the shutdown: " + res);
			}
		}
		catch (IOException e)
		{
			throw new SysException("no running " + daemonClass.getSimpleName() + " on port " + port, e);
		}
		logger.info("{} on port {} is terminated.", daemonClass.getSimpleName(), port);
	}
}
