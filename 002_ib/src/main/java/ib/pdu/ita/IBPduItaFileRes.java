/*
 * Carries the gateway's result for a talk file. Three plain fields are set or decoded. length()
 * sums the fixed parts and the key TLV by hand, and encodePacket() writes them in that order.
 * decodePacket() reads the code and the 20-byte rsId at fixed offsets, then demands the key tag.
 */
package ib.pdu.ita;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * Gateway answer (16908296) to a talk file request, laid out as the talk response: code (4), rsId
 * (20, NUL padded) and the mandatory client key (tag 25296897, TLV(2)).
 */
public class IBPduItaFileRes extends IBPdu {

	private int itaResCode;
	private String rsId;
	private String clientMsgKey;

	public IBPduItaFileRes() {
		init();
	}

	@Override
	public void init() {
		super.init();
		itaResCode = -1;
		rsId = null;
		clientMsgKey = null;
	}

	@Override
	public void clear() {
		super.clear();
		itaResCode = -1;
		rsId = null;
		clientMsgKey = null;
	}

	public void setItaResCode(int itaResCode) {
		this.itaResCode = itaResCode;
	}
	public int getItaResCode() {
		return itaResCode;
	}
	public void setRsId(String rsId) {
		this.rsId = rsId;
	}
	public String getRsId() {
		return rsId;
	}
	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}
	public String getClientMsgKey() {
		return clientMsgKey;
	}

	@Override
	public int length() throws PduException {
		// itaResCode has no such check: left unset, it is encoded as its default of -1.
		if (rsId == null || clientMsgKey == null) {
			throw new PduException("rsId and clientMsgKey are required.");
		}
		// The sum is code 4, rsId 20, then the key TLV as 4 tag bytes, 2 length bytes and the key
		// bytes. A 3-byte key gives a 33-byte body and a 41-byte packet.
		bodyLen = 4 + 20 + 4 + 2 + clientMsgKey.getBytes().length;
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		int len = 8 + length();
		sendBuf = new byte[len];
		int curPos = encodeHead(sendBuf, 0, 16908296, len - 8);
		curPos = encode(ByteUtil.intToByte(itaResCode), sendBuf, curPos, 4);
		curPos = encode(rsId.getBytes(), sendBuf, curPos, 20);
		byte[] key = clientMsgKey.getBytes();
		curPos = encodeTLV(new IBField(25296897, key.length, key), sendBuf, curPos, 2);
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		int pos = 0;
		itaResCode = ByteUtil.getInt(getNext(pos, 4), 0);
		pos += 4;
		// The fixed 20 bytes are wrapped in a field with tag 0 only so that getString(true) can
		// turn them into text, as for the TLV strings.
		rsId = new IBField(0, 20, getNext(pos, 20)).getString(true);
		pos += 20;
		IBField key = getNextTLV(pos, 2);
		// A wrong tag here means the body does not follow this layout, so decoding stops with
		// PduException instead of returning a wrong key.
		if (key.getTag() != 25296897) {
			throw new PduException("clientMsgKey tag expected, got " + key.getTag());
		}
		clientMsgKey = key.getString(true);
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_FILE_RES] decoded itaResCode: {}, rsId: {}, clientMsgKey: {}", itaResCode, rsId, clientMsgKey);
		}
		return true;
	}
}
