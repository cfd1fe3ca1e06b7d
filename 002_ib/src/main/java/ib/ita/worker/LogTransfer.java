/*
 * Repeatedly calls RPTDBHandler.moveItaToLog within a configured daily time window, at most once
 * per logtransfer.interval. init reads the window and interval from ita.cf after the inherited
 * setup, then obtains the handler for the inherited DB index. run keeps going while ITA.doWork
 * holds: it reconnects when the connection drops, creates the ITA table once after the first
 * connection, and then either moves records or idles. Table creation and moves happen only when
 * setAuUseIta(true) was called and que.use.rpt is enabled.
 */
package ib.ita.worker;

import ib.frame.constant.ConfigConst;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.ita.db.RPTDBHandler;
import ib.ita.main.ITA;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogTransfer extends IBDBThread
{

	final static Logger logger = LoggerFactory.getLogger(LogTransfer.class);

	private RPTDBHandler dbHandler = null;
	private boolean auUseIta;
	private boolean	cfUseItaRpt;
	/**
	 * Set when run starts, so the first move comes one interval later rather than at once.
	 */
	private long lastMoveTime = 0;
	private long currWorkTime = 0;

	private String cfLogMoveStartTime;
	private String cfLogMoveEndTime;
	private int cfLogMoveInterval;

	/**
	 * Recomputed by checkWorkingTime on every inner-loop pass.
	 */
	private boolean isLogMoveWorkingTime = false;


	public LogTransfer ()
	{
	}

	public LogTransfer ( ThreadGroup tg, String name)
	{
		super(tg, name);
	}

	public void setAuUseIta(boolean auuseIta) {
		auUseIta = auuseIta;
	}

	public void init() throws IBException
	{
		super.init();

		readITACF();
		readDBMSCF();
	}

	private void readITACF() throws IBException
	{
		try {
			// Defaults to "1" when the key is absent.
			String temp = StringUtil.nvl(itaConf.get("que.use.rpt", "1"));
			cfUseItaRpt = ConvertUtil.toBoolean(temp);
			// Trimmed so that surrounding spaces do not break the five-character check in
			// checkWorkingTime.
			cfLogMoveStartTime = itaConf.get("runtime.logtransfer.start", "00:00").trim();
			cfLogMoveEndTime = itaConf.get("runtime.logtransfer.end", "24:00").trim();
			// Given in seconds and scaled by ConfigConst.SECONDS; the result is compared with
			// millisecond differences in moveToLogTable and also used as the sleep between passes.
			cfLogMoveInterval = itaConf.getInt("logtransfer.interval", 60) * ConfigConst.SECONDS;

		}
		catch( Exception e ) {
			throw new SysException(e.getMessage(), e);
		}
	}

	private void readDBMSCF() throws IBException
	{
		dbHandler = RPTDBHandler.getDBHandler(cfDbIndex);
	}

	public void shutdown()
	{
		if ( dbHandler != null ) {
			dbHandler.close();
		}
		logger.info("showdown is ok.");
	}

	public boolean connectDB()
	{
		try {
			logger.debug("Trying DB connection...");

			// A false result is returned without closing the handler; run then sleeps and retries.
			isConnectedDB = dbHandler.connect();

			if( isConnectedDB != true ) {
				return isConnectedDB;
			}

			logger.debug("DB connection established.");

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
			logger.error("Exception occurred when connecting database.", e);
			if ( dbHandler != null ) {
				dbHandler.close();
			}

			isConnectedDB = false;

			return false;
		}
	}


	public boolean initializeDB()
	{
		try {
			// Table creation is skipped when either flag is off, yet the method still returns true
			// so the first-run step completes.
			if ( auUseIta && cfUseItaRpt) {
				dbHandler.createItaTable();
			}

			logger.info("DB connection established successfully.");
			return true;
		}
		catch (DBException e) {
			logger.error("DBException occurred when initializing database.", e.getRootCause());
			if ( dbHandler != null ) {
				dbHandler.close();
			}

			isConnectedDB = false;

			return false;
		}

		catch (IBException e) {
			logger.error("IBException ", e.getRootCause());
			if ( dbHandler != null ) {
				dbHandler.close();
			}

			isConnectedDB = false;
			return false;
		}

	}



	public void run()
	{
		boolean isFirstRun = true;
		
		logger.debug("running normally...");
		
		lastMoveTime = System.currentTimeMillis();
	
		// isFirstRun is local, so initializeDB runs once per run call, after the first successful
		// connection; if it fails, the thread sleeps and retries from the top.
		while (!isInterrupted()) {
			refreshLastWorkTime();
			
			if ( ITA.isShutdown ) {
				logger.info("shutdown now...");
				break;
			}

			// While doWork is off, the thread only sleeps, and its last-work time is still
			// refreshed each pass.
			if ( ITA.doWork != true ) {
				logger.debug("HA not doWorking...");
				ThreadUtil.sleep(cfRetryInterval);
				continue;
			}

						
			if ( !isConnectedDB ) {
				if ( ! connectDB() ) {
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				}
			}

			if ( isFirstRun ) {
				if ( ! initializeDB() ) {
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				}
				isFirstRun = false;
			}

			/* working */
			while ( isConnectedDB && (ITA.doWork == true) ) {
				refreshLastWorkTime();
				if ( ITA.isShutdown ) {
					logger.info("shutdown now...");
					break;
				}

				if( !dbHandler.isConnected() ){
					isConnectedDB = false;
					logger.info("disconnected DB...");

					break;
				}	
				checkWorkingTime();
				if ( isLogMoveWorkingTime )
				{
					moveToLogTable();
				}
				else
				{
					logger.debug("this is not the time to run...");
					// Outside the window, a connection that is neither shared nor keep-alive is
					// released rather than held idle, which also ends the inner loop until the
					// next reconnect.
					if( !dbHandler.getDbShareYn() && !dbHandler.getKeepAlive() ) {
						dbHandler.close();
						isConnectedDB = false;
					}
					ThreadUtil.sleep(cfLogMoveInterval);
				}
			}
		}
	}

	public void checkWorkingTime()
	{
		// Both values must be exactly five characters, such as "09:00". Both empty means always
		// working. Any other mix, such as "9:00" or only one empty, means never working.
		if ( cfLogMoveStartTime.length() == 5  && cfLogMoveEndTime.length() == 5 ) {
			isLogMoveWorkingTime = DateUtil.isWorkingTime(cfLogMoveStartTime, cfLogMoveEndTime);
		} else if ( cfLogMoveStartTime.equals("") && cfLogMoveEndTime.equals("")){
			isLogMoveWorkingTime = true;
		} else {
			isLogMoveWorkingTime = false;
		}
	}

	private int moveToLogTable()
	{
		int rptCnt = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss.sss");

		currWorkTime = System.currentTimeMillis() ;
		// Example: with a 60 s interval, the first call right after run starts sees an elapsed
		// time near zero, skips the move and sleeps 60 s; the next call passes the check and
		// moves.
		if ( (currWorkTime - lastMoveTime) >= cfLogMoveInterval ) {
			if ( auUseIta && cfUseItaRpt) {
				try {
					rptCnt += dbHandler.moveItaToLog();
					logger.debug("ITA move log table.");
				}
				catch (DBException e) {
					// Errors are not logged during shutdown. A DBException also drops the
					// connection so run reconnects, while a SysException keeps it.
					if ( !ITA.isShutdown ) logger.error("DBException occurred when moving ITA log table.", e.getRootCause());
					if ( dbHandler != null ) {
						dbHandler.close();
					}
					isConnectedDB = false;
				}
				catch (SysException e) {
					if ( !ITA.isShutdown ) logger.error("SysException occurred when moving ITA log table.", e.getRootCause());
				}
			}

			// Updated even after a failed move, so the next attempt waits a full interval.
			lastMoveTime = System.currentTimeMillis() ;
		}

		if( !dbHandler.getDbShareYn() && !dbHandler.getKeepAlive() ) {
			dbHandler.close();
			isConnectedDB = false;
		}
		// Each call sleeps one interval whether or not a move happened.
		ThreadUtil.sleep(cfLogMoveInterval);

		return rptCnt;
	}
}
