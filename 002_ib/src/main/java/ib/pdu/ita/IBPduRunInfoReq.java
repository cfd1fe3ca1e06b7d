/*
 * Builds and parses the sign-in request. The setters wrap each value in a field with its own tag.
 * length() requires the key, id and signature, then adds every optional field that is set.
 * encodePacket() writes the three required TLVs and then the optionals in the order that
 * optionals() gives, which is the same list length() sums, so the computed size matches the bytes
 * written. decodePacket() reads the required three by position, then reads tagged optionals in any
 * order until the body ends.
 */
package ib.pdu.ita;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * Sign-in request (16973825) to the authentication server. Body: the RSA-encrypted session key,
 * the client id and the signed "<id>_<randomValue>_<serverTime>", each TLV(2), then the optional
 * client facts as TLV(2): last block file, ip and mac address, pdu and agent version, os, db, jre
 * and install path.
 * 
 * The plain session key given to the constructor is not sent.
 */
public class IBPduRunInfoReq extends IBPdu {

	/**
	 * Receives the already encrypted session key. The plain key given to the constructor is not
	 * stored here.
	 */
	private IBField symmetricalKey;
	private IBField clientId;
	/**
	 * Holds the signed bytes, not the plain "<id>_<randomValue>_<serverTime>" text.
	 */
	private IBField ciRvSt;
	private IBField lastBlock;
	private IBField ipAddress;
	private IBField macAddress;
	private IBField pduVersion;
	private IBField itaVersion;
	private IBField osInfo;
	private IBField dbInfo;
	private IBField jreInfo;
	private IBField itaInstallPath;

	public IBPduRunInfoReq() {
		init();
	}

	/**
	 * The argument is not kept, so this builds the same empty PDU as the no-argument constructor.
	 */
	public IBPduRunInfoReq(byte[] plainSK) {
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
	 * init() and clear() share this method, so one decoded or encoded request leaves nothing
	 * behind for the next use.
	 */
	private void clearFields() {
		symmetricalKey = null;
		clientId = null;
		ciRvSt = null;
		lastBlock = null;
		ipAddress = null;
		macAddress = null;
		pduVersion = null;
		itaVersion = null;
		osInfo = null;
		dbInfo = null;
		jreInfo = null;
		itaInstallPath = null;
	}

	public void setSymmetricalKey(byte[] encSK) {
		// The encrypted key is binary and is passed as bytes. The text setters encode their
		// strings with the platform default charset.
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
	public void setLastBlock(String lastBlock) {
		this.lastBlock = field(25231365, lastBlock.getBytes());
	}
	public String getLastBlock() {
		return text(lastBlock);
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = field(25231366, ipAddress.getBytes());
	}
	public String getIpAddress() {
		return text(ipAddress);
	}
	public void setMacAddress(String macAddress) {
		this.macAddress = field(25231367, macAddress.getBytes());
	}
	public String getMacAddress() {
		return text(macAddress);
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
	public void setOsInfo(String osInfo) {
		this.osInfo = field(25231370, osInfo.getBytes());
	}
	public void setDbInfo(String dbInfo) {
		this.dbInfo = field(25231371, dbInfo.getBytes());
	}
	public void setJreInfo(String jreInfo) {
		this.jreInfo = field(25231372, jreInfo.getBytes());
	}
	public void setItaInstallPath(String itaInstallPath) {
		this.itaInstallPath = field(25231373, itaInstallPath.getBytes());
	}
	public String getItaInstallPath() {
		return text(itaInstallPath);
	}

	/**
	 * The optional fields in their wire order.
	 */
	private IBField[] optionals() {
		// Unset entries stay null in the array, and both length() and encodePacket() skip them the
		// same way. Putting a field in this list is enough to size and send it, though
		// decodePacket() must also accept its tag.
		return new IBField[] { lastBlock, ipAddress, macAddress, pduVersion, itaVersion, osInfo, dbInfo, jreInfo, itaInstallPath };
	}

	@Override
	public int length() throws PduException {
		// The three checks run in the order of the wire layout, so the first missing field is the
		// one reported.
		if (symmetricalKey == null) {
			throw new PduException("symmetricalKey is not initiated.");
		}
		if (clientId == null) {
			throw new PduException("clientId is not initiated.");
		}
		if (ciRvSt == null) {
			throw new PduException("CI_RV_ST is not initiated.");
		}
		bodyLen = symmetricalKey.getTLVLength(2) + clientId.getTLVLength(2) + ciRvSt.getTLVLength(2);
		// With only clientId and ipAddress set among the text fields, the body is the three
		// required TLVs plus one ipAddress TLV.
		for (IBField f : optionals()) {
			if (f != null) bodyLen += f.getTLVLength(2);
		}
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		int len = 8 + length();
		sendBuf = new byte[len];
		int curPos = encodeHead(sendBuf, 0, 16973825, len - 8);
		curPos = encodeTLV(symmetricalKey, sendBuf, curPos, 2);
		curPos = encodeTLV(clientId, sendBuf, curPos, 2);
		curPos = encodeTLV(ciRvSt, sendBuf, curPos, 2);
		for (IBField f : optionals()) {
			if (f != null) curPos = encodeTLV(f, sendBuf, curPos, 2);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("[RUN_INFO_REQ] encoded clientId: {}, length: {}", getClientId(), len);
		}
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		int pos = 0;
		// The required fields carry no tag check here: their positions alone identify them.
		symmetricalKey = getNextTLV(pos, 2);
		pos += symmetricalKey.getTLVLength(2);
		clientId = getNextTLV(pos, 2);
		pos += clientId.getTLVLength(2);
		ciRvSt = getNextTLV(pos, 2);
		pos += ciRvSt.getTLVLength(2);

		// Each optional field is read as a 4-byte tag and then a value with a 2-byte length. A
		// repeated tag overwrites the earlier field.
		while (pos < bodyBuf.length) {
			int tag = ByteUtil.getInt(getNext(pos, 4), 0);
			pos += 4;
			// The accepted tags are exactly the nine optional ones, from lastBlock to
			// itaInstallPath. Anything outside that range, including a required field's tag, takes
			// this branch.
			if (tag < 25231365 || tag > 25231373) {
				// unknown tag: only its 4 tag bytes are skipped
				if (logger.isDebugEnabled()) {
					logger.debug("[RUN_INFO_REQ] Invalid tag: {}", tag);
				}
				continue;
			}
			// getNextLV() reads the length and value that follow the tag, so the position advances
			// by the LV size alone, the tag's 4 bytes having been added already.
			IBField f = getNextLV(tag, pos, 2);
			pos += f.getLVLength(2);
			switch (tag) {
				case 25231365: lastBlock = f; break;
				case 25231366: ipAddress = f; break;
				case 25231367: macAddress = f; break;
				case 25231368: pduVersion = f; break;
				case 25231369: itaVersion = f; break;
				case 25231370: osInfo = f; break;
				case 25231371: dbInfo = f; break;
				case 25231372: jreInfo = f; break;
				// The range check above leaves only the install-path tag to reach this default.
				default: itaInstallPath = f; break;
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("[RUN_INFO_REQ] decoded clientId: {}, lastBlock: {}", getClientId(), getLastBlock());
		}
		return true;
	}
}
