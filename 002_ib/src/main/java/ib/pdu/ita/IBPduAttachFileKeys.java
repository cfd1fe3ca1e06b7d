/*
 * Holds a list of carrier/key pairs and turns it into or out of the headerless body described in
 * the class comment. length() counts 4 bytes for the count, plus 4 for the carrier, 2 for the
 * length and the key's platform-charset bytes for each key. encodePacket sizes sendBuf from
 * length() and writes the same sequence. decodePacket reads bodyBuf, which must first be set
 * through setBodyBuf.
 */
package ib.pdu.ita;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

import java.util.Vector;

/**
 * Attachment keys, carried as the value of tag 25296948 in talk requests and responses. No header:
 * count(4), then per key carrier(4) + key LV(2). An empty list encodes as count 0.
 */
public class IBPduAttachFileKeys extends IBPdu {

	private Vector<AttachFileKey> attachFileKeyList;

	public IBPduAttachFileKeys() {
		init();
	}

	@Override
	public void init() {
		super.init();
		attachFileKeyList = new Vector<AttachFileKey>();
	}

	@Override
	public void clear() {
		super.clear();
		attachFileKeyList.clear();
	}

	public boolean add(int carrier, String key) {
		return attachFileKeyList.add(new AttachFileKey(carrier, key));
	}

	public int size() {
		return attachFileKeyList.size();
	}

	public Vector<AttachFileKey> getAttachFileKeyList() {
		return attachFileKeyList;
	}

	@Override
	public int length() throws PduException {
		bodyLen = 4;
		for (AttachFileKey key : attachFileKeyList) {
			// E.g. one key "AB" gives 4 + 4 + 2 + 2 = 12; using the same getBytes() as
			// encodePacket keeps the computed size equal to the bytes written.
			bodyLen += 4 + 2 + key.getKey().getBytes().length;
		}
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		int curPos = 0;
		sendBuf = new byte[length()];
		curPos = encode(ByteUtil.intToByte(attachFileKeyList.size()), sendBuf, curPos, 4);
		for (AttachFileKey key : attachFileKeyList) {
			byte[] b = key.getKey().getBytes();
			curPos = encode(ByteUtil.intToByte(key.getCarrier()), sendBuf, curPos, 4);
			// encodeLV writes only the length and the value, so the tag given to IBField does not
			// appear on the wire.
			curPos = encodeLV(new IBField(25296948, b.length, b), sendBuf, curPos, 2);
		}
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		int pos = 0;
		int cnt = ByteUtil.getInt(getNext(pos, 4), 0);
		pos += 4;
		// Emptied first so decoding replaces rather than appends. A count of 0 or below leaves the
		// list empty, and a count larger than the body holds ends in a PduException from getNext.
		attachFileKeyList.clear();
		for (int i = 0; i < cnt; i++) {
			int carrier = ByteUtil.getInt(getNext(pos, 4), 0);
			pos += 4;
			IBField key = getNextLV(25296948, pos, 2);
			pos += key.getLVLength(2);
			// getString(false) keeps any NUL bytes of the key as they were sent.
			attachFileKeyList.add(new AttachFileKey(carrier, key.getString(false)));
		}
		return true;
	}
}
