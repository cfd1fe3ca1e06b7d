/*
 * Carries the single 4-byte result code of the sign-in answer. encodePacket writes the 8-byte
 * header with type 16908292 and body length 4, then the code, 12 bytes in all. decodePacket reads
 * the code from the first 4 body bytes.
 */
package ib.pdu.ita;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * Gateway answer (16908292) to the auth-client request: the result code (4).
 * 1000 ok, 1001 no id, 1002 auth fail, 1003 server fail.
 */
public class IBPduAuthClientRes extends IBPdu {

	private int authClientRes;

	public IBPduAuthClientRes() {
		init();
	}

	@Override
	public void init() {
		super.init();
		// -1 marks a code not yet set or decoded; it is outside the listed results.
		authClientRes = -1;
	}

	@Override
	public void clear() {
		super.clear();
		authClientRes = -1;
	}

	public void setAuthClientRes(int authClientRes) {
		this.authClientRes = authClientRes;
	}
	public int getAuthClientRes() {
		return authClientRes;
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
		int curPos = encodeHead(sendBuf, 0, 16908292, len - 8);
		encode(ByteUtil.intToByte(authClientRes), sendBuf, curPos, 4);
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		// A body shorter than 4 bytes throws a PduException from getNext; bytes after the first 4
		// are ignored.
		authClientRes = ByteUtil.getInt(getNext(0, 4), 0);
		if (logger.isDebugEnabled()) {
			logger.debug("[AUTH_CLIENT_RES] decoded authClientRes: {}", authClientRes);
		}
		return true;
	}
}
