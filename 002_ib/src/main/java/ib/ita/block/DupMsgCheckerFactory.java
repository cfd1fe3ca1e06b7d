package ib.ita.block;

import ib.frame.exception.SysException;

public class DupMsgCheckerFactory {
	
	// 서비스별 중복체크 cache 메모리 관리 클래스
	private static DupMsgChecker dupItaChecker = null;
	
	/**
	 * ITA 전용 중복체크 캐시
	 */
	public static synchronized DupMsgChecker getItaInstance() throws SysException {
		// The method is synchronized, so concurrent first calls still build only one checker.
		if (dupItaChecker == null) {
			dupItaChecker = new DupMsgChecker("ITA");
		}
		
		return dupItaChecker;
	}
}
