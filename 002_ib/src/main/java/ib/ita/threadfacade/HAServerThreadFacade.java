package ib.ita.threadfacade;

import ib.frame.conf.IBConfiguration;
import ib.frame.constant.ConfigConst;
import ib.frame.exception.IBException;
import ib.ita.worker.HAServer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * active-standby 모드에서 HA 서버 Thread를 기동/확인/종료하는 ThreadFacade
 * 
 * <pre>
 * 모든 ha.mode에서 생성되므로 생성자는 아무 일도 하지 않는다.
 * </pre>
 */
public class HAServerThreadFacade {
	
	static final Logger logger = LoggerFactory.getLogger(HAServerThreadFacade.class);
	
	private HAServer haServer = null;
	
	public HAServerThreadFacade() {}
	
	/**
	 * ita.cf의 ha.status, ha.server.host, ha.server.port 로 HA 서버를 기동한다.
	 */
	public boolean runHAServer() throws IBException {
		IBConfiguration itaConf = IBConfiguration.getInstance("ita.cf");
		// A missing ha.status defaults to primary. Any other value, compared trimmed and
		// case-insensitively, makes this server secondary.
		boolean primary = itaConf.get("ha.status", ConfigConst.HA_STATUS_PRIMARY).trim().equalsIgnoreCase(ConfigConst.HA_STATUS_PRIMARY);
		String host = itaConf.get(ConfigConst.CFP_NAME_HA_SERVER_HOST, ConfigConst.DEFAULT_HA_SERVER_HOST).trim();
		int port = itaConf.getInt(ConfigConst.CFP_NAME_HA_SERVER_PORT, ConfigConst.DEFAULT_HA_SERVER_PORT);
		
		HAServer newHAServer = new HAServer(primary, host, port);
		try {
			// For a primary, binding the port happens here. If it fails, nothing starts and
			// haServer keeps its previous value.
			newHAServer.init();
		} catch (IOException e) {
			throw new IBException(e.getMessage(), e);
		}
		newHAServer.start();
		// This is assigned only after start succeeds, so checkHAServer treats a failed run as not
		// alive and tries again.
		haServer = newHAServer;
		return true;
	}
	
	/**
	 * HA 서버 Thread가 죽어 있으면 다시 생성한다.
	 */
	public boolean checkHAServer() throws IBException {
		if (haServer == null || !haServer.isAlive()) {
			logger.error("HAServer is not alived, now recreate HAServer");
			return runHAServer();
		}
		return true;
	}
	
	public void shutdownHAServer() {
		if (haServer != null) {
			haServer.shutdown();
		}
	}
}
