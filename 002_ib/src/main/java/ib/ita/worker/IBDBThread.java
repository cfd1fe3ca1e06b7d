/*
 * Base for database worker threads: it holds the connection flag and database index that
 * subclasses use. Its init runs IBThread's setup and then reads the collector working-time window
 * and the queue polling interval from ita.cf. Its run does nothing, so each subclass supplies its
 * own work loop.
 */
package ib.ita.worker;

import ib.frame.conf.ConfigurationException;
import ib.frame.constant.ConfigConst;
import ib.frame.exception.IBException;

public class IBDBThread extends IBThread {
	protected boolean isConnectedDB = false;
	protected boolean isFirstConnect = true;
	protected String cfWorkingStartTime;	// 시작 시각
	protected String cfWorkingEndTime;	// 종료 시각
	protected boolean isWorkingTime=false;// 작업 시간대 여부
	protected int cfQuePollingInterval=0;	// IBQue poll(timeout) 시간. millisec.
	/**
	 * Stays -1 until setDbIndex is called; Distributor uses it in init for its handler and queue
	 * lookups, so it must be set before init.
	 */
	protected int cfDbIndex = -1;
	
	protected IBDBThread() {}
	protected IBDBThread(ThreadGroup tg, String name) {
		super(tg, name);
	}
	public void setDbIndex(int dbIndex) {
		cfDbIndex = dbIndex;
	}
	
	public int getDbIndex() {
		return cfDbIndex;
	}
	
	@Override
	protected void init() throws IBException{
		super.init();
		readITACF();//read configuration
	}
	/**
	 * configuration의 정보를 읽어온다.
	 * 
	 * @throws IBException
	 */
	private void readITACF() throws IBException {
		try{
			cfWorkingStartTime=itaConf.get("runtime.collector.start","00:00").trim();
			cfWorkingEndTime=itaConf.get("runtime.collector.end","24:00").trim();
			// The float setting is multiplied by ConfigConst.SECONDS and cast to int, so a
			// fractional value such as 0.5 is scaled rather than dropped to whole seconds.
			cfQuePollingInterval=(int) (itaConf.getFloat("que.pollinginterval", ConfigConst.DEFAULT_QUE_POLLINGINTERVAL)*ConfigConst.SECONDS);
		} catch (Exception e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}
	
	public void run(){}
}
