/*
 * Holds the gateway's 4-byte result for a log send. The body size is fixed, and decodePacket()
 * takes the code from the first 4 body bytes.
 */
package ib.pdu.ita;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * Gateway answer (17367044) to a log-send request: the result code (4).
 */
public class IBPduLogSndRes extends IBPdu {

	private int resCode;

	public IBPduLogSndRes() {
		init();
	}

	@Override
	public void init() {
		super.init();
		// -1 stays in place until decodePacket() runs, so it marks a result that was never read.
		resCode = -1;
	}

	@Override
	public void clear() {
		super.clear();
		resCode = -1;
	}

	@Override
	public int length() {
		bodyLen = 4;
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		int len = 8 + length();
		sendBuf = new byte[len];
		int curPos = encodeHead(sendBuf, 0, 17367044, len - 8);
		encode(ByteUtil.intToByte(resCode), sendBuf, curPos, 4);
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		// Any body bytes past the first four are ignored.
		resCode = ByteUtil.getInt(getNext(0, 4), 0);
		if (logger.isDebugEnabled()) {
			logger.debug("[LOG_SND_RES] decoded resCode: {}", resCode);
		}
		return true;
	}
}
