/*
 * Schedules the statistics jobs at a configured time of day. activate turns today's
 * runtime.statscheduler.start value into a first-run time and derives the delay from now. It then
 * gives one StatisticsJobThread per database index to a single-thread scheduled executor, at a
 * fixed rate of statscheduler.interval minutes. Because there is one worker thread, the
 * per-database jobs run one after another and never at the same time. init must run before
 * activate, and the constructor does this.
 */
package ib.ita.worker;

import ib.frame.conf.IBConfiguration;
import ib.frame.constant.ConfigConst;
import ib.frame.exception.IBException;
import ib.frame.util.DateUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsScheduler
{
    static final Logger logger                = LoggerFactory.getLogger(StatisticsScheduler.class);

    private final ScheduledExecutorService scheduler      =
        Executors.newSingleThreadScheduledExecutor();
    
    private int              dbCount            = 0;
    private boolean          useIta             = false;
    
    private IBConfiguration  itaConf            = null;
    private int              cfInterval         = 0;
    private String           cfRuntime          = null;

    public StatisticsScheduler (int dbCount, boolean useIta) throws IBException
    {
    	this.dbCount = dbCount;
    	this.useIta  = useIta;
    	
        init ();
    }

    public void init () throws IBException
    {
        itaConf = IBConfiguration.getInstance("ita.cf");
        // The interval is configured in minutes and multiplied by 60 to keep it in seconds;
        // activate turns that into milliseconds.
        cfInterval = itaConf.getInt("statscheduler.interval", ConfigConst.DEFAULT_STATSCHEDULER_INTERVAL) * 60;   // seconds
        cfRuntime = itaConf.get("runtime.statscheduler.start", "04:00");
        
    }


    public void activate () throws IBException
    {
        String firstTime = null;
        try {
            firstTime = DateUtil.getCurrentDateString();
            // The runtime is read as HH:MM, with characters 0-1 as the hour and 3-4 as the minute.
            // So "04:00" appends "0400", and with "00" the eight-character date becomes the
            // fourteen-character string split below.
            firstTime = firstTime + cfRuntime.substring(0, 2);
            firstTime = firstTime + cfRuntime.substring(3, 5);
            firstTime = firstTime + "00";
        } catch (IBException e) {
            logger.error("IBException occurred when running statistics scheduler.", e.getRootCause());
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

        Calendar date = new GregorianCalendar();

        date.set(year, month, day, hour, min, sec);

        long scheduledTime = date.getTimeInMillis();
        
        long currTime = System.currentTimeMillis();
        
        // This is negative when today's run time has already passed: the fixed-rate runs then start
        // at its next turn, and a run less than 30 minutes late still happens at once.
        long initialDelay = scheduledTime - currTime;
        // scheduleAtFixedRate rejects a period of zero or less, so statscheduler.interval must be
        // positive.
        long period = cfInterval * 1000L;
        // Example with a 1440-minute interval: at 04:10 the delay is -600000 and floorMod gives
        // 600000, under 1800000, so a run starts now and the next one is 85800000 ms away. At
        // 05:00 the lag is 3600000, so nothing runs until the next 04:00.
        boolean runNow = initialDelay < 0 && Math.floorMod(-initialDelay, period) < 1800000L;
        if (initialDelay < 0) initialDelay = Math.floorMod(initialDelay, period);
        
        logger.debug("initialDelay: {}", initialDelay);

        for(int i = 0 ; i < dbCount ; i++){
            StatisticsJobThread statJob = new StatisticsJobThread(i, useIta);

            if (runNow) scheduler.schedule(statJob, 0, TimeUnit.MILLISECONDS);
            // The delay and period are in milliseconds; the default 1440 minutes gives 86400000, once a day.
            scheduler.scheduleAtFixedRate(statJob, initialDelay, period, TimeUnit.MILLISECONDS);
        }
    }

    public void deactivate ()
    {
        // Stops the executor; under its default policy the periodic runs are not repeated after
        // this.
        scheduler.shutdown();
    }

}
