/*
 * Hands out file-backed IBFlexNIOQue queues for the ITA socket server: one for new-version
 * messages, one for old-version messages, and one result report queue per client id. Each getter
 * opens its queue when it is missing or closed, and otherwise returns the cached instance.
 */
package ib.frame.collection.factory;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.SysException;

import java.util.HashMap;

public class ItaSockServerQueFactory {
	
	private static IBFlexNIOQue sockItaQueInstance = null;                      // ita 신규 메세지 처리큐
	private static IBFlexNIOQue sockOldItaQueInstance = null;                   // ita 구버전용 메세지 처리큐
	private static HashMap<String, IBFlexNIOQue> sockItaRptQueInstanceMap = new HashMap<String, IBFlexNIOQue>();  // ita 수신자 결과 리포트 1:1 전용큐
	
	/**
	 * ITA 구버전 스레드의 공통 작업용 큐의 접근 메소드
	 * @return
	 * @throws SysException
	 */
	public static IBFlexNIOQue getOldItaQueInstance() throws SysException {
		// Both single-queue getters share the IBFlexNIOQue class monitor, so they run one at a
		// time.
		synchronized (IBFlexNIOQue.class) {
			if (sockOldItaQueInstance == null || sockOldItaQueInstance.isClosed()) {
				sockOldItaQueInstance = new IBFlexNIOQue("que/sock_oldmt.que");
			}
		}
				
		return sockOldItaQueInstance;		
	}
	
	/**
	 * ITA 신규 스레드의 공통 작업용 큐의 접근 메소드
	 * @return
	 * @throws SysException
	 */
	public static IBFlexNIOQue getItaQueInstance() throws SysException {
		synchronized (IBFlexNIOQue.class) {
			if (sockItaQueInstance == null || sockItaQueInstance.isClosed()) {
				sockItaQueInstance = new IBFlexNIOQue("que/sock_ita.que");
			}
		}
		
		return sockItaQueInstance;		
	}
	
	public static synchronized IBFlexNIOQue getItaRptQueInstance(String clientId) throws SysException {
		IBFlexNIOQue sockItaRptQueInstance = null;
		
		synchronized (sockItaRptQueInstanceMap) {
			try {
				// For client "A1" the key is "ita_A1_rslt.que" and the file is
				// "que/ita_A1_rslt.que"; a null clientId becomes "ita_null_rslt.que" through
				// string concatenation.
				sockItaRptQueInstance = sockItaRptQueInstanceMap.get("ita_" + clientId + "_rslt.que");
			} catch (Exception e) {
				throw new SysException(e.getMessage(), e);
			};

			if (sockItaRptQueInstance == null || sockItaRptQueInstance.isClosed()) {	
				sockItaRptQueInstance = new IBFlexNIOQue("que/ita_" + clientId + "_rslt.que");
				sockItaRptQueInstanceMap.put("ita_" + clientId + "_rslt.que", sockItaRptQueInstance);
			}
		}

		return sockItaRptQueInstance;
	}
	

}
