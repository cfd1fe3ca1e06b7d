/*
 * Command-line entry point that starts or stops the daemon through IBDaemonManager, keyed by
 * StartupDaemon, or prints version text. main first requires logback.xml in ./conf and exits with
 * status 1 before examining any argument if it is not found. "-stop" shuts the daemon down,
 * "-version" prints the version, and anything else registers the crypto provider and starts the
 * daemon. isShutdown and doWork are public static flags; in this class only a failed startup sets
 * isShutdown.
 */
package ib.ita.main;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import ib.frame.crypto.ProviderUtil;
import ib.frame.daemon.IBDaemonManager;
import ib.frame.exception.SysException;
import ib.ita.daemon.StartupDaemon;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ITA 서비스를 시작/중지
 * 
 * <pre>
 * 이 모듈은 StartupDaemon 을 대신해서 ITA를 구동시키는 모듈이다.
 * 이 모듈을 실행하면 StartupDaemon 이 동작하게 된다.
 * </pre>
 * 
 */
public class ITA
{
	/** 로거 */
	static final Logger logger = LoggerFactory.getLogger(ITA.class);
	
	/** ITA 작업 종료 신호 */
	public static boolean isShutdown = false;
	
	/** 작업 대기중 플래그 */
	public static boolean doWork = false;
		
	/** 데몬 관리 객체 */
	private IBDaemonManager daemonManager = null;
	
	/** 
	 * ITA를 시작한다. 
	 */
	public void startupDaemon()
	{
		logger.debug("ITA daemon started.");
		
		try
		{
			// The provider is registered here before the daemon starts; main also calls
			// addProvider just before calling this method.
			ProviderUtil.addProvider();			

			daemonManager = IBDaemonManager.getInstance(StartupDaemon.class);
			daemonManager.startDaemon();
		}
		catch (Exception e)
		{
			logger.error("Exception occurred when ITA starting...", e);	
			
			isShutdown = true;
			// Any startup failure logs the error and then ends the whole JVM with status -1.
			System.exit(-1);
		}
	}
	
	/** 
	 * ITA를 종료한다.
	 */
	public void shutdownDaemon()
	{
		try
		{
			// Stopping fetches the manager by the same StartupDaemon class used for starting.
			daemonManager = IBDaemonManager.getInstance(StartupDaemon.class);
			daemonManager.shutdownDaemon();
		}
		catch (SysException e)
		{
			logger.error("SysException occurred when ITA shutdown calling...", e);
		}
		catch (Exception e)
		{
			logger.error("Exception occurred when ITA shutdown calling...", e);		
		}
	}
	
	/**
	 *  ITA Version 표시한다.
	 */
	public void version()
	{
		System.out.println("  ITA Version 1.1.4 (built Wed. Aug 19 10:00:00 KST 2022) ");
		System.out.println("  Sample Software Inc. ");
	}

	
	/**
	 * 서버 실행
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		ITA ita = new ITA();

		File dir = new File("./conf");  
		// listFiles returns null when ./conf is missing or is not a directory, which is then
		// treated as no logging configuration.
		File[] files = dir.listFiles();  
		Pattern pattern = Pattern.compile("logback.xml");
		boolean isPropertiesFile = false;
				
		if(files != null)
		{
			for(File file : files)
			{
				Matcher m = pattern.matcher(file.getName());
				if(m.matches())
				{
					isPropertiesFile = true;
					break;
				}
			}
		}

		if(isPropertiesFile)
		 {
			LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
			JoranConfigurator configurator = new JoranConfigurator();
	        configurator.setContext(lc);
	        // reset clears the default logging setup before ./conf/logback.xml is applied; if
	        // applying fails, the trace is printed and startup continues.
	        lc.reset();
		    try {
				configurator.doConfigure("./conf/logback.xml");
			} catch (JoranException e) {
				e.printStackTrace();
			}	    	
		 }
		 else 
		 {
			 System.out.println("logback.xml is not exist ... retry.");
			 System.exit(1);
		 }
		
		// Only the first argument is examined, and extra arguments are ignored.
		if(args.length>0 && args[0].equals("-stop"))
		{
			ita.shutdownDaemon();
		}
		else if(args.length>0 && args[0].equals("-version"))
		{
			ita.version();
		}
		else
		{
			ProviderUtil.addProvider();				
			ita.startupDaemon();
		}
		
	}
}
