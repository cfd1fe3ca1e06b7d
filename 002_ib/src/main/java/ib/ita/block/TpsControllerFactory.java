package ib.ita.block;

import ib.frame.exception.SysException;

public class TpsControllerFactory {
	
	// 서비스 별로 tpsController 클래스 관리
	private static TpsController itaTpsController = null;
	
	/**
	 * ITA용 tpsController 반환
	 */
	public static TpsController getItaInstance() throws SysException {
		// Not synchronized on the check itself; two first callers can each build a controller and
		// one replaces the other.
		if (itaTpsController == null) {
			synchronized (TpsController.class) {
				itaTpsController = new TpsController("ITA");
			}
		}
		
		return itaTpsController;
	}
}
