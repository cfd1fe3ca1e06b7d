/*
 * Schedules one JobTimerTask on a java.util.Timer to first run today at the ita.cf start time and
 * then repeat every jobscheduler.interval minutes. Callers must set the DB index and the ITA flag
 * before init, because init builds the task from them. run only computes the first time and hands
 * the task to the timer, whose own thread then runs it.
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

/** <pre>
 * ita.cf 에 설정된 시작 시각부터 interval(분) 간격으로 task를 호출한다.
 *
 * </pre>
 *
 */

public class JobScheduler extends IBThread
{
	final static Logger logger = LoggerFactory.getLogger(JobScheduler.class);

	// Members
	private JobTimerTask job = null;
	/**
	 * Separate from the inherited itaConf and fetched again in init.
	 */
	private IBConfiguration itaConf = null;

	private int cfInterval = 0;

	private String cfRuntime = null;
	/**
	 * Stays -1 unless setDbIdx is called before init.
	 */
	private int cfDbIndex = -1;
	private boolean useIta = false;

	Timer timer = new Timer();

	public JobScheduler () throws IBException
	{
	}

	public JobScheduler ( ThreadGroup tg, String name ) throws IBException
	{
		super(tg, name);
	}

	@Override
	public void init () throws IBException
	{
		super.init();

		job = new JobTimerTask(cfDbIndex);
		job.setAuUseIta(useIta);
		job.init();

		itaConf = IBConfiguration.getInstance("ita.cf");

		// Converts minutes to seconds; run multiplies by ConfigConst.SECONDS again to get the
		// timer period.
		cfInterval = itaConf.getInt("jobscheduler.interval", ConfigConst.DEFAULT_JOBSCHEDULER_INTERVAL) * 60;
		cfRuntime = itaConf.get("runtime.jobscheduler.start", "04:00");

		logger.info("job scheduler is initiated.");

	}

	public void setDbIdx(int dbIndex) {

		cfDbIndex = dbIndex;
	}

	public int getDbIdx() {

		return cfDbIndex;
	}

	public void setAuUseIta(boolean useIta) {

		this.useIta = useIta;
	}

	/**
	 * Requires init to have run, since job is created there.
	 */
	public void shutdown () 
	{
		timer.cancel();
		job.shutdown();
	}

	@Override
	public void run () 
	{
		// When the flag is off, nothing is scheduled and the thread ends at once.
		if(useIta != true) {
			logger.info("No job is scheduled.");
			return;
		}
		
		String firstTime = null;
		try
		{
			firstTime = DateUtil.getCurrentDateString();
			// With "04:00", substring(0,2) gives "04" and substring(3,5) gives "00", so the
			// runtime must be in HH:mm form; the parsing below takes the date string as eight
			// yyyyMMdd characters.
			firstTime = firstTime + cfRuntime.substring(0, 2);
			firstTime = firstTime + cfRuntime.substring(3, 5);
			firstTime = firstTime + "00";
		}
		catch ( IBException e )
		{
			logger.error("IBException occurred when running job scheduler.", e.getRootCause());
		}

		String yearString = firstTime.substring(0, 4);
		String monthString = firstTime.substring(4, 6);
		String dayString = firstTime.substring(6, 8);
		String hourString = firstTime.substring(8, 10);
		String minString = firstTime.substring(10, 12);
		String secString = firstTime.substring(12, 14);

		int year = Integer.parseInt(yearString);
		// Calendar months are zero-based, so "07" becomes 6.
		int month = Integer.parseInt(monthString) - 1;
		int day = Integer.parseInt(dayString);
		int hour = Integer.parseInt(hourString);
		int min = Integer.parseInt(minString);
		int sec = Integer.parseInt(secString);

		Calendar date = new GregorianCalendar();
		// If this time has already passed today, fixed-rate scheduling runs the missed executions
		// right away; JobTimerTask.run skips those that are too late.
		date.set(year, month, day , hour, min, sec);
		timer.scheduleAtFixedRate(job, date.getTime(), cfInterval * ConfigConst.SECONDS);  // 기본 1일 (24 * 60 * 60 * 1000)

	}

}
