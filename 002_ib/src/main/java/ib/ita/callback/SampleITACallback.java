/*
 * Logs, at info level, every value it receives at four stages: after a message is queued, sent,
 * received and dequeued. It returns nothing and changes nothing.
 */
package ib.ita.callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * callback.class.ita 의 기본값: 각 단계에서 받은 값을 로그로 남긴다.
 */
public class SampleITACallback implements IBITACallback {
	static final Logger logger = LoggerFactory.getLogger(SampleITACallback.class);

	public SampleITACallback() {}

	/**
	 * sendObjectBytesLen arrives as a String, not a number.
	 */
	public void doAfterEnque(int connectType, String execId, int queueIndex, String sender, String receiver, String sendObjectBytesLen) {
		logger.info("doAfterEnque connectType={}, execId={}, queueIndex={}, sender={}, receiver={}, sendObjectBytesLen={}",
				connectType, execId, queueIndex, sender, receiver, sendObjectBytesLen);
	}

	public void doAfterSend(String msgId, String resultData) {
		logger.info("doAfterSend msgId={}, resultData={}", msgId, resultData);
	}

	public void doAfterReceive(String msgId, int result, String data, String msgErrLog, int processTime, long receive) {
		logger.info("doAfterReceive msgId={}, result={}, data={}, msgErrLog={}, processTime={}, receive={}",
				msgId, result, data, msgErrLog, processTime, receive);
	}

	/**
	 * TiberoRPTDBHandler calls this after a type 1003 report commits, passing dbIndex as
	 * connectType, the client message key as execId, the recipient order as result, the recipient
	 * number as data, the report code as sender and "10000" as receiver.
	 */
	public void doAfterDeque(int connectType, String execId, int result, String data, String sender, String receiver, long didTime) {
		logger.info("doAfterDeque connectType={}, execId={}, result={}, data={}, sender={}, receiver={}, didTime={}",
				connectType, execId, result, data, sender, receiver, didTime);
	}
}
