/*
 * Starts the user callback on a daily schedule. init builds a UserTimerTask from the database
 * index and count given through setDbIdx and setDbCount. Those setters must therefore be called
 * before init, or the task gets -1 for both. run computes today's runtime.userscheduler.start time
 * and hands the task to a new Timer at a fixed rate of userscheduler.interval minutes. It then
 * returns while the Timer's own thread keeps firing the task.
 */
package ib.ita.worker;

import ib.frame.conf.IBConfiguration;
import ib.frame.constant.ConfigConst;
import ib.frame.exception.IBException;
import ib.frame.util.DateUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserScheduler extends IBThread
{
    static final Logger      logger        = LoggerFactory.getLogger(UserScheduler.class);
    
    private UserTimerTask    userTimerTask = null;
    
    private IBConfiguration  itaConf       = null;
    private int              cfInterval    = 0;
    private String           cfRuntime     = null;
    
    private int                  cfDbIndex   = -1;
    private int                  cfDbCount   = -1;

    public UserScheduler () throws IBException
    {
    }

    public UserScheduler (ThreadGroup tg, String name) throws IBException
    {
        super(tg, name);
    }

    public void init () throws IBException
    {
        super.init();
        
        userTimerTask = new UserTimerTask(cfDbIndex, cfDbCount);
        
        itaConf    = IBConfiguration.getInstance("ita.cf");
        cfInterval = itaConf.getInt("userscheduler.interval", ConfigConst.DEFAULT_USERSCHEDULER_INTERVAL) * 60;   // seconds
        cfRuntime  = itaConf.get("runtime.userscheduler.start", "02:00");
        logger.info("User scheduler is initiated.");
    }

    public void setDbIdx(int cfDbIdx)
    {
        this.cfDbIndex = cfDbIdx;
    }
    
    public void setDbCount(int cfDbCount)
    {
        this.cfDbCount = cfDbCount;
    }
    public int getDbIdx()
    {
        return this.cfDbIndex;
    }
    public void shutdown ()
    {
        userTimerTask.shutdown();
    }

    public void run ()
    {
        String firstTime = null;
        try {
            firstTime = DateUtil.getCurrentDateString();
            // Characters 0-1 and 3-4 of the HH:MM runtime give hour and minute, so "02:00" appends
            // "0200" to the date.
            firstTime = firstTime + cfRuntime.substring(0, 2);
            firstTime = firstTime + cfRuntime.substring(3, 5);
            firstTime = firstTime + "00";
        } catch (IBException e) {
            logger.error("IBException occurred when running daily statistics scheduler.", e.getRootCause());
        }
        String yearString = firstTime.substring(0, 4);
        String monthString = firstTime.substring(4, 6);
        String dayString = firstTime.substring(6, 8);
        String hourString = firstTime.substring(8, 10);
        String minString = firstTime.substring(10, 12);
        String secString = firstTime.substring(12, 14);

        int year = Integer.parseInt(yearString);
        int month = Integer.parseInt(monthString) - 1;
        int day = Integer.parseInt(dayString);
        int hour = Integer.parseInt(hourString);
        int min = Integer.parseInt(minString);
        int sec = Integer.parseInt(secString);

        Timer timer = new Timer();

        Calendar date = new GregorianCalendar();

        date.set(year, month, day, hour, min, sec);

        // If today's start has already passed, Timer runs the task at once and catches up missed
        // periods. For example, with start 02:00 and a one-day period, a run at 03:00 is 3600000
        // ms late and UserTimerTask skips it, so the next real run is the following 02:00.
        timer.scheduleAtFixedRate(userTimerTask, date.getTime(), cfInterval*ConfigConst.SECONDS);
    }

}
