/*
 * Holds a single 4-byte result code. encodePacket emits a 12-byte PDU with header type 16973828
 * and body length 4, followed by the code; decodePacket takes the code from the first 4 body
 * bytes.
 */
package ib.pdu.ita;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * Block-file answer (16973828) of the authentication server: the result code (4). Only
 * BlockFileTimerTask.requestBlock() reads it, which nothing calls.
 */
public class IBPduBlockInfoRes extends IBPdu {

	private int authResCode;

	public IBPduBlockInfoRes() {
		init();
	}

	@Override
	public void init() {
		super.init();
		// -1 means no code has been set or decoded yet.
		authResCode = -1;
	}

	@Override
	public void clear() {
		super.clear();
		authResCode = -1;
	}

	public void setAuthResCode(int authResCode) {
		this.authResCode = authResCode;
	}
	public int getAuthResCode() {
		return authResCode;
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
		int curPos = encodeHead(sendBuf, 0, 16973828, len - 8);
		encode(ByteUtil.intToByte(authResCode), sendBuf, curPos, 4);
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		// Fails with a PduException when the body has fewer than 4 bytes; any further bytes are
		// ignored.
		authResCode = ByteUtil.getInt(getNext(0, 4), 0);
		return true;
	}
}
