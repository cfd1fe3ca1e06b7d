/*
 * Runs two repeating jobs on one non-daemon Timer that run() creates. The block-file task first
 * fires one authban interval from now and then repeats at that interval. When db.bancheck is "1",
 * which is the default, a ban-list task also starts five seconds after run(). The constructor
 * reads both configurations and initialises the block-file task, so run() only has to schedule.
 * shutdown() cancels the timer that run() created.
 */
package ib.ita.worker;

import ib.frame.conf.IBConfiguration;
import ib.frame.constant.ConfigConst;
import ib.frame.exception.IBException;

import java.util.Calendar;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockFileScheduler extends IBThread
{
	static final Logger logger = LoggerFactory.getLogger(BlockFileScheduler.class);
	
	BlockFileTimerTask  blockFileTimerTask 	= null;
	
	private DBBanListSelectTask dbBanListSelectTask = null;
	
	private IBConfiguration itaConf = null;
	private IBConfiguration dbConf;

	private int         	cfAuthbanInterval 	= 0;
	private boolean 		isUseBanListSelect;
	private int				cfBanListSelectInterval = 0;
	
	private Timer timer;
	
	public BlockFileScheduler() throws IBException 
	{
		blockFileTimerTask = new BlockFileTimerTask();
		blockFileTimerTask.init();

		itaConf = IBConfiguration.getInstance("ita.cf");
		// Minutes from config become seconds; authban.interval 5 gives 300, and run() divides by
		// 60 again to get a 5-minute first delay.
		cfAuthbanInterval = itaConf.getInt("authban.interval", ConfigConst.DEFAULT_AUTHBAN_INTERVAL) * 60;

		dbConf = IBConfiguration.getInstance("db.cf");
		
		String banCheck = dbConf.get("db.bancheck", "1");
		isUseBanListSelect = "1".equals(banCheck);
		if(isUseBanListSelect) cfBanListSelectInterval = dbConf.getInt("db.bancheck.interval", 60);
		
		logger.info("blockfile scheduler is initiated.");
	}
	@Override
	public void init() throws IBException 
	{
		super.init();
	}

	public void shutdown() 
	{
		timer.cancel();
		blockFileTimerTask.shutdown();
	}
	
	@Override
	public void run() {
		//Create timer with daemon false
		timer = new Timer();
		// initialize from cf
		Calendar date = Calendar.getInstance();
		date.add(Calendar.MINUTE, cfAuthbanInterval / 60);
		timer.scheduleAtFixedRate(blockFileTimerTask, date.getTime(), cfAuthbanInterval * ConfigConst.SECONDS);
		
		if(isUseBanListSelect) {
			try {
				dbBanListSelectTask = new DBBanListSelectTask();
			} 
			catch (IBException e) {
				// If the ban-list task cannot be built, the failure is only logged and that job is
				// not scheduled, while the block-file job keeps its schedule.
				logger.info("Can not banlist scheduler init.", e);
			}
			date = Calendar.getInstance();
			date.add(Calendar.SECOND, 5);
			if (dbBanListSelectTask != null) {
				timer.scheduleAtFixedRate(dbBanListSelectTask, date.getTime(), cfBanListSelectInterval * ConfigConst.SECONDS);
			}
		}
	}
	
}
