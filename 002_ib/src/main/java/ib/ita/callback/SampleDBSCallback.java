package ib.ita.callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * callback.class.dbs 의 기본값: 받은 값을 로그로 남기고 null 을 돌려주어 설정된 패스워드를 그대로 쓰게 한다.
 */
public class SampleDBSCallback implements IBDBSCallback {
	static final Logger logger = LoggerFactory.getLogger(SampleDBSCallback.class);

	public SampleDBSCallback() {}

	public String getDBPassword(int dbType, String url, String userId, String dsName) {
		// All arguments are logged as given. The null return leaves the configured password in
		// use.
		logger.info("getDBPassword dbType={}, url={}, userId={}, dsName={}", dbType, url, userId, dsName);
		return null;
	}
}
