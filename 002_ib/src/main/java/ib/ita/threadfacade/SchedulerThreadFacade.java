package ib.ita.threadfacade;

import ib.frame.conf.IBConfiguration;
import ib.frame.constant.ConfigConst;
import ib.frame.exception.IBException;
import ib.ita.worker.BlockFileScheduler;
import ib.ita.worker.JobScheduler;
import ib.ita.worker.StatisticsScheduler;
import ib.ita.worker.UserScheduler;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Starts and stops the per-DB job and user plan schedulers, the single block-file watcher and the
 * statistics scheduler.
 */
public class SchedulerThreadFacade {
	/** db count property*/
	private int cfDbCount = 1;
	/** useIta property*/
	private boolean useIta;
	private BlockFileScheduler blockFileScheduler = null;
	private HashMap<Integer, JobScheduler> mapJobScheduler = new HashMap<Integer, JobScheduler>();
	private HashMap<Integer, UserScheduler> mapUserScheduler = new HashMap<Integer, UserScheduler>();
	StatisticsScheduler statScheduler = null;
	/**
	 * Never assigned here; the per-DB job schedulers live in mapJobScheduler.
	 */
	JobScheduler jobScheduler = null;
	
	private ThreadGroup tgJobScheduler = new ThreadGroup("TG_JOBSCHEDULER");
	private ThreadGroup tgUserScheduler = new ThreadGroup("TG_USERSCHEDULER"); 
	
	/**
	 * 생성자 
	 * @param useIta useIta값 설정
	 */
	public SchedulerThreadFacade(boolean useIta) throws IBException {
		this.useIta = useIta;
		
		IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
		cfDbCount = dbConf.getInt("db.count", ConfigConst.DEFAULT_DB_COUNT);

		// Built in the constructor so runStatScheduler and shutdownStatScheduler never see null
		// after construction.
		statScheduler = new StatisticsScheduler(cfDbCount, useIta);
	}
	
	/**  대용량 Job Plan 처리 Thread Start
	 * @exception IBException {@link IBException}
	 */
	public boolean runJobScheduler() throws IBException {
		for (int i = 0; i < cfDbCount; i++) {
			// Job and user scheduler threads share the names "TH0", "TH1"...; only their thread
			// group tells them apart.
			JobScheduler newJobScheduler = new JobScheduler(tgJobScheduler, "TH" + i);
			newJobScheduler.setDbIdx(i);
			newJobScheduler.setAuUseIta(useIta);
			newJobScheduler.init();
			newJobScheduler.start();
			// Unlike the ITA workers, these start with no pause between threads and have no
			// restart check.
			mapJobScheduler.put(i, newJobScheduler);
		}
		
		return true;
	}
	
	/**  대용량 Job Plan 처리 Thread Shutdown
	 */
	public void shutdownJobScheduler() {
		Iterator<Integer> it = mapJobScheduler.keySet().iterator();
		
		while(it.hasNext()){
			int key = it.next();
			JobScheduler oldJobScheduler = mapJobScheduler.get(key);
			if(oldJobScheduler != null) {
				oldJobScheduler.interrupt();
				oldJobScheduler.shutdown();
				oldJobScheduler = null;
			}
		}
	}
	
	/**  대용량 UserPlan 처리 Thread Start
	 * @exception IBException {@link IBException}
	 */
	public boolean runUserScheduler() throws IBException {
		for (int i = 0; i < cfDbCount; i++) {
			UserScheduler newUserScheduler = new UserScheduler(tgUserScheduler, "TH" + i);
			newUserScheduler.setDbIdx(i);
			// Each user scheduler gets its own index plus the total DB count.
			newUserScheduler.setDbCount(cfDbCount);
			newUserScheduler.init();
			newUserScheduler.start();
			mapUserScheduler.put(i, newUserScheduler);
		}
		
		return true;
	}
	
	/**  대용량 UserPlan 처리 Thread Shutdown
	 */
	public void shutdownUserScheduler() {
		Iterator<Integer> it = mapUserScheduler.keySet().iterator();
		
		while(it.hasNext()){
			int key = it.next();
			UserScheduler oldUserScheduler = mapUserScheduler.get(key);
			if(oldUserScheduler != null) {
				oldUserScheduler.interrupt();
				oldUserScheduler.shutdown();
				oldUserScheduler = null;
			}
		}
	}
	
	/**
	 * UserPlan 과 JobPlan의 BlockFile 감시 Thread Start
	 * @exception IBException {@link IBException}
	 */
	public boolean runBlockFileScheduler() throws IBException {
		// BlockFile Scheduler Start
		if(blockFileScheduler == null) {
			// Created once; a second call is a no-op while the field is set, including after
			// shutdown.
			blockFileScheduler = new BlockFileScheduler();
			blockFileScheduler.init();
			blockFileScheduler.start();
		}
		return true;
	}
	
	/**
	 * UserPlan 과 JobPlan의 BlockFile 감시 Thread 상태 확인 - 현재는 start가 내부적으로 체크로직이 있음.
	 * @exception IBException {@link IBException}
	 */
	public boolean checkBlockFileScheduler() throws IBException {
		// Checking does not restart a stopped watcher; it only creates one if none exists yet.
		return runBlockFileScheduler();
	}
	
	/**
	 * UserPlan 통계 Scheduler 시작
	 */
	public boolean runStatScheduler() throws IBException {
		statScheduler.activate();
		
		return true;
	}
	
	/**
	 * UserPlan 통계 Scheduler 종료
	 */
	public void shutdownStatScheduler() {
		statScheduler.deactivate();
	}
	
	/**
	 * UserPlan 과 JobPlan의 BlockFile 감시 Thread 종료
	 */
	public void shutdownBlockFileScheduler() {
		if(blockFileScheduler != null) blockFileScheduler.shutdown();
	}
}
