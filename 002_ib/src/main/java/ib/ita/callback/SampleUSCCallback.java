/*
 * Logs the priority and send size each time run is called, and does nothing else.
 */
package ib.ita.callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * callback.class.userscheduler 의 기본값: 받은 값을 로그로 남긴다.
 */
public class SampleUSCCallback implements IBUSCCallback {
	static final Logger logger = LoggerFactory.getLogger(SampleUSCCallback.class);

	public SampleUSCCallback() {}

	public void run(int priority, int sendSize) {
		logger.info("run priority={}, sendSize={}", priority, sendSize);
	}
}
