package ib.pdu.ita;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

import java.util.Vector;

/**
 * ITA 응답 PDU 클래스.
 */
public class IBPduItaRes extends IBPdu {
	/*
	 * body
	 */
	private int			itaResCode;
	private String		rsId;
	private String		clientMsgKey;
	private IBPduAttachFileKeys attachFileKeys;
	
	/**
	 * Constructor.
	 */
	public IBPduItaRes() {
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
		// init creates a new key list, and clear empties the existing one. This means clear never
		// leaves attachFileKeys null.
		this.attachFileKeys		= new IBPduAttachFileKeys();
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
		this.attachFileKeys.clear();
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
	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}
	/**
	 * ClientMsgKey 리턴
	 * @return clientMsgKey ClientMsgKey 리턴
	 */
	public String getClientMsgKey() {
		return clientMsgKey;
	}
	
	public boolean addAttachFileKey(int carrier, String attachFileKey)
	{
		return attachFileKeys.add(carrier, attachFileKey);
	}
	
	public int getAttachFileKeySize()
	{
		return attachFileKeys.size();
	}
	
	public Vector<AttachFileKey> getAttachFileKeyList()
	{
		return attachFileKeys.getAttachFileKeyList();
	}
	/**
	 * PDU의 이진수 길이를 리턴함
	 * @return PDU 리턴
	 */
	public int length() {
		return -1;
	}
	/**
	 * PDU를 이진수로 인코딩함
	 * @return 이진수 리턴
	 */
	public byte[] encodePacket() throws PduException {
		return null;
	}
	/**
	 * 이진수를 PDU로 디코딩함
	 * @return 디코딩 성공 여부
	 */
	public boolean decodePacket() throws PduException {
		int pos = 0;
		int tag = 0;
		int len = 0;
		// {{BODY
		this.itaResCode = ByteUtil.getInt(getNext(pos, 4), 0);
		pos += 4;
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_RES] pos: {}, decoded itaResCode: {}", pos, itaResCode);
		}
		this.rsId = new String(getNext(pos, 20));
		int idx = this.rsId.indexOf('\0');
		this.rsId = (idx < 0) ? this.rsId : this.rsId.substring(0,idx);
		pos += 20;
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_RES] pos: {}, decoded rsId: {}", pos, rsId);
		}
		
		tag = ByteUtil.getInt(getNext(pos, 4), 0);
		
		// clientMsgKey must come first after rsId, under its fixed tag. Any other value rejects
		// the packet.
		if( tag != 25296897) {
			throw new PduException("올바른 패킷이 아닙니다.");
		} else {
			pos += 4;
			//len
			byte bTemp[] = getNext(pos, 2);
			// The length is a 2-byte value read with getShort. It is used directly as the byte
			// count of the key.
			len          = ByteUtil.getShort(bTemp, 0);
			pos += 2;

			clientMsgKey = new String(getNext(pos, len));
			idx = this.clientMsgKey.indexOf('\0');
			this.clientMsgKey = (idx < 0) ? this.clientMsgKey : this.clientMsgKey.substring(0,idx);
			pos += len;
			if (logger.isDebugEnabled()) {
				logger.debug("[ITA_RES] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey);
			}
		}
		
		// A tag read that fails, such as fewer than 4 bytes left, ends the loop and decoding still
		// returns true. Unknown tags advance only past their 4 tag bytes.
		while (pos < bodyBuf.length) {
			try {
			
				tag = ByteUtil.getInt(getNext(pos, 4), 0);
				pos += 4;
			} catch (Exception e) {
				if (logger.isTraceEnabled()) {
					logger.trace("[ITA_RES] tag: {}", ByteUtil.byteToHex(ByteUtil.intToByte(tag), 0, 4));
				}
				break;
			}
			
			switch (tag) {
			case 25296948:
				// Attachment keys use a 4-byte length, unlike the 2-byte lengths elsewhere. Each
				// occurrence replaces earlier keys instead of adding to them.
				IBField field = getNextLV(25296948, pos, 4);
				pos += field.getLVLength(4);
				if (logger.isTraceEnabled()) {
					logger.trace("[ITA_RES] pos: {}, decoded attachFileKeys: {}", pos, field.getHex());
				}
				this.attachFileKeys = new IBPduAttachFileKeys();
				this.attachFileKeys.setBodyBuf(field.getValue());
				this.attachFileKeys.decodePacket();
				break;
				
			default:
				
				break;
			}
		}
		return true;
	}
}
