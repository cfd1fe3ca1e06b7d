/*
 * Builds and parses one binary report request: fixed-width fields, two framed keys, a result time
 * and optional tagged trailers. Callers fill fields through setters. encodePacket then calls
 * length() to validate them and size the buffer, writes an 8-byte header via encodeHead, and
 * appends the body in a fixed order. decodePacket reads the same order back from bodyBuf, which
 * the caller must load first with setHeader and setBodyBuf, then loops over trailing tag-prefixed
 * fields. init and clear reset every field declared here to the sentinels that length() checks, so
 * a reused instance must be refilled before encoding.
 */
package ib.pdu.ita;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;

import java.sql.Timestamp;
import java.util.Date;

public class IBPduItaReportReq extends IBPdu {
	/*
	 * body
	 */
	private int		reportType;
	private String	itaReportCodeIB;
	private String	rsId;
	private IBField clientMsgKey;
	private int		recipientOrder;
	private IBField recipientNum;
	private int		brtalkRsltType;
	private long dateRslt;                  // 결과 수신 시간
	private IBField itaTag;
	private IBField bridgeTag;
	
	/**
	 * Count sent as an optional tagged trailer; zero or less means length() and encodePacket both
	 * leave it out.
	 */
	private int itaResCnt;   

	/**
	 * Constructor.
	 */
	public IBPduItaReportReq() {
		// Puts fields in their unset sentinel state, so length() rejects the message until each
		// required setter has been called.
		init();
	}
	
	@Override
	public void init() {
		super.init();
		// variables
		this.reportType		= -1;
		this.itaReportCodeIB= null;
		this.rsId			= null;
		this.clientMsgKey	= null;
		this.recipientOrder	= -1;
		this.recipientNum	= null;
		// Starts at 0 rather than -1, so an instance that never calls setBrtalkRsltType still
		// encodes and sends 0.
		this.brtalkRsltType	= 0;
		this.dateRslt		= -1;
		this.itaTag = null;
		this.bridgeTag = null;
		
		itaResCnt = 0;
	}
	
	@Override
	public void clear() {
		super.clear();
		// variables
		this.reportType		= -1;
		this.itaReportCodeIB= null;
		this.rsId			= null;
		this.clientMsgKey	= null;
		this.recipientOrder	= -1;
		this.recipientNum	= null;
		this.brtalkRsltType	= 0;
		this.dateRslt		= -1;
		this.itaTag = null;
		this.bridgeTag = null;
		
		itaResCnt = 0;
	}
	
	public void setReportType(int reportType) {
		this.reportType = reportType;
	}
	public int getReportType() {
		return reportType;
	}
	
	/**
	 * ItaReportCodeIB는 4자리 숫자 형태의 문자열
	 * @param itaReportCodeIB ItaReportCodeIB
	 */
	public void setItaReportCodeIB(String itaReportCodeIB) {
		this.itaReportCodeIB = itaReportCodeIB;
	}
	public String getItaReportCodeIB() {
		return itaReportCodeIB;
	}
	
	public void setRsId(String rsId) {
		this.rsId = rsId;
	}
	public String getRsId() {
		return rsId;
	}
	
	public void setClientMsgKey(IBField clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}
	public void setClientMsgKey(String clientMsgKey) {
		// Length is the byte count of the default-charset encoding, not the char count, so
		// multibyte text counts each byte; a null argument throws NullPointerException from
		// getBytes.
		this.clientMsgKey= new IBField(25296897, clientMsgKey.getBytes().length, clientMsgKey.getBytes());
	}
	public IBField getClientMsgKey() {
		return clientMsgKey;
	}
	
	public void setRecipientOrder(int recipientOrder) {
		this.recipientOrder = recipientOrder;
	}
	public int getRecipientOrder() {
		return recipientOrder;
	}
	
	public void setRecipientNum(IBField recipientNum) {
		this.recipientNum = recipientNum;
	}
	public void setRecipientNum(String recipientNum) {
		// This tag is never written, because encodePacket uses encodeLV for recipientNum;
		// decodePacket supplies the same tag to getNextLV instead of reading it.
		this.recipientNum = new IBField(25296905, recipientNum.getBytes().length, recipientNum.getBytes());
	}
	public IBField getRecipientNum() {
		return recipientNum;
	}

	/**
	 * Deprecated.
	 * @param brtalkRsltType BRTALK 결과
	 */
	@Deprecated
	public void setBrtalkRsltType(int brtalkRsltType) {
		this.brtalkRsltType = brtalkRsltType;
	}
	@Deprecated
	public int getBrtalkRsltType() {
		return brtalkRsltType;
	}

	public void setDateRslt(long dateRslt) {
		this.dateRslt = dateRslt;
	}

	public long getDateRslt() {
		return dateRslt;
	}
	
	public void setItaTag(IBField itaTag) {
		this.itaTag = itaTag;
	}

	public void setItaTag(String strItaTag) {
		// A null argument is ignored and leaves any earlier itaTag in place; the byte length is
		// taken after StringUtil.addNull, so it covers what addNull returns.
		if (strItaTag != null) {
			strItaTag = StringUtil.addNull(strItaTag);
			this.itaTag = new IBField(25296958, StringUtil.getByteLength(strItaTag), strItaTag.getBytes());
		}
	}
	
	public IBField getItaTag() {
		return itaTag;
	}
	
	public void setBridgeTag(IBField bridgeTag) {
		this.bridgeTag = bridgeTag;
	}

	public void setBridgeTag(String strBridgeTag) {
		// Same null handling and length rule as setItaTag(String), with the bridgeTag tag
		// constant.
		if (strBridgeTag != null) {
			strBridgeTag = StringUtil.addNull(strBridgeTag);
			this.bridgeTag = new IBField(25296965, StringUtil.getByteLength(strBridgeTag), strBridgeTag.getBytes());
		}
	}
	
	public IBField getBridgeTag() {
		return bridgeTag;
	}

	@Override
	public int length() throws PduException {
		
		
		// Required fields are checked against their init sentinels; because encodePacket calls
		// length() first, any unset one aborts encoding before a buffer is allocated.
		if (reportType == -1) {
			throw new PduException("reportType is not initiated.");
		}
		if (itaReportCodeIB == null) {
			throw new PduException("itaReportCodeIB is not initiated.");
		}
		if (rsId == null) {
			throw new PduException("rsId is not initiated.");
		}
		if (clientMsgKey == null) {
			throw new PduException("clientMsgKey is not initiated.");
		}
		if (recipientOrder == -1) {
			throw new PduException("recipientOrder is not initiated.");
		}
		if (recipientNum == null) {
			throw new PduException("recipientNum is not initiated.");
		}
		if (brtalkRsltType == -1) {
			throw new PduException("brtalkRsltType is not initiated.");
		}
		if (dateRslt == -1) {
			throw new PduException("dateRslt is not initiated.");
		}
		// The fixed part is 4+4+20+4+4+4 = 40 bytes; the two keys add their framed sizes, and each
		// optional trailer present adds its own.
		this.bodyLen = 0;
		// reportType
		this.bodyLen += 4;
		// itaReportCodeIB
		this.bodyLen += 4;
		// rsId
		this.bodyLen += 20;
		// clientMsgKey
		this.bodyLen += clientMsgKey.getTLVLength(2);
		// recipientOrder
		this.bodyLen += 4;
		// recipientNum
		this.bodyLen += recipientNum.getLVLength(2);
		// brtalkRsltType
		this.bodyLen += 4;
		this.bodyLen += 4;									// dateRslt
		
		if (itaTag != null) {
			this.bodyLen += this.itaTag.getTLVLength(2);
		}
		if (bridgeTag != null) {
			this.bodyLen += this.bridgeTag.getTLVLength(2);
		}
				
		// itaResCnt: tag + value
		if (itaResCnt > 0) {
			// The trailer is a 4-byte tag plus a 4-byte int, so itaResCnt = 110 adds 8 bytes.
			bodyLen += 4;
			bodyLen += 4;
		}
				
		return this.bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		int curPos = 0;
		// The 8 extra bytes hold the header written by encodeHead, whose last argument is the body
		// length alone.
		int len = 8 + length();
		this.sendBuf = new byte[len];
		// {{HEADER
		curPos = this.encodeHead(this.sendBuf, 0, 16908297, len - 8);
		// }}HEADER
		
		
		// {{BODY
		curPos = this.encode(ByteUtil.intToByte(this.reportType), this.sendBuf, curPos, 4);
		// itaReportCodeIB goes into a 4-byte slot, matching the 4-digit form its setter's Javadoc
		// describes; decodePacket reads exactly 4 bytes back.
		curPos = this.encode(this.itaReportCodeIB.getBytes(), this.sendBuf, curPos, 4);
		curPos = this.encode(this.rsId.getBytes(), this.sendBuf, curPos, 20);
		// Field order must match decodePacket step for step: clientMsgKey is written with its tag
		// but recipientNum without, and decodePacket reads each the same way.
		curPos = this.encodeTLV(clientMsgKey, this.sendBuf, curPos, 2);
		curPos = this.encode(ByteUtil.intToByte(this.recipientOrder), this.sendBuf, curPos, 4);
		curPos = this.encodeLV(recipientNum, this.sendBuf, curPos, 2);
		curPos = this.encode(ByteUtil.intToByte(this.brtalkRsltType), this.sendBuf, curPos, 4);
		// milliseconds in the field, whole seconds on the wire; decodePacket multiplies by 1000
		curPos = this.encode(ByteUtil.intToByte((int) (this.dateRslt / 1000)), this.sendBuf, curPos, 4);
				
		// Optional trailers follow the fixed part, and decodePacket's loop accepts them in any
		// order.
		if (itaTag != null) {
			curPos = this.encodeTLV(itaTag, this.sendBuf, curPos, 2);
			if (logger.isDebugEnabled()) {
				logger.debug("[ITA_REPORT_REQ] encoded itaTag[{}]: {}", itaTag.getLen(), itaTag.getString(true));
			}
		}
		if (bridgeTag != null) {
			curPos = this.encodeTLV(bridgeTag, this.sendBuf, curPos, 2);
			if (logger.isDebugEnabled()) {
				logger.debug("[ITA_REPORT_REQ] encoded bridgeTag[{}]: {}", bridgeTag.getLen(), bridgeTag.getString(true));
			}
		}
				
		if (itaResCnt > 0) {
			// encodeTV writes the tag and then the 4-byte value, with no length prefix, matching
			// the bare 4-byte read in decodePacket's case for this tag.
			curPos = encodeTV(25300997, ByteUtil.intToByte(itaResCnt), 
					sendBuf, curPos, 4);
			
			if (logger.isDebugEnabled()) {
				logger.debug("[ITA_REPORT_REQ] encoded itaResCnt[{}]: {}", 4, itaResCnt);
			}
		}
		// }}BODY
		return this.sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		int pos = 0;
		int idx = -1;
		int tag = 0;
		
		
		// {{BODY
		this.reportType = ByteUtil.getInt(getNext(pos, 4), 0);
		pos += 4;
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REPORT_REQ] pos: {}, decoded reportType: {}", pos, reportType);
		}
		
		this.itaReportCodeIB = new String(getNext(pos, 4));
		pos += 4;
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REPORT_REQ] pos: {}, decoded itaReportCodeIB: {}", pos, itaReportCodeIB);
		}
		
		this.rsId = new String(getNext(pos, 20));
		// rsId fills a 20-byte slot; the text is cut at the first '\0', so "rsid" followed by 16
		// zero bytes decodes to "rsid".
		idx = this.rsId.indexOf('\0');
		this.rsId = (idx < 0) ? this.rsId : this.rsId.substring(0,idx);
		pos += 20;
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REPORT_REQ] pos: {}, decoded rsId: {}", pos, rsId);
		}

		clientMsgKey = getNextTLV(pos, 2);
		// pos moves by the full framed size, tag included, since getNextTLV read the tag from the
		// buffer.
		pos += clientMsgKey.getTLVLength(2);
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REPORT_REQ] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey.getString(true));
		}
		
		this.recipientOrder = ByteUtil.getInt(getNext(pos, 4), 0);
		pos += 4;
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REPORT_REQ] pos: {}, decoded recipientOrder: {}", pos, recipientOrder);
		}

		// recipientNum has no tag on the wire, so the expected tag is passed in and pos advances
		// only by the length-prefixed size.
		recipientNum = getNextLV(25296905, pos, 2);
		pos += recipientNum.getLVLength(2);
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REPORT_REQ] pos: {}, decoded recipientNum: {}", pos, recipientNum.getString(true));
		}
		
		this.brtalkRsltType = ByteUtil.getInt(getNext(pos, 4), 0);
		pos += 4;
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REPORT_REQ] pos: {}, decoded brtalkRsltType: {}", pos, brtalkRsltType);
		}
		
		// seconds on the wire, milliseconds in the field
		this.dateRslt= ByteUtil.getInt(getNext(pos, 4), 0);
		// Sub-second precision is lost in the round trip: 5250 ms is sent as 5 and decoded as
		// 5000.
		this.dateRslt*= 1000;
		pos += 4;
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REPORT_REQ] pos: {}, decoded dateRslt: {}", pos, dateRslt);
		}
				
		// {{ TLV
		while (pos < bodyBuf.length) {
			tag = ByteUtil.getInt(getNext(pos, 4), 0);
			pos += 4;
			
			switch (tag) {
			case 25296958:
				// The tag was already consumed, so the LV read is given the tag to store in the
				// field, and pos advances past the length prefix and value.
				itaTag = getNextLV(25296958, pos, 2);
				pos += itaTag.getLVLength(2);
				if (logger.isDebugEnabled()) {
					logger.debug("[ITA_REPORT_REQ] pos: {}, decoded itaTag: {}", pos, itaTag.getString(true));
				}
				break;
				
			case 25300997:
				// This trailer has a fixed 4-byte value with no length prefix, matching encodeTV
				// in encodePacket.
				byte[] bTemp = getNext(pos, 4);
				itaResCnt = ByteUtil.getInt(bTemp, 0);
				pos += 4;
				
				if (logger.isDebugEnabled()) {
					logger.debug("[ITA_REPORT_REQ] pos: {}, decoded itaResCnt: {}", pos, itaResCnt);
				}
				break;
				
			case 25296965:
				bridgeTag = getNextLV(25296965, pos, 2);
				pos += bridgeTag.getLVLength(2);
				if (logger.isDebugEnabled()) {
					logger.debug("[ITA_REPORT_REQ] pos: {}, decoded bridgeTag: {}", pos, bridgeTag.getString(true));
				}
				break;
				
			default:
				if (logger.isDebugEnabled()) {
					logger.debug("[ITA_REPORT_REQ] Invalid tag: {}", tag);
				}
				break;
			}
		}
		// }} TLV
		// }}BODY
		return true;
	}

	/**
	 * Dumps every field at error level; the try block keeps a failure while formatting any field
	 * from reaching the caller. A reportType of -1 is logged as null, and dateRslt is shown as a
	 * Timestamp built from its millisecond value.
	 */
	public void printError() {
		try {
			logger.error("clientMsgKey       : {}", clientMsgKey != null ? clientMsgKey.getString(true) : null);
			logger.error("reportType         : {}", reportType != -1 ? reportType : null);
			logger.error("itaReportCodeIB    : {}", itaReportCodeIB);
			logger.error("rsId               : {}", rsId);
			logger.error("recipientOrder     : {}", recipientOrder);
			logger.error("recipientNum       : {}", recipientNum != null ? recipientNum.getString(false) : null);
			logger.error("dateRslt           : {}", new Timestamp(dateRslt));
			logger.error("itaResCnt          : {}", itaResCnt);
			logger.error("itaTag             : {}", itaTag != null ? itaTag.getString(false) : null);
			logger.error("bridgeTag          : {}", bridgeTag != null ? bridgeTag.getString(false) : null);
		} catch (Exception e) {
			logger.error("Exception occurred when printing Error", e);
		}
	}
	
	public void setItaResCnt(int itaResCnt) {
		this.itaResCnt = itaResCnt;
	}

	public int getItaResCnt() {
		return itaResCnt;
	}

	/**
	 * Round trip: encodes a filled request, clears it, feeds back the header ints at offsets 0 and
	 * 4 and the body from offset 8, decodes, and prints the recovered itaResCnt that was sent as a
	 * trailer.
	 */
	public static void main(String[] args) throws PduException {
		IBPduItaReportReq ibPduItaReportReq = new IBPduItaReportReq();
		
		ibPduItaReportReq.setReportType(1);
		ibPduItaReportReq.setItaReportCodeIB("1000");
		ibPduItaReportReq.setRsId("rsid");
		ibPduItaReportReq.setClientMsgKey("cliMsgkey");
		ibPduItaReportReq.setRecipientOrder(1);
		ibPduItaReportReq.setRecipientNum("1111");
		ibPduItaReportReq.setDateRslt(new Date().getTime());
		ibPduItaReportReq.setItaResCnt(110);
		
		byte[] encodePacket = ibPduItaReportReq.encodePacket();
		
		System.out.println("lengh:"+encodePacket.length);
		
		ibPduItaReportReq.clear();

		ibPduItaReportReq.setHeader(ByteUtil.getInt(encodePacket,0), ByteUtil.getInt(encodePacket,4));
		ibPduItaReportReq.setBodyBuf(encodePacket,8,encodePacket.length-8);
		
		ibPduItaReportReq.decodePacket();
		
		System.out.println("ItaResCnt:"+ibPduItaReportReq.getItaResCnt());
	}
}
