/*
 * Carries the server's public key, a random value and the server time. length() requires the key,
 * and encodePacket() writes it as a TLV followed by the two ints. decodePacket() reads them in
 * that order, and the key's own TLV size sets the offset of the ints.
 */
package ib.pdu.ita;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * Public-key response (16908290) of the sign-in server and of the gateway: the server's RSA public
 * key (X.509 DER) as TLV(2), a random value (4) and the server time (4, epoch seconds). The client
 * signs "<id>_<randomValue>_<serverTime>" with it.
 */
public class IBPduPublicKeyRes extends IBPdu {

	private IBField publicKey;
	private int randomValue;
	private int serverTime;

	public IBPduPublicKeyRes() {
		init();
	}

	@Override
	public void init() {
		super.init();
		publicKey = null;
		randomValue = 0;
		serverTime = 0;
	}

	@Override
	public void clear() {
		super.clear();
		publicKey = null;
		randomValue = 0;
		serverTime = 0;
	}

	public void setPublicKey(byte[] publicKey) {
		// The key bytes are wrapped under a fixed tag, and getPublicKey() returns that field
		// rather than the raw bytes.
		this.publicKey = new IBField(25231361, publicKey.length, publicKey);
	}
	public IBField getPublicKey() {
		return publicKey;
	}
	public void setRandomValue(int randomValue) {
		this.randomValue = randomValue;
	}
	public int getRandomValue() {
		return randomValue;
	}
	public void setServerTime(int serverTime) {
		this.serverTime = serverTime;
	}
	public int getServerTime() {
		return serverTime;
	}

	@Override
	public int length() throws PduException {
		if (publicKey == null) {
			throw new PduException("publicKey is not initiated.");
		}
		// The two ints have no tag, so they add 4 bytes each. A key TLV of 300 bytes gives a
		// 308-byte body.
		bodyLen = publicKey.getTLVLength(2) + 4 + 4;
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		int len = 8 + length();
		sendBuf = new byte[len];
		int curPos = encodeHead(sendBuf, 0, 16908290, len - 8);
		curPos = encodeTLV(publicKey, sendBuf, curPos, 2);
		curPos = encode(ByteUtil.intToByte(randomValue), sendBuf, curPos, 4);
		curPos = encode(ByteUtil.intToByte(serverTime), sendBuf, curPos, 4);
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		int pos = 0;
		publicKey = getNextTLV(pos, 2);
		// randomValue can be found only after the key is parsed, because the key's length decides
		// where the ints begin.
		pos += publicKey.getTLVLength(2);
		randomValue = ByteUtil.getInt(getNext(pos, 4), 0);
		pos += 4;
		serverTime = ByteUtil.getInt(getNext(pos, 4), 0);
		if (logger.isDebugEnabled()) {
			// Only the key's length is logged, not its bytes.
			logger.debug("[PUBLIC_KEY_RES] decoded publicKey[{}], randomValue: {}, serverTime: {}", publicKey.getLen(), randomValue, serverTime);
		}
		return true;
	}
}
