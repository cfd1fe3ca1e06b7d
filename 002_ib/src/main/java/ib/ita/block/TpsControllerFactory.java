package ib.ita.block;

import ib.frame.exception.SysException;

public class TpsControllerFactory {
	
	// 서비스 별로 tpsController 클래스 관리
	private static TpsController itaTpsController = null;
	
	/**
	 * ITA용 tpsController 반환
	 */
	public static synchronized TpsController getItaInstance() throws SysException {
		// The method is synchronized, so concurrent first calls still build only one controller.
		if (itaTpsController == null) {
			synchronized (TpsController.class) {
				itaTpsController = new TpsController("ITA");
			}
		}
		
		return itaTpsController;
	}
}
