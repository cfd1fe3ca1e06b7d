/*
 * Repeatedly calls the RPTDBHandler's deleteIta for one database, inside a configured daily time
 * window. run keeps connecting while the process is not shut down and ITA.doWork is set, and calls
 * initializeDB after the first successful connection. It then loops checkWorkingTime and either
 * deleteItaFromTran or a sleep. Deletion is attempted only when auUseIta, set through setAuUseIta,
 * and the que.use.rpt setting are both true. When the handler is neither shared nor keep-alive,
 * the connection is closed after each pass, and the outer loop reconnects.
 */
package ib.ita.worker;

import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.constant.ConfigConst;
import ib.frame.constant.IBConst;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.ita.db.RPTDBHandler;
import ib.ita.main.ITA;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranDeleter extends IBDBThread
{
    static final Logger      logger                 = LoggerFactory.getLogger(TranDeleter.class);

    private RPTDBHandler     dbHandler              = null;

    private boolean          auUseIta;
    private boolean          cfUseItaRpt;          
   
    /**
     * Set when run starts and after each deletion attempt; deleteItaFromTran compares it with the
     * current time to space deletions by cfTranDeleteInterval.
     */
    private long             lastDeleteTime         = 0;
    private long             currWorkTime           = 0;

    private String           cfTranDeleteStartTime;
    private String           cfTranDeleteEndTime;
    private int              cfTranDeleteInterval;
    private boolean          isTranDeleterWorkingTime = false;
    
    public TranDeleter ()
    {
    }

    public TranDeleter (ThreadGroup tg, String name)
    {
        super(tg, name);
    }

    public void setAuUseIta (boolean auuseIta)
    {
        auUseIta = auuseIta;
    }
    
    public void init () throws IBException
    {
        super.init();
        readITACF();
        readDBMSCF();
    }
    
    private void readITACF () throws IBException
    {
        try {
            String temp = StringUtil.nvl(itaConf.get("que.use.rpt", "1"));
            cfUseItaRpt = ConvertUtil.toBoolean(temp);

            // The start and end times are trimmed so that surrounding blanks do not break the
            // five-character check in checkWorkingTime.
            cfTranDeleteStartTime = itaConf.get("runtime.trandeleter.start", "00:00")
                .trim();
            cfTranDeleteEndTime = itaConf.get("runtime.trandeleter.end", "24:00")
                .trim();
            cfTranDeleteInterval = itaConf.getInt("trandeleter.interval", 60) * ConfigConst.SECONDS;
        } catch (Exception e) {
            throw new SysException(e.getMessage(), e);
        }
    }

    private void readDBMSCF () throws IBException
    {
        dbHandler = RPTDBHandler.getDBHandler(cfDbIndex);
    }

    public void shutdown ()
    {
        if (dbHandler != null)
            dbHandler.close();
        logger.info("showdown is ok.");
    }

    public boolean connectDB ()
    {
        try {
            logger.debug("Trying DB connection...");
            isConnectedDB = dbHandler.connect();
            if (!isConnectedDB)
                return false;
            logger.debug("DB connection established.");
            return true;
        } catch (DBException e) {
            logger.error("DBException occurred when connecting database.", e.getRootCause());
            if (dbHandler != null)
                dbHandler.close();
            isConnectedDB = false;
            return false;
        } catch (Exception e) {
            logger.error("Exception occurred when connecting database.", e);
            if (dbHandler != null)
                dbHandler.close();
            isConnectedDB = false;
            return false;
        }
    }

    /**
     * Called from run after a successful connection until it succeeds once; the ITA table is
     * created only when both flags are set. On failure it closes the handler and clears
     * isConnectedDB, so run sleeps, reconnects and tries again.
     */
    public boolean initializeDB ()
    {
        try	{
			if (auUseIta && cfUseItaRpt) {
				dbHandler.createItaTable();
			}

			logger.info("DB connection established successfully.");
			return true;
		} catch (DBException e) {
			logger.error("DBException occurred when initializing database.",
					e.getRootCause());
			if (dbHandler != null)
				dbHandler.close();
			isConnectedDB = false;
			return false;
		} catch (IBException e) {   
			logger.error("IBException ",
					e.getRootCause());
			if (dbHandler != null)
				dbHandler.close();
			isConnectedDB = false;
			return false;
		}


    }

    public void run ()
    {
        // Stays true until initializeDB succeeds, so table setup is retried after each reconnect
        // until it works and then never again.
        boolean isFirstRun = true;
        logger.debug("running normally...");
        // Starting the clock here means the first deletion waits a full cfTranDeleteInterval after
        // the thread starts.
        lastDeleteTime = System.currentTimeMillis();
        while (!isInterrupted()) {
            refreshLastWorkTime ();
            if (ITA.isShutdown) {
                logger.info("shutdown now...");
                break;
            }

            // While doWork is false, the thread only sleeps and does not touch the database.
            if (!ITA.doWork) {
                logger.debug("HA not doWorking...");
                ThreadUtil.sleep(cfRetryInterval);
                continue;
            }

            if (!isConnectedDB && !connectDB()) {
                ThreadUtil.sleep(cfRetryInterval);
                continue;
            }

            if (isFirstRun) {
                if (!initializeDB()) {
                    ThreadUtil.sleep(cfRetryInterval);
                    continue;
                }
                isFirstRun = false;
            }

            while (isConnectedDB && ITA.doWork) {
                refreshLastWorkTime ();
                if (ITA.isShutdown) {
                    logger.info("shutdown now...");
                    // This break only leaves the inner loop; the outer loop checks the flag again
                    // and ends the thread.
                    break;
                }
				if (!dbHandler.isConnected()) {
					isConnectedDB = false;
					logger.info("disconnected DB...");
					break;
				}

                checkWorkingTime ();
                if ( isTranDeleterWorkingTime )
                {
                    deleteItaFromTran();
                }
                else
                {
                    logger.debug("this is not the time to run...");
                    // Outside the window, a connection that is neither shared nor keep-alive is
                    // closed, so the outer loop reconnects once the inner loop ends.
                    if ( !dbHandler.getDbShareYn() && !dbHandler.getKeepAlive() ) {
                        dbHandler.close();
                        isConnectedDB = false;
                    }
                    ThreadUtil.sleep(cfTranDeleteInterval);
                }
            }
        }
    }

    public void checkWorkingTime ()
    {

        // Both times must be five characters, such as "09:00" and "18:00", to reach DateUtil. If
        // both are empty, the deleter always runs. Any other mix, such as "9:00" with "18:00",
        // makes the deleter never run.
        if ((cfTranDeleteStartTime.length() == 5) && (cfTranDeleteEndTime.length() == 5))
        {
            isTranDeleterWorkingTime = DateUtil.isWorkingTime(
                    cfTranDeleteStartTime, cfTranDeleteEndTime);
        }
        else if (cfTranDeleteStartTime.equals("")
                && cfTranDeleteEndTime.equals(""))
        {
            isTranDeleterWorkingTime = true;
        }
        else
        {
            isTranDeleterWorkingTime = false;
        }
    }

    private int deleteItaFromTran ()
    {
        int rptCnt = 0;
        currWorkTime = System.currentTimeMillis();
        // The method sleeps after every call, so it is entered about once per interval, but it
        // deletes only when at least cfTranDeleteInterval has passed since lastDeleteTime.
        if (currWorkTime - lastDeleteTime >= cfTranDeleteInterval) {

			try {
				if (auUseIta && cfUseItaRpt) {

					// DB Type 별로 처리하기
					int dbIndex = getDbIndex();
					dbConf = IBConfiguration.getInstance("db.cf");
					int dbType = dbConf.getInt("db" + dbIndex + ".type",
							IBConst.DBMS_ORACLE);

					// Deletion is done only for database types 3 and 4; for other types nothing is
					// deleted, but lastDeleteTime still advances.
					switch (dbType) {
					case IBConst.DBMS_MYSQL:
					case IBConst.DBMS_MARIADB:
						rptCnt = dbHandler.deleteIta();
						logger.debug("ITA deleted from tran table.");
						break;

					default:
						break;
					}
				}

			} catch (DBException e) {
				// A DB failure drops the connection so that run reconnects; the other two
				// exceptions leave it open. No errors are logged once shutdown has begun.
				if (!ITA.isShutdown)
					logger.error(
							"DBException occurred when deleting ITA from tran table.",
							e.getRootCause());
				if (dbHandler != null)
					dbHandler.close();
				isConnectedDB = false;
			} catch (SysException e) {  
				if (!ITA.isShutdown)
					logger.error(
							"SysException occurred when deleting ITA from tran table.",
							e.getRootCause());         
			} catch (ConfigurationException e) { 
				if (!ITA.isShutdown)
					logger.error(
							"ConfigurationException occurred when deleting ITA from tran table.",
							e.getRootCause());
			}
            // Advanced even after a failure, so a failed attempt is not retried before another
            // full interval has passed.
            lastDeleteTime = System.currentTimeMillis();
        }
        if ( !dbHandler.getDbShareYn() && !dbHandler.getKeepAlive() ) {
            dbHandler.close();
            isConnectedDB = false;
        }
        ThreadUtil.sleep(cfTranDeleteInterval);
        
        return rptCnt;
    }

}
