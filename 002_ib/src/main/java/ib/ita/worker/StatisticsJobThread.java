/*
 * Runs the statistics work for one configured database each time it is executed. It connects,
 * retrying after cfRetryInterval until it succeeds or ITA.isShutdown is set, creates the
 * statistics table and executes the statistics with the useIta flag. Once connected, it closes the
 * handler in a finally block. StatisticsScheduler reruns the same instance at a fixed rate, and
 * that closing leaves isConnectedDB false, so every later run starts with a fresh connectDB call.
 * The handler is looked up once, in init, which the constructor calls after storing the index.
 */
package ib.ita.worker;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.util.ThreadUtil;
import ib.ita.db.JSCDBHandler;
import ib.ita.main.ITA;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StatisticsJobThread extends IBThread
{
    static final Logger logger = LoggerFactory.getLogger(StatisticsJobThread.class);

    private JSCDBHandler dbHandler      = null;
    private boolean      isConnectedDB  = false;
    private int          cfDbIndex      = 0;
    private boolean      useIta         = false;

    public StatisticsJobThread (int dbIndex, boolean useIta) throws IBException
    {
        this.cfDbIndex = dbIndex;
        this.useIta    = useIta;

        init();
    }

    public void init () throws IBException
    {
        super.init();
        itaConf = IBConfiguration.getInstance("ita.cf");
        readDBMSCF();
        logger.debug("statistics thread is initiated.");
    }

    private void readDBMSCF () throws IBException
    {
        dbHandler = JSCDBHandler.getDBHandler(cfDbIndex);
    }

    public void shutdown ()
    {
        if (dbHandler != null)
           dbHandler.close();
        isConnectedDB = false;
        logger.info("statistics thread showdown is ok.");
    }

    /**
     * Returns true only when connect succeeds and creating the statistics table does not throw. On
     * a DB or IB exception the handler is closed and the flag cleared, so run sleeps and retries
     * instead of executing statistics on a half-set-up connection.
     */
    public boolean connectDB ()
    {
        try {
            logger.debug("Trying DB connection...");
            isConnectedDB = dbHandler.connect();
            if (!isConnectedDB)
                return false;
            logger.debug("DB connection established.");
            dbHandler.createStatisticsTable();
            logger.info("DB connection established successfully.");
            return true;
        } catch (DBException e) {
            logger.error("DBException occurred when connecting database.", e.getRootCause());
            if (dbHandler != null)
                dbHandler.close();
            isConnectedDB = false;
            return false;
        } catch (IBException e) {
            logger.error("IBException occurred when connecting database.", e.getRootCause());
            if (dbHandler != null)
                dbHandler.close();
            isConnectedDB = false;
            return false;
        }
    }

    public void run ()
    {                
        for (;;) {
            if (ITA.isShutdown) {
                logger.info("shutdown now...");
                return;
            }
            // When connectDB fails, the loop waits cfRetryInterval and checks the shutdown flag
            // again, so a database that never comes up keeps this run waiting until ITA.isShutdown
            // is set.
            if (!isConnectedDB && !connectDB()) {
                ThreadUtil.sleep(cfRetryInterval);
                continue;
            }
            if (isConnectedDB) {
                logger.info("disconnected db...");
                break;
            }
        }
        // Reached only with a connection; a shutdown without one returns from the loop above.
        try {
            dbHandler.executeStatistics(useIta);
            logger.info("Daily statistics data has been made successfully.");
        } catch (DBException e) {
            logger.error("DBException occurred when procesing statistics job thread.", e.getRootCause());
        } catch (IBException e) { 
            logger.error("IBException occurred when procesing statistics job thread.", e.getRootCause());
        } catch (Exception e) {
            logger.error("Exception occurred when procesing statistics job thread.", e);
        } finally {
            // Closing here, whatever the outcome, means no connection is kept between scheduled
            // runs.
            shutdown();
            isConnectedDB = false;
        }

    }

}
