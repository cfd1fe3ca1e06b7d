package ib.pdu.ita;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * Response to the report request: itaResCode, a 20-byte rsId, and a TLV clientMsgKey, with no
 * optional fields.
 */
public class IBPduItaReportRes extends IBPdu {
	/*
	 * body
	 */
	private int		itaResCode;
	private String	rsId;
	private IBField clientMsgKey;
	
	/**
	 * Constructor.
	 */
	public IBPduItaReportRes() {
		init();
	}
	
	/**
	 * Initializing all the variables
	 */
	public void init() {
		super.init();
		// variables
		this.itaResCode		= -1;
		this.rsId			= null;
		this.clientMsgKey	= null;
	}
	
	/**
	 * Clearing all the variables
	 */
	public void clear() {
		super.clear();
		// variables
		this.itaResCode		= -1;
		this.rsId			= null;
		this.clientMsgKey	= null;
	}
	
	/**
	 * 리턴코드 설정
	 * @param itaResCode 설정할 리턴코드
	 */
	public void setItaResCode(int itaResCode) {
		this.itaResCode = itaResCode;
	}
	
	/**
	 * 리턴코드 얻기
	 * @return itaResCode 리턴코드 리턴
	 */
	public int getItaResCode() {
		return itaResCode;
	}
	
	/**
	 * Rsid 설정
	 * @param rsId 설정할 라우터 ID
	 */
	public void setRsId(String rsId) {
		this.rsId = rsId;
	}
	
	/**
	 * Rsid 얻기
	 * @return rsId 라우터 ID 리턴
	 */
	public String getRsId() {
		return rsId;
	}
	
	/**
	 * ClientMsgKey 설정
	 * @param clientMsgKey 설정할 메시지키
	 */
	public void setClientMsgKey(IBField clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}
	
	/**
	 * ClientMsgKey 설정
	 * @param _clientMsgKey 설정할 메시지키
	 */
	public void setClientMsgKey(String _clientMsgKey) {
		this.clientMsgKey= field(25296897, _clientMsgKey.getBytes());
	}
	
	/**
	 * ClientMsgKey 리턴
	 * @return clientMsgKey ClientMsgKey 리턴
	 */
	public IBField getClientMsgKey() {
		return clientMsgKey;
	}
	
	/**
	 * PDU의 이진수 길이를 리턴함
	 * @return PDU 리턴
	 */
	public int length() {
		this.bodyLen = 0;
		// itaResCode
		this.bodyLen += 4;
		//rsid
		this.bodyLen += 20;
		// clientMsgKey
		this.bodyLen += clientMsgKey.getTLVLength(2);
		return this.bodyLen;
	}
	/**
	 * PDU를 이진수로 인코딩함
	 * @return 이진수 리턴
	 */
	public byte[] encodePacket() throws PduException {
		int curPos = 0;
		int len = 8 + length();
		this.sendBuf = new byte[len];
		// {{HEADER
		curPos = this.encodeHead(this.sendBuf, curPos, 16908298, len - 8);
		// }}HEADER
		// {{BODY
		curPos = this.encode(ByteUtil.intToByte(itaResCode), this.sendBuf, curPos, 4);
		// rsId is written into a fixed 20-byte slot.
		curPos = this.encode(this.rsId.getBytes(), this.sendBuf, curPos, 20);
		
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REPORT_RES] encoded rsId[{}]: {}", this.rsId.length(), this.rsId);
		}
		
		curPos = this.encodeTLV(clientMsgKey, this.sendBuf, curPos, 2);
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REPORT_RES] encoded clientMsgKey[{}]: {}", clientMsgKey.getLen(), clientMsgKey.getString(true));
		}
		
		// }}BODY
		return this.sendBuf;
	}
	/**
	 * 이진수를 PDU로 디코딩함
	 * @return 디코딩 성공 여부
	 */
	public boolean decodePacket() throws PduException {
		int pos = 0;
		// {{BODY
		this.itaResCode = ByteUtil.getInt(getNext(pos, 4), 0);
		pos += 4;
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REPORT_RES] pos: {}, decoded itaResCode: {}", pos, itaResCode);
		}
		// rsId is cut at its first null padding byte.
		this.rsId = new IBField(0, 20, getNext(pos, 20)).getString(true);
		pos += 20;
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REPORT_RES] pos: {}, decoded rsId: {}", pos, rsId);
		}
		clientMsgKey= getNextTLV(pos, 2);
		pos += clientMsgKey.getTLVLength(2);
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REPORT_RES] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey.getString(true));
		}
		// }}BODY
		return true;
	}
	
}
