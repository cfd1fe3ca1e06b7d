/*
 * Builds and parses the sign-in answer. The setters and clearFields() hold the values. length()
 * and encodePacket() walk the same sequence: the code, fixed TVs, one TLV per gateway, more TVs,
 * then the optional block file pair. decodePacket() takes the code by position, then dispatches on
 * each tag in any order, so each field ends up as either its decoded value or the value it held
 * before.
 */
package ib.pdu.ita;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;

import java.util.ArrayList;

/**
 * Sign-in answer (16973826) of the authentication server. Body: the result code (4), then
 * session counts TV(2), one TLV(2) per gateway "ip:port", the ITA switch TV(1) 'Y'/'N', crypto
 * method and key size TV(2), and when the server hands on a block file its name TLV(2) and
 * content TLV(4). Fields missing (as when the code is not 1000) keep their defaults.
 */
public class IBPduRunInfoRes extends IBPdu {

	private int authResCode;
	private short cntSessionIta;
	private short cntSessionReport;
	private ArrayList<String> rsAddressList;
	private boolean useIta;
	private short cryptoMethod;
	private short cryptoKeySize;
	private String blockFileName;
	private byte[] blockContent;

	public IBPduRunInfoRes() {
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

	private void clearFields() {
		// These defaults are what decodePacket() leaves behind for a tag that never arrives, so
		// callers see, for example, useIta false and no gateways when the sign-in fails.
		authResCode = -1;
		cntSessionIta = 0;
		cntSessionReport = 0;
		// A fresh list replaces the old one instead of emptying it, so a list handed out earlier
		// by getRsAddressList() keeps its contents.
		rsAddressList = new ArrayList<String>();
		useIta = false;
		cryptoMethod = 1000;
		cryptoKeySize = 0;
		blockFileName = null;
		blockContent = null;
	}

	public void setAuthResCode(int authResCode) {
		this.authResCode = authResCode;
	}
	public int getAuthResCode() {
		return authResCode;
	}
	public void setCntSessionIta(short cntSessionIta) {
		this.cntSessionIta = cntSessionIta;
	}
	public short getCntSessionIta() {
		return cntSessionIta;
	}
	public void setCntSessionReport(short cntSessionReport) {
		this.cntSessionReport = cntSessionReport;
	}
	public short getCntSessionReport() {
		return cntSessionReport;
	}
	/**
	 * @param rsAddressList gateway addresses "ip:port"
	 */
	public void setRsAddressList(ArrayList<String> rsAddressList) {
		// The list is stored as given, not copied, so later changes by the caller show up in
		// length() and encodePacket().
		this.rsAddressList = rsAddressList;
	}
	public ArrayList<String> getRsAddressList() {
		return rsAddressList;
	}
	public void setUseIta(boolean useIta) {
		this.useIta = useIta;
	}
	public boolean getUseIta() {
		return useIta;
	}
	public void setCryptoMethod(short cryptoMethod) {
		this.cryptoMethod = cryptoMethod;
	}
	public short getCryptoMethod() {
		return cryptoMethod;
	}
	public void setCryptoKeySize(short cryptoKeySize) {
		this.cryptoKeySize = cryptoKeySize;
	}
	public short getCryptoKeySize() {
		return cryptoKeySize;
	}
	/**
	 * A block file handed on to the client: its name and content (lines "ita:<recipient>" or
	 * "cb:<regex>").
	 */
	public void setBlockInfo(String blockFileName, byte[] blockContent) {
		// The file name alone decides whether the pair is encoded. A null name drops the content
		// as well, while a null content with a name is sent as empty.
		this.blockFileName = blockFileName;
		this.blockContent = blockContent;
	}
	/**
	 * True only when a block file name was set or decoded, whatever the content holds.
	 */
	public boolean getChangeBlockInfo() {
		return blockFileName != null;
	}
	public String getBlockFileName() {
		return blockFileName;
	}
	public byte[] getBlockContent() {
		return blockContent;
	}

	@Override
	public int length() throws PduException {
		// The leading 4 is the untagged result code. Each TV after it is 4 tag bytes plus its
		// value size.
		bodyLen = 4;
		bodyLen += 4 + 2;		// cntSessionIta
		bodyLen += 4 + 2;		// cntSessionReport
		// Each address is counted with the NUL that addNull appends, matching the bytes
		// encodePacket() writes. With no gateways and no block file the body is 33 bytes, and one
		// address of 15 bytes with its NUL makes it 54.
		for (String addr : rsAddressList) {
			bodyLen += 4 + 2 + StringUtil.getByteLength(StringUtil.addNull(addr));
		}
		bodyLen += 4 + 1;		// useIta
		bodyLen += 4 + 2;		// cryptoMethod
		bodyLen += 4 + 2;		// cryptoKeySize
		if (blockFileName != null) {
			bodyLen += 4 + 2 + StringUtil.getByteLength(StringUtil.addNull(blockFileName));
			// The block content takes a 4-byte length, so a null content still costs 8 bytes here,
			// matching the empty array that encodePacket() writes.
			bodyLen += 4 + 4 + (blockContent == null ? 0 : blockContent.length);
		}
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		int len = 8 + length();
		sendBuf = new byte[len];
		int curPos = encodeHead(sendBuf, 0, 16973826, len - 8);
		curPos = encode(ByteUtil.intToByte(authResCode), sendBuf, curPos, 4);
		curPos = encodeTV(25231374, ByteUtil.shortToByte(cntSessionIta), sendBuf, curPos, 2);
		curPos = encodeTV(25231375, ByteUtil.shortToByte(cntSessionReport), sendBuf, curPos, 2);
		for (String addr : rsAddressList) {
			byte[] b = StringUtil.addNull(addr).getBytes();
			curPos = encodeTLV(new IBField(25231376, b.length, b), sendBuf, curPos, 2);
		}
		// The switch travels as a single byte, 'Y' or 'N'. decodePacket() treats any byte other
		// than 'Y' as false.
		curPos = encodeTV(25231377, new byte[] { (byte) (useIta ? 'Y' : 'N') }, sendBuf, curPos, 1);
		curPos = encodeTV(25231378, ByteUtil.shortToByte(cryptoMethod), sendBuf, curPos, 2);
		curPos = encodeTV(25231379, ByteUtil.shortToByte(cryptoKeySize), sendBuf, curPos, 2);
		if (blockFileName != null) {
			byte[] b = StringUtil.addNull(blockFileName).getBytes();
			// Using an empty array for a null content keeps the bytes written equal to the size
			// that length() counted.
			byte[] c = (blockContent == null) ? new byte[0] : blockContent;
			curPos = encodeTLV(new IBField(25231380, b.length, b), sendBuf, curPos, 2);
			curPos = encodeTLV(new IBField(25231381, c.length, c), sendBuf, curPos, 4);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("[RUN_INFO_RES] encoded authResCode: {}, gateways: {}", authResCode, rsAddressList);
		}
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		int pos = 0;
		authResCode = ByteUtil.getInt(getNext(pos, 4), 0);
		pos += 4;
		// The list is rebuilt before the loop so that decoding into a reused object does not
		// append to the old gateways. The scalar fields get no such reset.
		rsAddressList = new ArrayList<String>();

		while (pos < bodyBuf.length) {
			int tag = ByteUtil.getInt(getNext(pos, 4), 0);
			pos += 4;
			IBField f = null;
			switch (tag) {
				case 25231374:
					// A TV has no length bytes, so each fixed-size case advances by its known
					// value size: 2 for the shorts and 1 for the switch.
					cntSessionIta = ByteUtil.getShort(getNext(pos, 2), 0);
					pos += 2;
					break;
				case 25231375:
					cntSessionReport = ByteUtil.getShort(getNext(pos, 2), 0);
					pos += 2;
					break;
				case 25231376:
					// Addresses arrive in the order they were sent, and each is added to the list
					// as it is read.
					f = getNextLV(tag, pos, 2);
					pos += f.getLVLength(2);
					rsAddressList.add(f.getString(true));
					break;
				case 25231377:
					useIta = getNext(pos, 1)[0] == 'Y';
					pos += 1;
					break;
				case 25231378:
					cryptoMethod = ByteUtil.getShort(getNext(pos, 2), 0);
					pos += 2;
					break;
				case 25231379:
					cryptoKeySize = ByteUtil.getShort(getNext(pos, 2), 0);
					pos += 2;
					break;
				case 25231380:
					f = getNextLV(tag, pos, 2);
					pos += f.getLVLength(2);
					blockFileName = f.getString(true);
					break;
				case 25231381:
					// Only the block content uses a 4-byte length, so both the read and the
					// advance must use 4 here.
					f = getNextLV(tag, pos, 4);
					pos += f.getLVLength(4);
					blockContent = f.getValue();
					break;
				default:
					// unknown tag: only its 4 tag bytes are skipped
					if (logger.isDebugEnabled()) {
						logger.debug("[RUN_INFO_RES] Invalid tag: {}", tag);
					}
					break;
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("[RUN_INFO_RES] decoded authResCode: {}, gateways: {}, useIta: {}, crypto: {}/{}, block: {}",
					authResCode, rsAddressList, useIta, cryptoMethod, cryptoKeySize, blockFileName);
		}
		return true;
	}
}
