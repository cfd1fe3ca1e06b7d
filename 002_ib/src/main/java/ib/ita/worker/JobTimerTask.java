/*
 * Performs one scheduled job run. Each execution connects the JSCDBHandler for its DB index, logs
 * host, Java, OS and database details, calls moveItaToLogPast, and closes the connection again.
 * init must run before the first execution, because it reads retry.interval and obtains the
 * handler. isConnectedDB is reset at the end of every run, so each execution opens a fresh
 * connection.
 */
package ib.ita.worker;

import ib.frame.conf.IBConfiguration;
import ib.frame.constant.ConfigConst;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ThreadUtil;
import ib.ita.db.GDBConnector;
import ib.ita.db.JSCDBHandler;
import ib.ita.main.ITA;
import ib.ita.main.NetworkInfo;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JobTimerTask extends TimerTask
{
	final static Logger logger = LoggerFactory.getLogger(JobTimerTask.class);

	// Configuration
	protected IBConfiguration itaConf = null;

	private JSCDBHandler dbHandler = null;


	private boolean isConnectedDB = false;

	protected int cfRetryInterval = 0;

	private int cfDbIndex = 0;
	private boolean useIta = false;

	/**
	 * The index selects which JSCDBHandler readDBMSCF obtains.
	 */
	public JobTimerTask ( int dbIndex ) 
	{
		cfDbIndex = dbIndex;
	}

	public void setAuUseIta(boolean useIta) {

		this.useIta = useIta;
	}

	public void init() throws IBException
	{
		itaConf = IBConfiguration.getInstance("ita.cf");

		readITACF();
		readDBMSCF();

		logger.info("job timertask is initiated.");
	}

	private void readITACF() throws IBException
	{
		try {
			cfRetryInterval = itaConf.getInt("retry.interval", ConfigConst.DEFAULT_RETRY_INTERVAL) * ConfigConst.SECONDS;
		}
		catch( Exception e ) {
			// Any failure reading the value surfaces from init as a SysException.
			throw new SysException(e.getMessage(), e);
		}
	}

	private void readDBMSCF() throws IBException
	{ 	
		dbHandler = JSCDBHandler.getDBHandler(cfDbIndex);
	}


	/**
	 * Only closes the handler; JobScheduler.shutdown cancels the Timer before calling this.
	 */
	public void shutdown()
	{
		if ( dbHandler != null ) {
			dbHandler.close();
		}

		logger.info("job timertask shutdown is ok.");
	}

	public boolean connectDB()
	{
		try {

			logger.debug("Trying DB connection...");

			// A false result is returned without closing the handler; only exceptions close it.
			isConnectedDB = dbHandler.connect();

			if( isConnectedDB != true ) {
				return isConnectedDB;
			}

			logger.info("DB connection established successfully.");

			return true;
		}
		catch (DBException e) {
			logger.error("DBException occurred when connecting database.", e.getRootCause());
			if ( dbHandler != null ) {
				dbHandler.close();
			}
			isConnectedDB = false;

			return false;
		}
		catch (Exception e) {
			logger.error("IBException occurred when connecting database.", e);
			if ( dbHandler != null ) {
				dbHandler.close();
			}
			isConnectedDB = false;

			return false;
		}
	}

	public void run()
	{
		// This is how many milliseconds the run started after its planned time. For example, a
		// catch-up run planned for 04:00 that starts at 09:00 is 18,000,000 ms late and returns at
		// once.
		long interval = System.currentTimeMillis() - this.scheduledExecutionTime();
		if( interval >= 1800000L) { // 30분 지나면 skip 
			logger.debug("Too late, skip this execution, {}", interval);
			return;
		}
		
		// Retries every cfRetryInterval until connected or shut down; meanwhile the Timer thread
		// is blocked, so later executions wait.
		while (true) {
			if ( ITA.isShutdown ) {
				logger.info("shutdown now...");
				break;
			}

			if ( !isConnectedDB ) {
				if ( ! connectDB() ) {
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				}
			}

			if ( isConnectedDB ) {
				break;
			}
		}

		// getSystemInfo catches its own errors, so a failure there never stops the move step.
		getSystemInfo();

		try {
			if( useIta != true ) {
				// 패스
			} else {
				// 이관작업
				try {
					// Each failure type is only logged; nothing is retried until the next
					// scheduled run.
					dbHandler.moveItaToLogPast();
					logger.info("Moving of Past ITA has been performed successfully.");
				} catch(DBException e) {
					logger.error("DBException occurred when moving past ITA.", e.getRootCause());
				} catch(IBException e) {
					logger.error("IBException occurred when moving past ITA.", e.getRootCause());
				} catch(Exception e) {
					logger.error("Exception occurred when moving past ITA.", e);
				}
			}
		} catch(Exception e) {			
			logger.error("Master Exception occurred when procesing job timertask.", e);
		} finally {				
			// Runs whether or not the move succeeded, so isConnectedDB is false again before the
			// next execution.
			dbHandler.close();
			isConnectedDB = false;
		}
	}

	/**
	 * Gathers the local address, MAC address, Java version, OS name and version and the working
	 * directory path, and logs every ita.cf entry. It then opens each of the db.count connections
	 * in turn to read the product name and version.
	 */
	private void getSystemInfo() {

		try {
			InetAddress addr = InetAddress.getLocalHost();
			String auth_ip_addr = addr.getHostAddress();
			String auth_mac_addr = NetworkInfo.getMacAddress();

			Properties properties = System.getProperties();
			String jreInfo = properties.getProperty("java.version");
			String osInfo = properties.getProperty("os.name") + " " + properties.getProperty("os.version");
			String emmaInstallPath = new File(".").getAbsolutePath();

			IBConfiguration itaConf = IBConfiguration.getInstance("ita.cf");

			Properties itaProperties = itaConf.getProperties();
			for (Map.Entry<Object, Object> e : itaProperties.entrySet()) {
				logger.info("[ita.cf]" + " [" + e.toString() + "]");
			}

			IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
			int cfDbCount = dbConf.getInt("db.count", ConfigConst.DEFAULT_DB_COUNT);

			StringBuffer sb = new StringBuffer();
			for (int i = 0 ; i < cfDbCount ; i++) {
				Connection conn = null;
				try {
					conn = GDBConnector.getConnection(i);
					DatabaseMetaData dbmd = conn.getMetaData();
					// Each entry is the name, a space, the version and ";", so two working DBs
					// give two such entries. A DB that fails to connect is left out silently, and
					// its connection is still closed in finally.
					sb.append(dbmd.getDatabaseProductName()+" "+dbmd.getDatabaseProductVersion());
					sb.append(";");
				} catch(Exception ei) {
					//nothing
				} finally {
					if( conn != null ) {
						try {
							conn.close();
						} catch(Exception ei) {
							//nothing
						}
					}
				}
			}
			String dbInfo = sb.toString();

			logger.info("auth_ip_addr : "+auth_ip_addr);
			logger.info("auth_mac_addr : "+auth_mac_addr);
			logger.info("jreInfo : "+jreInfo);
			logger.info("osInfo : "+osInfo);
			logger.info("agentInstallPath : "+emmaInstallPath);
			logger.info("dbInfo : "+dbInfo);

		} catch (Exception e) {
			logger.error("Fail get systemInfo : ", e);
		}
	}
}
