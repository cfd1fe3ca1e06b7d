/*
 * Builds and parses the talk file request body. The setters wrap the client key and the file name
 * and bytes in tagged fields, and length() sizes the body from them. encodePacket() writes the
 * header and the three TLVs in the same order that decodePacket() reads them back.
 */
package ib.pdu.ita;

import ib.frame.exception.PduException;

/**
 * Talk file request (16908295): a file sent to the gateway for a talk message. Body: client key
 * (tag 25296897, TLV(2)), file name TLV(2), file content TLV(4). The gateway answers with
 * IBPduItaFileRes.
 */
public class IBPduItaFileReq extends IBPdu {

	private IBField clientMsgKey;
	private IBField fileName;
	private IBField fileContent;

	public IBPduItaFileReq() {
		init();
	}

	@Override
	public void init() {
		super.init();
		clientMsgKey = null;
		fileName = null;
		fileContent = null;
	}

	@Override
	public void clear() {
		super.clear();
		clientMsgKey = null;
		fileName = null;
		fileContent = null;
	}

	/**
	 * The key is stored as its bytes in the platform default charset, so getClientMsgKey()
	 * round-trips only text that this charset can encode.
	 */
	public void setClientMsgKey(String clientMsgKey) {
		byte[] b = clientMsgKey.getBytes();
		this.clientMsgKey = new IBField(25296897, b.length, b);
	}
	public String getClientMsgKey() {
		return (clientMsgKey == null) ? null : clientMsgKey.getString(true);
	}
	/**
	 * The name and the content are always set together, which is why length() checks only
	 * fileName.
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
		// encodePacket() calls this before it allocates, so a PDU without a key or a file fails
		// with PduException before anything is written.
		if (clientMsgKey == null || fileName == null) {
			throw new PduException("clientMsgKey and file are required.");
		}
		bodyLen = clientMsgKey.getTLVLength(2) + fileName.getTLVLength(2) + fileContent.getTLVLength(4);
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		int len = 8 + length();
		sendBuf = new byte[len];
		int curPos = encodeHead(sendBuf, 0, 16908295, len - 8);
		curPos = encodeTLV(clientMsgKey, sendBuf, curPos, 2);
		curPos = encodeTLV(fileName, sendBuf, curPos, 2);
		curPos = encodeTLV(fileContent, sendBuf, curPos, 4);
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		// Fields are read back to back with no tag check. Each read position is the previous one
		// advanced by that field's full TLV size.
		int pos = 0;
		clientMsgKey = getNextTLV(pos, 2);
		pos += clientMsgKey.getTLVLength(2);
		fileName = getNextTLV(pos, 2);
		pos += fileName.getTLVLength(2);
		fileContent = getNextTLV(pos, 4);
		return true;
	}
}
