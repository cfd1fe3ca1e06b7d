/*
 * Hands out file-backed IBFlexNIOQue queues for the ITA server, using names that the constructor
 * reads from ita.cf into static fields. Slow, fast, real-time and report queues are cached per
 * index in maps, while the session and log queues are single instances. Every getter takes the
 * shared lock, looks up the cached queue, and opens a fresh one when it is absent or closed. The
 * constructor has to run before any getter, since the getters build their paths from those static
 * names.
 */
package ib.frame.collection.factory;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.SysException;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 브리지 어플리케이션 ITA의 서버 용 팩토리 메소드들을 정의
 * </pre>
 */
public class ItaQueFactory {

	static final Logger logger = LoggerFactory.getLogger(ItaQueFactory.class);	
	
	/**
	 * Keyed by configured name plus index plus ".que"; with the default name "send_ita" and idx 2
	 * the key is "send_ita2.que" and the file opened is "que/send_ita2.que".
	 */
	private static HashMap<String, IBFlexNIOQue> itaSlowQueInstanceList = new HashMap<>();
	private static HashMap<String, IBFlexNIOQue> itaFastQueInstanceList = new HashMap<>();
	private static HashMap<String, IBFlexNIOQue> itaRealQueInstanceList = new HashMap<>();
	private static HashMap<String, IBFlexNIOQue> itaRptQueInstanceList = new HashMap<>();
	private static IBFlexNIOQue sessQueInstance = null;     // 모니터링을 위해 세션정보를 전달하는 큐
	private static IBFlexNIOQue logDataQueInstance = null;     // 요청/응답 전문 기록용 큐 저장
	/**
	 * One monitor guards all six getters, so opening a queue in one getter also blocks lookups in
	 * the others until it finishes.
	 */
	private static Object lock = new Object();
	
	private static IBConfiguration itaConf;
		
	// 큐 이름 (ita.cf 설정값, 생성자에서 초기화)
	private static String que_ita_slow;
	private static String que_ita_fast;
	private static String que_ita_real;
	private static String que_rpt;
	private static String que_sess;
	private static String que_log;
	
	/**
	 * The static queue names are set only here. A getter called before any instance is built
	 * concatenates null, for example "que/null0.que". A ConfigurationException is logged and
	 * thrown on to the caller.
	 */
	public ItaQueFactory() throws ConfigurationException {
		
		try {
			// Each new instance re-reads the configuration and overwrites the static names, so
			// later getter calls use the new names; queues already cached stay in the maps under
			// their old keys.
			itaConf = IBConfiguration.getInstance("ita.cf");
			que_ita_slow = itaConf.getString("que.name.ita.s", "send_ita");
			que_ita_fast = itaConf.getString("que.name.ita.f", "send_ita_fast");
			que_ita_real = itaConf.getString("que.name.ita.v", "send_ita_real");
			que_rpt = itaConf.getString("que.name.rpt", "recv_rslt");
			// Unlike the other defaults this one already ends in ".que", because
			// getSessQueInstance appends nothing to it.
			que_sess =itaConf.getString("que.name.sess", "sess_info.que");
			que_log = itaConf.getString("que.name.log", "send_log");
		} catch (ConfigurationException e) {
			logger.error("ConfigurationException : ", e);
			throw e;
		}
		
	}
	
	/**
	 * <pre>
	 *  ITA 슬로우 채널 전용 큐 접근제어자 팩토리 메소드
	 * </pre>
	 * @return
	 */
	public static IBFlexNIOQue getItaSlowQueInstance(int idx) throws SysException {
		
		IBFlexNIOQue itaSlowQueInstance = null; 
		       // ita를 슬로우채널로 발송하는 큐
		
		synchronized (lock) {
			// Lookup, creation and put all happen under the lock, so two callers with the same idx
			// get the same instance until that queue is closed.
			itaSlowQueInstance = itaSlowQueInstanceList.get(que_ita_slow + idx + ".que");

			// A closed queue is never removed from the map; its entry is simply overwritten by the
			// newly opened queue.
			if (itaSlowQueInstance == null || itaSlowQueInstance.isClosed()) {
				// If opening throws SysException, nothing is put, so any closed entry stays in the
				// map until the next call retries.
				itaSlowQueInstance = new IBFlexNIOQue("que/"+que_ita_slow+idx+".que");
				itaSlowQueInstanceList.put(que_ita_slow + idx + ".que", itaSlowQueInstance);
			}
		}	
		
		return itaSlowQueInstance;
	}
	
	/**
	 * <pre>
	 *  ITA 패스트 채널 전용큐 접근제어자 팩토리 메소드
	 * </pre>
	 * @return
	 */
	public static IBFlexNIOQue getItaFastQueInstance(int idx) throws SysException {
		
		IBFlexNIOQue itaFastQueInstance = null;     // ita를 패스트채널로 발송하는 큐
		
		synchronized(lock) {
			itaFastQueInstance = itaFastQueInstanceList.get(que_ita_fast + idx + ".que");
			
			if (itaFastQueInstance == null || itaFastQueInstance.isClosed()) {
				itaFastQueInstance = new IBFlexNIOQue("que/"+que_ita_fast+idx+".que");
				itaFastQueInstanceList.put(que_ita_fast + idx + ".que", itaFastQueInstance);
			}
		}
		
		
		return itaFastQueInstance;
	}
	
	/**
	 * <pre>
	 *  ITA 실시간 채널 전용큐 접근제어자 팩토리 메소드
	 * </pre>
	 * @return
	 */
	public static IBFlexNIOQue getItaRealQueInstance(int idx) throws SysException {
		
		IBFlexNIOQue itaRealQueInstance = null;     // ita를 실시간채널로 발송하는 큐
		
		synchronized (lock) {
			itaRealQueInstance = itaRealQueInstanceList.get(que_ita_real + idx + ".que");
			
			if (itaRealQueInstance == null || itaRealQueInstance.isClosed()) {
				itaRealQueInstance = new IBFlexNIOQue("que/"+que_ita_real+idx+".que");
				itaRealQueInstanceList.put(que_ita_real + idx + ".que", itaRealQueInstance);
			}
				
		}
		
		
		return itaRealQueInstance;
	}
	
	public static IBFlexNIOQue getItaRptQueInstance(int idx) throws SysException{
		
		IBFlexNIOQue itaRptQueInstance = null;     // ita 결과 리포트 큐
		
		synchronized (lock) {
			// With the default name, index 0 gives key "recv_rslt0.que" and file
			// "que/recv_rslt0.que".
			itaRptQueInstance = itaRptQueInstanceList.get(que_rpt + idx + ".que");
			
			if (itaRptQueInstance == null || itaRptQueInstance.isClosed()) {
				itaRptQueInstance = new IBFlexNIOQue("que/"+que_rpt+idx+".que");
				itaRptQueInstanceList.put(que_rpt + idx + ".que", itaRptQueInstance);
			}
				
		}
		
		
		return itaRptQueInstance;
	}
	
	// 세션정보 전달용 큐
	public static IBFlexNIOQue getSessQueInstance() throws SysException {		
		synchronized (lock) {
			if (sessQueInstance == null || sessQueInstance.isClosed()) {
				// The name is used as is, with no suffix added, so the default path is
				// "que/sess_info.que".
				sessQueInstance = new IBFlexNIOQue("que/"+que_sess);	
			}
		}
				
		return sessQueInstance;
	}
	
	// 요청/응답 전문 기록 이력용
	public static IBFlexNIOQue getLogQueInstance() throws SysException {
		
		synchronized(lock){
			if (logDataQueInstance == null || logDataQueInstance.isClosed()) {
				// Here ".que" is appended, so the default path is "que/send_log.que".
				logDataQueInstance = new IBFlexNIOQue("que/"+que_log+".que");
			}
		}
		
		return logDataQueInstance;
		
	}
	
	/**
	 * Two loops of 100000 iterations each print the counter and call the slow, fast and real
	 * getters for index 0 three times apiece; after the first open each getter returns its cached
	 * queue.
	 */
	public static void main(String[] args) throws SysException {
		new Thread() {
				public void run() {
					for (int i = 0; i < 100000; i++) {
						System.out.print(i);
						try {
							getItaSlowQueInstance(0);
							getItaFastQueInstance(0);
							getItaRealQueInstance(0);
							getItaSlowQueInstance(0);
							getItaFastQueInstance(0);
							getItaRealQueInstance(0);
							getItaSlowQueInstance(0);
							getItaFastQueInstance(0);
							getItaRealQueInstance(0);
						} catch (SysException e) {
							logger.error("SysException = {}", e);
						} ;
					}
				}
			
		}.run();
		
		new Thread() {
			public void run() {
				for (int i = 0; i < 100000; i++) {
					System.out.print(i);
					try {
						getItaSlowQueInstance(0);
						getItaFastQueInstance(0);
						getItaRealQueInstance(0);
						getItaSlowQueInstance(0);
						getItaFastQueInstance(0);
						getItaRealQueInstance(0);
						getItaSlowQueInstance(0);
						getItaFastQueInstance(0);
						getItaRealQueInstance(0);
					} catch (SysException e) {
						logger.error("SysException = {}", e);
					} ;
				}
			}
		
	}.run();
	}

}
