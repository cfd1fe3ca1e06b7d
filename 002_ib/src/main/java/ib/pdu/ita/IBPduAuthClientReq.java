/*
 * Builds and parses the sign-in body: three required TLV(2) fields in fixed order, then optional
 * fields, each led by its tag. Setters wrap raw bytes, or a string's platform-charset bytes, in an
 * IBField sized to the value; text getters read back up to the first NUL. length() checks the
 * three required fields and sums the sizes of all present fields, and encodePacket allocates the
 * header plus that length, so both must list the same fields. decodePacket reads the required
 * three by position, then loops over tags until the body ends.
 */
package ib.pdu.ita;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * Session sign-in (16908291) of a Sender ("MTS") or RPTReceiver ("MTR") at the gateway. Body: the
 * RSA-encrypted session key, the client id and the signed "<id>_<randomValue>_<serverTime>", each
 * TLV(2), then optional: crypto method TV(2), crypto key size TV(2), session type, pdu version,
 * agent version and session charset, each TLV(2).
 * 
 * The plain session key given to the constructor is not sent.
 */
public class IBPduAuthClientReq extends IBPdu {

	private IBField symmetricalKey;
	private IBField clientId;
	private IBField ciRvSt;
	private IBField cryptoMethod;
	private IBField cryptoKeySize;
	private IBField sessionType;
	private IBField pduVersion;
	private IBField itaVersion;
	private IBField sessionCharset;

	public IBPduAuthClientReq() {
		init();
	}

	public IBPduAuthClientReq(byte[] plainSK) {
		init();
	}

	@Override
	public void init() {
		super.init();
		clearFields();
	}

	@Override
	public void clear() {
		super.clear();
		clearFields();
	}

	/**
	 * Shared by init and clear so both leave every field null, meaning absent; encode then writes
	 * only the required three plus whatever is set again.
	 */
	private void clearFields() {
		symmetricalKey = null;
		clientId = null;
		ciRvSt = null;
		cryptoMethod = null;
		cryptoKeySize = null;
		sessionType = null;
		pduVersion = null;
		itaVersion = null;
		sessionCharset = null;
	}

	/**
	 * The argument must be non-null, since field() takes value.length; the String setters likewise
	 * need a non-null string for getBytes().
	 */
	public void setSymmetricalKey(byte[] encSK) {
		this.symmetricalKey = field(25231362, encSK);
	}
	public byte[] getSymmetricalKey() {
		return (symmetricalKey == null) ? null : symmetricalKey.getValue();
	}
	public void setClientId(String clientId) {
		this.clientId = field(25231363, clientId.getBytes());
	}
	public String getClientId() {
		return text(clientId);
	}
	public void setCI_RV_ST(byte[] signedCI_RV_ST) {
		this.ciRvSt = field(25231364, signedCI_RV_ST);
	}
	public byte[] getCI_RV_ST() {
		return (ciRvSt == null) ? null : ciRvSt.getValue();
	}
	public void setCryptoMethod(short cryptoMethod) {
		// The short's bytes become a TV field of that width; decodePacket reads back exactly 2
		// bytes for this tag.
		this.cryptoMethod = field(25231378, ByteUtil.shortToByte(cryptoMethod));
	}
	/**
	 * @return the crypto method, 1000 (none) when absent
	 */
	public short getCryptoMethod() {
		return (cryptoMethod == null) ? 1000 : cryptoMethod.getShort();
	}
	public void setCryptoKeySize(short cryptoKeySize) {
		this.cryptoKeySize = field(25231379, ByteUtil.shortToByte(cryptoKeySize));
	}
	public short getCryptoKeySize() {
		// 0 stands for an absent key size.
		return (cryptoKeySize == null) ? 0 : cryptoKeySize.getShort();
	}
	public void setSessionType(String sessionType) {
		this.sessionType = field(25231382, sessionType.getBytes());
	}
	public String getSessionType() {
		return text(sessionType);
	}
	public void setPduVersion(String pduVersion) {
		this.pduVersion = field(25231368, pduVersion.getBytes());
	}
	public String getPduVersion() {
		return text(pduVersion);
	}
	public void setItaVersion(String itaVersion) {
		this.itaVersion = field(25231369, itaVersion.getBytes());
	}
	public String getItaVersion() {
		return text(itaVersion);
	}
	public void setSessionCharset(String sessionCharset) {
		this.sessionCharset = field(25231383, sessionCharset.getBytes());
	}
	public String getSessionCharset() {
		return text(sessionCharset);
	}

	@Override
	public int length() throws PduException {
		if (symmetricalKey == null) {
			throw new PduException("symmetricalKey is not initiated.");
		}
		if (clientId == null) {
			throw new PduException("clientId is not initiated.");
		}
		if (ciRvSt == null) {
			throw new PduException("CI_RV_ST is not initiated.");
		}
		// E.g. a 128-byte encrypted key, client id "abc" and a 64-byte signed value give (4+2+128)
		// + (4+2+3) + (4+2+64) = 209 before any optional field.
		bodyLen = symmetricalKey.getTLVLength(2) + clientId.getTLVLength(2) + ciRvSt.getTLVLength(2);
		if (cryptoMethod != null) bodyLen += cryptoMethod.getTVLength();
		if (cryptoKeySize != null) bodyLen += cryptoKeySize.getTVLength();
		if (sessionType != null) bodyLen += sessionType.getTLVLength(2);
		if (pduVersion != null) bodyLen += pduVersion.getTLVLength(2);
		if (itaVersion != null) bodyLen += itaVersion.getTLVLength(2);
		if (sessionCharset != null) bodyLen += sessionCharset.getTLVLength(2);
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		// length() runs first and throws before anything is allocated when a required field is
		// missing; the header carries only the body length.
		int len = 8 + length();
		sendBuf = new byte[len];
		int curPos = encodeHead(sendBuf, 0, 16908291, len - 8);
		curPos = encodeTLV(symmetricalKey, sendBuf, curPos, 2);
		curPos = encodeTLV(clientId, sendBuf, curPos, 2);
		curPos = encodeTLV(ciRvSt, sendBuf, curPos, 2);
		if (cryptoMethod != null) curPos = encodeTV(cryptoMethod, sendBuf, curPos);
		if (cryptoKeySize != null) curPos = encodeTV(cryptoKeySize, sendBuf, curPos);
		if (sessionType != null) curPos = encodeTLV(sessionType, sendBuf, curPos, 2);
		if (pduVersion != null) curPos = encodeTLV(pduVersion, sendBuf, curPos, 2);
		if (itaVersion != null) curPos = encodeTLV(itaVersion, sendBuf, curPos, 2);
		if (sessionCharset != null) curPos = encodeTLV(sessionCharset, sendBuf, curPos, 2);
		if (logger.isDebugEnabled()) {
			logger.debug("[AUTH_CLIENT_REQ] encoded clientId: {}, sessionType: {}", getClientId(), getSessionType());
		}
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		int pos = 0;
		// The first three fields are taken by position, whatever tag bytes they carry; each
		// advance uses the TLV size so the next read starts right after the value.
		symmetricalKey = getNextTLV(pos, 2);
		pos += symmetricalKey.getTLVLength(2);
		clientId = getNextTLV(pos, 2);
		pos += clientId.getTLVLength(2);
		ciRvSt = getNextTLV(pos, 2);
		pos += ciRvSt.getTLVLength(2);

		// bodyBuf must have been set through setBodyBuf; the loop ends when the position reaches
		// its length, and a field cut short throws a PduException from getNext.
		while (pos < bodyBuf.length) {
			int tag = ByteUtil.getInt(getNext(pos, 4), 0);
			pos += 4;
			switch (tag) {
				case 25231378:
					// TV fields have no length prefix, so the fixed width 2 is both read and
					// skipped.
					cryptoMethod = new IBField(tag, 2, getNext(pos, 2));
					pos += 2;
					break;
				case 25231379:
					cryptoKeySize = new IBField(tag, 2, getNext(pos, 2));
					pos += 2;
					break;
				case 25231382:
					// A repeated tag overwrites the earlier value of the same field.
					sessionType = getNextLV(tag, pos, 2);
					pos += sessionType.getLVLength(2);
					break;
				case 25231368:
					pduVersion = getNextLV(tag, pos, 2);
					pos += pduVersion.getLVLength(2);
					break;
				case 25231369:
					itaVersion = getNextLV(tag, pos, 2);
					pos += itaVersion.getLVLength(2);
					break;
				case 25231383:
					sessionCharset = getNextLV(tag, pos, 2);
					pos += sessionCharset.getLVLength(2);
					break;
				default:
					// unknown tag: only its 4 tag bytes are skipped
					if (logger.isDebugEnabled()) {
						logger.debug("[AUTH_CLIENT_REQ] Invalid tag: {}", tag);
					}
					break;
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("[AUTH_CLIENT_REQ] decoded clientId: {}, sessionType: {}", getClientId(), getSessionType());
		}
		return true;
	}
}
