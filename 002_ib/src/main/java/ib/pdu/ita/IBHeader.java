package ib.pdu.ita;

import ib.frame.util.ByteUtil;

/**
 * The 8-byte PDU header: int type + int body length (the header not counted), big-endian.
 */
public class IBHeader {

	private int type;
	private int len;

	public IBHeader(int type, int len) {
		this.type = type;
		this.len = len;
	}

	public byte[] getHeader() {
		// A fresh array each call. Type goes at 0..3 and len at 4..7, the same layout as
		// IBPdu.encodeHead.
		byte[] header = new byte[8];
		System.arraycopy(ByteUtil.intToByte(type), 0, header, 0, 4);
		System.arraycopy(ByteUtil.intToByte(len), 0, header, 4, 4);
		return header;
	}
}
