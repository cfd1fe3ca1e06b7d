package ib.frame.collection.factory;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.SysException;

import java.util.HashMap;

/**
 * Each getter hands out one shared queue backed by a file under que/. A queue found closed is
 * replaced by a new one on the next call, so a caller holding an old reference may keep a closed
 * queue.
 */
public class BridgeQueFactory {
	
	private static volatile IBFlexNIOQue itaSlowQueInstance = null;     // ita를 슬로우채널로 발송하는 큐
	private static volatile IBFlexNIOQue itaFastQueInstance = null;     // ita를 패스트채널로 발송하는 큐
	private static volatile IBFlexNIOQue itaRealQueInstance = null;     // ita를 실시간채널로 발송하는 큐
	private static HashMap<String, IBFlexNIOQue> itaDBQueInstanceMap = new HashMap<String, IBFlexNIOQue>();  // ita DB 저장채널 큐 (인덱스별)
	private static volatile IBFlexNIOQue monSessQueInstance = null;     // 모니터링을 위해 세션정보를 전달하는 큐
	private static volatile IBFlexNIOQue monSendQueInstance = null;     // 모니터링을 위해 메세지전송정보를 전달하는 큐
	private static volatile IBFlexNIOQue faultQueInstance = null;       // 장애처리를 위해 장애발생 정보를 전달하는 큐
	private static HashMap<String, IBFlexNIOQue> clientReportQueInstanceMap = new HashMap<String, IBFlexNIOQue>();  // user 클라이언트 결과큐
	private static HashMap<String, IBFlexNIOQue> bridgeReportQueInstanceMap = new HashMap<String, IBFlexNIOQue>();  // 다른 브리지 echo(결과)큐
	private static volatile IBFlexNIOQue itaFailQueInstance = null;     // ita 발송실패건에 대한 큐
	
	/**
	 * <pre>
	 *  ITA 슬로우 채널 전용 큐 접근제어자 팩토리 메소드
	 *  Lazy Initialization with Double Checked Locking
	 * </pre>
	 * @return
	 */
	public static IBFlexNIOQue getItaSlowQueInstance() throws SysException {
		// The outer check skips the lock on the common path. The inner check, repeated under the
		// lock, stops two threads that both saw null or closed from each opening the same file;
		// the field is volatile, so no thread sees a queue before it is fully built.
		if (itaSlowQueInstance == null || itaSlowQueInstance.isClosed()) {
			synchronized (BridgeQueFactory.class) {
				if (itaSlowQueInstance == null || itaSlowQueInstance.isClosed()) {
					itaSlowQueInstance = new IBFlexNIOQue("que/eb_send_ita_slow.que");
				}
			}			
		}
		
		return itaSlowQueInstance;
	}
	
	/**
	 * <pre>
	 *  ITA 패스트 채널 전용큐 접근제어자 팩토리 메소드
	 *  Lazy Initialization with Double Checked Locking
	 * </pre>
	 * @return
	 */
	public static IBFlexNIOQue getItaFastQueInstance() throws SysException {
		if (itaFastQueInstance == null || itaFastQueInstance.isClosed()) {
			synchronized(BridgeQueFactory.class) {
				if (itaFastQueInstance == null || itaFastQueInstance.isClosed()) {
					itaFastQueInstance = new IBFlexNIOQue("que/eb_send_ita_fast.que");
				}
			}
			
		}
		
		return itaFastQueInstance;
	}
	
	/**
	 * <pre>
	 *  ITA 실시간 채널 전용큐 접근제어자 팩토리 메소드
	 *  Lazy Initialization with Double Checked Locking
	 * </pre>
	 * @return
	 */
	public static IBFlexNIOQue getItaRealQueInstance() throws SysException {
		if (itaRealQueInstance == null || itaRealQueInstance.isClosed()) {
			synchronized (BridgeQueFactory.class) {
				if (itaRealQueInstance == null || itaRealQueInstance.isClosed()) {
					itaRealQueInstance = new IBFlexNIOQue("que/eb_send_ita_real.que");
				}
			}
			
		}
		
		return itaRealQueInstance;
	}
	
	/**
	 * <pre>
	 *  ITA DB 저장채널 전용큐 접근제어자 팩토리 메소드
	 *  Lazy Initialization, synchronized on the class
	 * </pre>
	 * @return
	 */
	public static synchronized IBFlexNIOQue getItaDBQueInstance(int sessionCode) throws SysException {
		IBFlexNIOQue itaDBQueInstance = null;
		try {
			// The map key leaves out the "que/" prefix that the file path carries. For sessionCode
			// 3 the key is "eb_send_ita_db3.que" and the file is "que/eb_send_ita_db3.que". A
			// negative code gives "eb_send_ita_db-3.que".
			itaDBQueInstance = itaDBQueInstanceMap.get("eb_send_ita_db" + sessionCode + ".que");
		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		};
		
		if (itaDBQueInstance == null || itaDBQueInstance.isClosed()) {
			synchronized(BridgeQueFactory.class) {
				if (itaDBQueInstance == null || itaDBQueInstance.isClosed()) {
					itaDBQueInstance = new IBFlexNIOQue("que/eb_send_ita_db" + sessionCode + ".que");
					// This put replaces any closed entry under the same key, so the map holds at
					// most one queue per session code.
					itaDBQueInstanceMap.put("eb_send_ita_db" + sessionCode + ".que", itaDBQueInstance);
				} else {
					// When the queue fetched before the lock is open, the current map entry is
					// returned instead.
					itaDBQueInstance = itaDBQueInstanceMap.get("eb_send_ita_db" + sessionCode + ".que");
				}
			}
			
		}
		
		return itaDBQueInstance;
	}
	
	/**
	 * <pre>
	 *  모니터링을 위해 세션정보를 전달하는 채널 전용큐 접근제어자 팩토리 메소드
	 *  Lazy Initialization with Double Checked Locking
	 * </pre>
	 * @return
	 */
	public static IBFlexNIOQue getMonSessQueInstance() throws SysException {		
		if (monSessQueInstance == null || monSessQueInstance.isClosed()) {
			synchronized (BridgeQueFactory.class) {
				if (monSessQueInstance == null || monSessQueInstance.isClosed()) {
					monSessQueInstance = new IBFlexNIOQue("que/eb_mon_sess.que");	
				}
			}
			
		}
				
		return monSessQueInstance;
	}
	
	/**
	 * <pre>
	 *  모니터링을 위해 메시지 전송정보를 전달하는 채널 전용큐 접근제어자 팩토리 메소드
	 *  Lazy Initialization with Double Checked Locking
	 * </pre>
	 * @return
	 */
	public static IBFlexNIOQue getMonSendQueInstance() throws SysException {		
		if (monSendQueInstance == null || monSendQueInstance.isClosed()) {
			synchronized (BridgeQueFactory.class) {
				if (monSendQueInstance == null || monSendQueInstance.isClosed()) {
					monSendQueInstance = new IBFlexNIOQue("que/eb_mon_send.que");	
				} 
			}			
		}
		
		return monSendQueInstance;
	}
	
	/**
	 * <pre>
	 *  장애처리를 위해 장애메세지 정보를 전달하는 채널 전용큐 접근제어자 팩토리 메소드
	 *  Lazy Initialization with Double Checked Locking
	 * </pre>
	 * @return
	 */
	public static IBFlexNIOQue getFaultQueInstance() throws SysException {
		if (faultQueInstance == null || faultQueInstance.isClosed()) {
			synchronized (BridgeQueFactory.class) {
				if (faultQueInstance == null || faultQueInstance.isClosed()) {
					faultQueInstance = new IBFlexNIOQue("que/eb_fault.que");	
				}
			}
			
		}
		
		return faultQueInstance;
	}
	
	/**
	 * <pre>
	 *  사용자(브리지 클라이언트용) 결과 리포트용 1:1 FLEX-NIO큐 접근제어자 팩토리 메소드<br>
	 *  FIXME: 생성된 큐를 정리하는 로직 필요!
	 *  Lazy Initialization, synchronized on the class
	 * </pre>
	 * @return
	 */
	public static synchronized IBFlexNIOQue getClientReportQueInstance(String clientCode) throws SysException {
		IBFlexNIOQue clientReportQueInstance = null;
		try {
			// String concatenation turns a null clientCode into the key "eb_recv_rslt_null.que"
			// rather than throwing.
			clientReportQueInstance = clientReportQueInstanceMap.get("eb_recv_rslt_" + clientCode + ".que");
		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		};
		
		if (clientReportQueInstance == null || clientReportQueInstance.isClosed()) {
			synchronized(BridgeQueFactory.class) {
				if (clientReportQueInstance == null || clientReportQueInstance.isClosed()) {
					clientReportQueInstance = new IBFlexNIOQue("que/eb_recv_rslt_" + clientCode + ".que");
					clientReportQueInstanceMap.put("eb_recv_rslt_" + clientCode + ".que", clientReportQueInstance);
				} else {
					clientReportQueInstance = clientReportQueInstanceMap.get("eb_recv_rslt_" + clientCode + ".que");
				}
			}		
		}
		
		return clientReportQueInstance;
	}
	
	/**
	 * <pre>
	 *  ita 실패이벤트 처리용 1:1 FLEX-NIO큐 접근제어자 팩토리 메소드
	 *  Lazy Initialization with Double Checked Locking
	 * </pre>
	 * @return
	 */
	public static IBFlexNIOQue getItaFailQueInstance() throws SysException {
		if (itaFailQueInstance == null || itaFailQueInstance.isClosed()) {
			synchronized(BridgeQueFactory.class) {
				if (itaFailQueInstance == null || itaFailQueInstance.isClosed()) {
					itaFailQueInstance = new IBFlexNIOQue("que/eb_fail_ita.que");
				}
			}
			
		}
		
		return itaFailQueInstance;
	}
	
	/**
	 * <pre>
	 *  다른 브리지 에코(결과)큐 접근 제어자 팩토리 메소드
	 *  Lazy Initialization, synchronized on the class
	 * </pre>
	 * @return
	 */
	public static synchronized IBFlexNIOQue getBridgeReportQueInstance(String bridgeId) throws SysException {
		IBFlexNIOQue bridgeReportQueInstance = null;
		try {
			// This uses the same name pattern as client report queues. A bridgeId equal to some
			// clientCode points at the same file "que/eb_recv_rslt_X.que", though each map keeps
			// its own instance.
			bridgeReportQueInstance = bridgeReportQueInstanceMap.get("eb_recv_rslt_" + bridgeId + ".que");
		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		};
		
		if (bridgeReportQueInstance == null || bridgeReportQueInstance.isClosed()) {
			synchronized(BridgeQueFactory.class) {
				if (bridgeReportQueInstance == null || bridgeReportQueInstance.isClosed()) {
					// A closed entry is overwritten here, so the map holds at most one queue per
					// bridgeId.
					bridgeReportQueInstance = new IBFlexNIOQue("que/eb_recv_rslt_" + bridgeId + ".que");
					bridgeReportQueInstanceMap.put("eb_recv_rslt_" + bridgeId + ".que", bridgeReportQueInstance);
				}
			}
			
		}
		
		return bridgeReportQueInstance;
		
	}
}
