/*
 * Carries a log file to the gateway as two TLVs. setFile() fills both fields and length() sizes
 * them. encodePacket() writes the name before the content, and decodePacket() reads them in that
 * order.
 */
package ib.pdu.ita;

import ib.frame.exception.PduException;

/**
 * Log-send request (17367043): a log file sent to the gateway. Body: file name TLV(2), file content
 * TLV(4). The gateway answers with IBPduLogSndRes.
 */
public class IBPduLogSndReq extends IBPdu {

	private IBField fileName;
	private IBField fileContent;

	public IBPduLogSndReq() {
		init();
	}

	@Override
	public void init() {
		super.init();
		fileName = null;
		fileContent = null;
	}

	@Override
	public void clear() {
		super.clear();
		fileName = null;
		fileContent = null;
	}

	/**
	 * The name is encoded with the platform default charset, and the content array is passed to
	 * the field as given.
	 */
	public void setFile(String name, byte[] content) {
		byte[] b = name.getBytes();
		this.fileName = new IBField(25231384, b.length, b);
		this.fileContent = new IBField(25231385, content.length, content);
	}
	public String getFileName() {
		return (fileName == null) ? null : fileName.getString(true);
	}
	public byte[] getFileContent() {
		return (fileContent == null) ? null : fileContent.getValue();
	}

	@Override
	public int length() throws PduException {
		// Only the name is checked, because setFile() never sets one field without the other.
		if (fileName == null) {
			throw new PduException("file is required.");
		}
		bodyLen = fileName.getTLVLength(2) + fileContent.getTLVLength(4);
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		int len = 8 + length();
		sendBuf = new byte[len];
		int curPos = encodeHead(sendBuf, 0, 17367043, len - 8);
		curPos = encodeTLV(fileName, sendBuf, curPos, 2);
		curPos = encodeTLV(fileContent, sendBuf, curPos, 4);
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		int pos = 0;
		fileName = getNextTLV(pos, 2);
		// The content starts right after the name's full TLV, and its length is read with 4 bytes
		// rather than 2.
		pos += fileName.getTLVLength(2);
		fileContent = getNextTLV(pos, 4);
		return true;
	}
}
