package ib.ita.callback;

import ib.frame.collection.IBRefObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * callback.class.att 의 기본값: 받은 값을 로그로 남기고 그대로 통과시킨다.
 */
public class SampleATTCallback implements IBATTCallback {
	static final Logger logger = LoggerFactory.getLogger(SampleATTCallback.class);

	public SampleATTCallback() {}

	public boolean doItaTransform(IBRefObject refData) {
		logger.info("doItaTransform refData={}", refData);
		// Returning true lets the data through; refData is only logged.
		return true;
	}
}
