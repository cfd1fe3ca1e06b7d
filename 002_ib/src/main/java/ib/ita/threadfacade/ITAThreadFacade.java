package ib.ita.threadfacade;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.factory.ItaQueFactory;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.constant.ConfigConst;
import ib.frame.exception.IBException;
import ib.frame.exception.MaxQueSizeExceededException;
import ib.frame.exception.SysException;
import ib.frame.util.ThreadUtil;
import ib.ita.constant.ItaConst;
import ib.ita.worker.Collector;
import ib.ita.worker.Distributor;
import ib.ita.worker.LogTransfer;
import ib.ita.worker.RPTReceiver;
import ib.ita.worker.Sender;
import ib.ita.worker.TranDeleter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interactive messaging 엔진 서버 기동시 사용되어지는 ThreadFacade
 */
public class ITAThreadFacade {
	/**
	 * Starts, watches and stops the per-DB and per-gateway worker threads of the Interactive
	 * messaging engine, one map and one ThreadGroup per worker kind.
	 */
	static final Logger logger = LoggerFactory.getLogger(ITAThreadFacade.class);
	
	/**
	 * db count property 
	 */
	private int cfDbCount = 1;
	
	/**
	 * Interactive messaging 엔진 사용 여부 
	 */
	private boolean useIta;
	/**
	 * Sender and report receiver thread counts; both stay 0 until their setters are called, and
	 * runSender/runRPTReceiver then start no threads.
	 */
	private short cntSessionIta, cntSessionReport;
	/**
	 * Gateway "ip:port" entries; null until setAddress is called, and runSender/runRPTReceiver
	 * dereference it even when their count is 0.
	 */
	private ArrayList<String> address = null;
	
	/** Thread Maps*/
	private HashMap<Integer, Collector> mapCollector = new HashMap<Integer, Collector>();
	/**
	 * Each map is keyed by worker index so a check method can replace a dead thread under the same
	 * key and name.
	 */
	private HashMap<Integer, Distributor> mapDistributor = new HashMap<Integer, Distributor>();
	private HashMap<Integer, Sender> mapSender = new HashMap<Integer, Sender>();
	private HashMap<Integer, RPTReceiver> mapRPTReceiver = new HashMap<Integer, RPTReceiver>(); 
	private HashMap<Integer, LogTransfer> mapLogTransfer = new HashMap<Integer, LogTransfer>(); 
	private HashMap<Integer, TranDeleter> mapTranDeleter = new HashMap<Integer, TranDeleter>(); 
	
	/**
	 * Each worker kind gets its own group so activeCount() can be compared against the size of the
	 * matching map.
	 */
	private ThreadGroup tgCollector = new ThreadGroup("TG_COLLECTOR");
	private ThreadGroup tgDistributor = new ThreadGroup("TG_DISTRIBUTOR");
	private ThreadGroup tgSender = new ThreadGroup("TG_SENDER");
	private ThreadGroup tgRPTReceiver = new ThreadGroup("TG_RPTRECEIVER");
	private ThreadGroup tgLogTransfer = new ThreadGroup("TG_LOGTRANSFER");
	private ThreadGroup tgTranDeleter = new ThreadGroup("TG_TRANDELETER");
	
	/**
	 * 기본 생성자 
	 * 
	 * @param useIta  Interactive messaging 엔진 사용 여부
	 * @throws ConfigurationException {@link ConfigurationException}
	 */
	public ITAThreadFacade(boolean useIta) throws ConfigurationException {
		this.useIta = useIta;
		
		IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
		// Number of DB instances; the Collector, Distributor, LogTransfer and TranDeleter loops
		// start one thread per index 0..count-1.
		cfDbCount = dbConf.getInt("db.count", ConfigConst.DEFAULT_DB_COUNT);
	}
	
	/**
	 * ITA Sender Threa 생성 개수 
	 * @param cntSessionIta
	 */
	public void setCntSessionIta(short cntSessionIta) {
		this.cntSessionIta = cntSessionIta;
	}
	
	/**
	 * ITA Report 수신 Thread 개수 
	 * @param cntSessionReport
	 */
	public void setCntSessionReport(short cntSessionReport) {
		this.cntSessionReport = cntSessionReport;
	}
	
	/**
	 * ITA Gateway 정보
	 * @param address
	 */
	public void setAddress(ArrayList<String> address) {
		this.address = address;
	}

	/**
	 * ITA 메세지를 ITA Gateway에 전송하는 Collector 모듈 기동 
	 * @exception IBException {@link IBException}
	 */
	public boolean runCollector() throws IBException {
		// Collectors are started in order, one per DB index, each recorded in mapCollector before
		// the next one starts; a full queue stops only its own DB's collector.
		boolean ret = true;
		for(int i = 0 ; i < cfDbCount ; i++) {
			try {
				Collector newITACollector = new Collector(tgCollector, "Collector-" + i);
				newITACollector.setDbIndex(i);
				newITACollector.setUseIta(useIta);
				newITACollector.init();
				newITACollector.start();
				mapCollector.put(i, newITACollector);
				
				// 300 ms pause between starts staggers the initialisation of consecutive workers.
				ThreadUtil.sleep(ItaConst.THREAD_CREATE_INTERVAL);
			}
			//queue overflow
			catch (MaxQueSizeExceededException e) {
				logger.error("sender que file is full. collector doesn't work until free up space on the queue.", e);
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * ITA 메세지를 ITA Gateway에 전송하는 Collector 모듈 기동 확인 
	 * @exception IBException {@link IBException}
	 */
	public boolean checkCollector() throws IBException {
		
		// activeCount() is an estimate; a mismatch with the map size only triggers the scan, while
		// the decision to restart uses isAlive() per entry.
		int groupCnt = tgCollector.activeCount();
		int mapCnt = mapCollector.size();
		
		if(mapCnt != groupCnt){
			
			Collector oldITACollector;
			Iterator<Integer> it = mapCollector.keySet().iterator();
			
			while(it.hasNext()){
				int key = it.next();
				oldITACollector = mapCollector.get(key);
				
				// A null entry also enters this branch, but the next lines read its DB index, so
				// only non-null dead entries can be restarted.
				if(oldITACollector == null || !oldITACollector.isAlive()) {
					logger.error("ITACollector is not alived, now recreate {}", "Collector-" + key );
					
					Collector newITACollector = new Collector(tgCollector, "Collector-" + key);
					// The replacement keeps the dead thread's DB index and name, so DB ownership
					// stays fixed per key.
					newITACollector.setDbIndex(oldITACollector.getDbIndex());
					newITACollector.setUseIta(useIta);
					newITACollector.init();
					newITACollector.start();
					// Replacing the value for an existing key while iterating keySet() does not
					// change the map structure, so the iterator stays valid.
					mapCollector.put(key, newITACollector);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * ITA 메시지 전송 Thread 모듈 중지
	 */
	public void shutdownCollector() {
		// Each worker is interrupted first and then asked to shut down; entries stay in the map
		// after this.
		Iterator<Integer> it = mapCollector.keySet().iterator();
		
		while(it.hasNext()){
			int key = it.next();
			Collector oldITACollector = mapCollector.get(key);
			
			if(oldITACollector != null) {
				oldITACollector.interrupt();
				oldITACollector.shutdown();
				oldITACollector = null;
			}
		}
	}
	
	/**
	 * ITA 사용자가 등록한 ITA 메시지 중 지연 시간이 지난 메시지를 Collector Queue에 등록하는 Distributor 모듈 기동
	 * @exception IBException {@link IBException}
	 */
	public boolean runDistributor() throws IBException {
		for(int i = 0 ; i < cfDbCount ; i++) {
			Distributor newITADistributor = new Distributor(tgDistributor, "Distributor-" + i);
			newITADistributor.setDbIndex(i);
			newITADistributor.setAuUseIta(useIta);
			newITADistributor.init();
			newITADistributor.start();
			mapDistributor.put(i, newITADistributor);
			
			ThreadUtil.sleep(ItaConst.THREAD_CREATE_INTERVAL);
		}
		
		return true;
	}
	

	/**
	 * ITA 사용자가 등록한 ITA 메시지 중 지연 시간이 지난 메시지를 Collector Queue에 등록하는 Distributor 모듈 기동 확인
	 * @exception IBException {@link IBException}
	 */
	public boolean checkDistributor() throws IBException {
		
		// Same restart rule as checkCollector: a count mismatch triggers the scan, and only dead
		// entries are recreated.
		int groupCnt = tgDistributor.activeCount();
		int mapCnt = mapDistributor.size();
		
		if(mapCnt != groupCnt){
			
			Distributor oldITADistributor;
			Iterator<Integer> it = mapDistributor.keySet().iterator();
			
			while(it.hasNext()){
				int key = it.next();
				oldITADistributor = mapDistributor.get(key);
				if(oldITADistributor == null || !oldITADistributor.isAlive()) {
					logger.error("ITADistributor is not alived, now recreate {}", "Distributor-" + key);
					
					Distributor newITADistributor = new Distributor(tgDistributor, "Distributor-" + key);
					newITADistributor.setDbIndex(oldITADistributor.getDbIndex());
					newITADistributor.setAuUseIta(useIta);
					newITADistributor.init();
					newITADistributor.start();
					mapDistributor.put(key, newITADistributor);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * ITA Distributor 중지
	 */
	public void shutdownDistributor() {
		Iterator<Integer> it = mapDistributor.keySet().iterator();
		
		while(it.hasNext()){
			int key = it.next();
			Distributor oldITADistributor = mapDistributor.get(key);
			
			if(oldITADistributor != null) {
				oldITADistributor.interrupt();
				oldITADistributor.shutdown();
				oldITADistributor = null;
			}
		}
	}
	
	/**
	 * ITA 메시지 전송을 위해 Collector Queue에 쌓인 메시지를 이벤트 메시지 전송과 같이 ITA Gateway로 전송하는 Sender 모듈 기동
	 * @exception IBException {@link IBException}
	 */
	public boolean runSender() throws IBException {
		String ipport = "";
		int idx = 0;
		
		// With sessions requested, an empty gateway list is rejected before any thread starts.
		if(cntSessionIta > 0 && address.size() < 1) {
			throw new SysException("runITASender() IMMG Server(G/W) Information is not exist.");
		}

		//address에 세팅되어 있는 값으로 분배
		for(int i = 0 ; i < cntSessionIta ; i++){
			// Sessions are spread round robin over the gateways, for example 5 sessions over 2
			// addresses go to 0,1,0,1,0.
			idx = i % address.size();
			ipport = address.get(idx);
			
			Sender newITASender = new Sender(tgSender, "Sender-" + i);
			// Each Sender is given the total DB count rather than a single index, unlike the
			// per-DB workers.
			newITASender.setDbCount( cfDbCount);
			newITASender.setUseIta(useIta);
			newITASender.init(ipport);
			newITASender.start();
			mapSender.put(i, newITASender);
			// This increment has no effect because idx is recomputed from i on the next pass.
			idx++;
			ThreadUtil.sleep(ItaConst.THREAD_CREATE_INTERVAL);
		}
		
		return true;
	}
	
	/**
	 * ITA 메시지 전송을 위해 Collector Queue에 쌓인 메시지를 이벤트 메시지 전송과 같이 ITA Gateway로 전송하는 Sender 모듈 기동 확인
	 * @exception IBException {@link IBException}
	 */
	public boolean checkSender() throws IBException {
		int groupCnt = tgSender.activeCount();
		int mapCnt = mapSender.size();
		
		// When a Sender is recreated, it reuses the dead thread's ip:port so gateway assignment
		// per key is kept.
		if(mapCnt != groupCnt){
			
			Sender oldITASender;
			Iterator<Integer> it = mapSender.keySet().iterator();
			while(it.hasNext()){
				int key = it.next();
				oldITASender = mapSender.get(key);
				
				if(oldITASender == null || !oldITASender.isAlive()) {
					logger.error("ITASender is not alived, now recreate {}", "Sender-" + key);
					Sender newITASender = new Sender(tgSender, "Sender-" + key);
					// As in runSender, the replacement is given the total DB count.
					newITASender.setDbCount(cfDbCount);
					newITASender.setUseIta(useIta);
					newITASender.init(oldITASender.getIpPort());
					newITASender.start();
					mapSender.put(key, newITASender);	
				}
			}
		}
		return true;
	}
	
	/**
	 * ITA 메시지 전송 Thread 모듈 중지
	 */
	public void shutdownSender() {
		Iterator<Integer> it = mapSender.keySet().iterator();
		
		while(it.hasNext()){
			int key = it.next();
			Sender oldITASender = mapSender.get(key);
			
			if(oldITASender != null) {
				oldITASender.interrupt();
				oldITASender.shutdown();
				oldITASender = null;
			}
		}
	}
	

	/**
	 * Gateway로 부터 수신된 ITA Report Message를 파일로 기록하는 Receiver 모듈 기동
	 */
	public boolean runRPTReceiver()throws IBException {
		String ipport = "";
		int idx = 0;
		
		if(cntSessionReport > 0 && address.size() < 1) {
			throw new SysException("runRPTReceiver() IMMG Server(G/W) Information is not exist.");
		}
		
		for(int i = 0 ; i < cntSessionReport ; i++){
			// Report receivers use the same round-robin spread over the gateway list as the
			// Senders.
			idx = i % address.size();
			ipport = address.get(idx);	
			
			RPTReceiver newITARPTReceiver = new RPTReceiver(tgRPTReceiver, "RPTReceiver-" + i);
			newITARPTReceiver.setUseIta(useIta);
			newITARPTReceiver.init(ipport);
			newITARPTReceiver.start();
			mapRPTReceiver.put(i, newITARPTReceiver);
			idx++;
			ThreadUtil.sleep(ItaConst.THREAD_CREATE_INTERVAL);
		}
		
		return true;
	}
	
	/**
	 * Gateway로 부터 수신된 ITA Report Message를 파일로 기록하는 Receiver 모듈 기동 확인
	 */
	public boolean checkRPTReceiver() throws IBException {
		int groupCnt = tgRPTReceiver.activeCount();
		int mapCnt = mapRPTReceiver.size();
		RPTReceiver oldITARPTReceiver;
		
		if(mapCnt != groupCnt){
			// Only this check logs the count mismatch itself before scanning.
			logger.error("create tgITARPTReceiver thread since mapCnt({}) != groupCnt({})", mapCnt, groupCnt);
			
			Iterator<Integer> it = mapRPTReceiver.keySet().iterator();
			
			while(it.hasNext()){
				int key = it.next();
				oldITARPTReceiver = mapRPTReceiver.get(key);
				
				if(oldITARPTReceiver == null || !oldITARPTReceiver.isAlive()) {
					logger.error("RPTReceiver is not alived, now recreate {}", "RPTReceiver-" + key );
					RPTReceiver newITARPTReceiver = new RPTReceiver(tgRPTReceiver, "RPTReceiver-" + key);
					newITARPTReceiver.setUseIta(useIta);
					// The replacement receiver reconnects to the same gateway as the thread it
					// replaces.
					newITARPTReceiver.init(oldITARPTReceiver.getIpPort());
					newITARPTReceiver.start();
					mapRPTReceiver.put(key, newITARPTReceiver);
				}								
			}
		}
		return true;
	}

	/**
	 * ITA Report Receiver 중지
	 */
	public void shutdownITARPTReceiver() {
		Iterator<Integer> it = mapRPTReceiver.keySet().iterator();
		
		while(it.hasNext()){
			int key = it.next();
			RPTReceiver oldITARPTReceiver = mapRPTReceiver.get(key);
			
			if(oldITARPTReceiver != null) {
				oldITARPTReceiver.interrupt();
				oldITARPTReceiver.shutdown();
				oldITARPTReceiver = null;
			}
		}
	}
	
	/**
	 * Interactive messaging table 에 테이블을 복사하고, 기존 Table을 삭제하는 작업을 Thread로 처리하는 LogTransfer 모듈 기동
	 * @exception IBException {@link IBException}
	 */
	public boolean runLogTransfer() throws IBException {
		for(int i = 0 ; i < cfDbCount ; i++) {
			LogTransfer newLogTransfer = new LogTransfer(tgLogTransfer, "LogTransfer-" + i);
			
			newLogTransfer.setDbIndex(i);
			newLogTransfer.setAuUseIta(useIta);
			newLogTransfer.init();
			newLogTransfer.start();
			mapLogTransfer.put(i, newLogTransfer);
			
			ThreadUtil.sleep(ItaConst.THREAD_CREATE_INTERVAL);
		}
		
		return true;
	}
	
	/**
	 * Interactive messaging table 에 테이블을 복사하고, 기존 Table을 삭제하는 작업을 Thread로 처리하는 LogTransfer 모듈 기동 확인
	 * @exception IBException {@link IBException}
	 */
	public boolean checkLogTransfer() throws IBException {
		
		int groupCnt = tgLogTransfer.activeCount();
		int mapCnt = mapLogTransfer.size();
		
		if(mapCnt != groupCnt){
			
			LogTransfer oldLogTransfer;
			Iterator<Integer> it = mapLogTransfer.keySet().iterator();
			while(it.hasNext()){
				int key = it.next();
				oldLogTransfer = mapLogTransfer.get(key);
				
				if(oldLogTransfer == null || !oldLogTransfer.isAlive()) {
					logger.error("LogTransfer is not alived, now recreate {}", "LogTransfer-" + key);
					
					LogTransfer newLogTransfer = new LogTransfer(tgLogTransfer, "LogTransfer-" + key);
					// The replacement keeps the dead LogTransfer's DB index.
					newLogTransfer.setDbIndex(oldLogTransfer.getDbIndex());
					newLogTransfer.setAuUseIta(useIta);
					newLogTransfer.init();
					newLogTransfer.start();
					mapLogTransfer.put(key, newLogTransfer);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * ITA Log Transfer 중지
	 */
	public void shutdownLogTransfer() {
		Iterator<Integer> it = mapLogTransfer.keySet().iterator();
		
		while(it.hasNext()){
			int key = it.next();
			LogTransfer oldLogTransfer = mapLogTransfer.get(key);
			
			if(oldLogTransfer != null) {
				oldLogTransfer.interrupt();
				oldLogTransfer.shutdown();
				oldLogTransfer = null;
			}
		}
	}
	
	/**
	 * Delete Log Table Thread 모듈 기동
	 * @exception IBException {@link IBException}
	 */
	public boolean runTranDeleter() throws IBException {
		for(int i = 0 ; i < cfDbCount ; i++) {
			TranDeleter newTranDeleter = new TranDeleter(tgTranDeleter, "TranDeleter-" + i);
			newTranDeleter.setDbIndex(i);
			newTranDeleter.setAuUseIta(useIta);
			newTranDeleter.init();
			newTranDeleter.start();
			mapTranDeleter.put(i, newTranDeleter);
			
			ThreadUtil.sleep(ItaConst.THREAD_CREATE_INTERVAL);
		}
		
		return true;
	}
	
	/**
	 * Delete Log Table Thread 모듈 기동 확인
	 * @exception IBException {@link IBException}
	 */
	public boolean checkTranDeleter() throws IBException {
		int groupCnt = tgTranDeleter.activeCount();
		int mapCnt = mapTranDeleter.size();
		
		if(mapCnt != groupCnt){
			
			TranDeleter oldTranDeleter;
			Iterator<Integer> it = mapTranDeleter.keySet().iterator();
			while(it.hasNext()){
				int key = it.next();
				oldTranDeleter = mapTranDeleter.get(key);
				
				if(oldTranDeleter == null || !oldTranDeleter.isAlive()) {
					logger.error("TranDeleter is not alived, now recreate {}", "TranDeleter-" + key);

					TranDeleter newTranDeleter = new TranDeleter(tgTranDeleter, "TranDeleter-" + key);
					// The replacement keeps the dead TranDeleter's DB index.
					newTranDeleter.setDbIndex(oldTranDeleter.getDbIndex());
					newTranDeleter.setAuUseIta(useIta);
					newTranDeleter.init();
					newTranDeleter.start();
					mapTranDeleter.put(key, newTranDeleter);
				}
			}
		}
		
		return true;
	}
	

	/**
	 * ITA Tranction Delete Thread 중지
	 */
	public void shutdownTranDeleter() {
		Iterator<Integer> it = mapTranDeleter.keySet().iterator();
		
		while(it.hasNext()){
			int key = it.next();
			TranDeleter oldTranDeleter = mapTranDeleter.get(key);
			if(oldTranDeleter != null) {
				oldTranDeleter.interrupt();
				oldTranDeleter.shutdown();
				oldTranDeleter = null;
			}
		}
	}
	
	/**
	 * Interactive Messaging Engine서버 중지시 초기화 하여야 하는 Queue 정리
	 */
	public void closeItaQueue() {
		// The report queue is closed for every DB index. The slow queue is closed only when the
		// engine is in use. Each close is isolated so one failure does not stop the others.
		for (int i = 0; i < cfDbCount; i++) {
			
			try {
				IBFlexNIOQue queue = ItaQueFactory.getItaRptQueInstance(i);
				if (queue != null)
					queue.close();
			} catch (Exception e) {
				logger.error("Exception occurred.", e);
			}
			
			if(useIta) {
				try {
					IBFlexNIOQue queue = ItaQueFactory.getItaSlowQueInstance(i);
					if (queue != null)
						queue.close();
				} catch (Exception e) {
					logger.error("Exception occurred.", e);
				}
			}
		}
	}
}
