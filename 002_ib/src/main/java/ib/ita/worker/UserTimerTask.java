/*
 * Timer task that runs the user callback for one database index and database count, skipping any
 * run that starts too long after its scheduled time. The callback object is fetched from
 * IBCallbackManager once, in the constructor, and reused for every run.
 */
package ib.ita.worker;

import ib.frame.exception.IBException;
import ib.ita.callback.IBCallbackManager;
import ib.ita.callback.IBUSCCallback;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UserTimerTask extends TimerTask
{
    static final Logger   logger           = LoggerFactory.getLogger(UserTimerTask.class);
    
    private int                  cfDbIndex   = 0;
    private int                  cfDbCount   = 1;
    
    private IBCallbackManager    callbackManager = null;
    private IBUSCCallback        uscCallback = null;

    public UserTimerTask (int dbIdx, int dbCount) throws IBException
    {
        this.cfDbIndex = dbIdx;
        this.cfDbCount = dbCount;
        this.callbackManager = IBCallbackManager.getInstance();
        this.uscCallback = callbackManager.getUscCallbackInstance();
    }
    
    public void shutdown ()
    {
        logger.info("showdown is ok.");
    }

    public void run ()
    {
        logger.debug("running normally...{}", cfDbIndex);

        
        // scheduledExecutionTime is when Timer meant this run to start, so the difference is how
        // late it began; catch-up runs for a start time long past are dropped this way.
        long interval = System.currentTimeMillis() - scheduledExecutionTime(); 
        if (interval >= 1800000L) {  // 30분 이상 늦어졌으면 이번 실행은 건너뜀.
            logger.debug("Too late, skip this execution, {}", interval);
            return;
        }

        
        try {
            uscCallback.run(cfDbIndex, cfDbCount);
            logger.info("user timertask has been performed successfully.");
        } catch (Exception e) {
            logger.error("Exception occurred when procesing user scheduler.", e);
        }  

    }
}
