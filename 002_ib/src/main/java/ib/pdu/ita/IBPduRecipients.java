package ib.pdu.ita;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

import java.util.Vector;

/**
 * The body is a 4-byte recipient count, then each recipient encoded as LV with a 4-byte length.
 */
public class IBPduRecipients extends IBPdu {

	/**
	 * This is set only by decodePacket. encodePacket writes the list size instead.
	 */
	private int recipientCnt;
	
	private Vector<IBPduRecipientInfo> recipientInfoList;

	public IBPduRecipients() {
		init();
	}

	@Override
	public void init() {
		super.init();
		
		recipientCnt = -1;
		recipientInfoList = new Vector<IBPduRecipientInfo>();
	}

	@Override
	public void clear() {
		recipientCnt = -1;
		recipientInfoList.clear();
	}
	
	public boolean add(IBPduRecipientInfo o) {
		return recipientInfoList.add(o);
	}
	
	public int size(){
		return recipientInfoList.size();
	}
	
	public Vector<IBPduRecipientInfo> getRecipientInfoList(){
		return this.recipientInfoList;
	}
	
	public IBPduRecipientInfo getRecipientInfo(int index){
		return recipientInfoList.get(index);
	}

	@Override
	public int length() throws PduException {
	
		//기초화
		this.bodyLen = 0;
		
		//LOOP 수[INT] + CP(4byte) : 리스트 개수
		this.bodyLen += 4;
		
		//Loop 수 만큼 수신자정보[LV] + CP(4byte + length)
		for(int i = 0;i < recipientInfoList.size(); i++){
			IBPduRecipientInfo info = recipientInfoList.elementAt(i);
			
			// The 4-byte length prefix comes before each recipient. Bodies of 20 and 30 give 4 +
			// (4+20) + (4+30) = 62.
			this.bodyLen += 4;
			this.bodyLen += info.length();
		}
		
		return this.bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		int curPos = 0;
		int len = this.length();
		
		//전문 전체 Buf 생성(Body전문 길이만큼)
		sendBuf = new byte[len];
		
		//Loop 수[INT] + CP(4byte) : 리스트 개수
		curPos = encode(ByteUtil.intToByte(recipientInfoList.size()), sendBuf, curPos, 4);
				
		//Loop 수 만큼 수신자정보 Encode
		for(int i = 0;i < recipientInfoList.size(); i++){
			IBPduRecipientInfo info = recipientInfoList.elementAt(i);
			byte[] buf = null;
			
			//수신자 정보 패킷으로 생성
			try{
				// Any recipient failure, including an unset order or number, is rethrown as
				// PduException.
				buf = info.encodePacket();			
			}catch(Exception e){
				throw new PduException(e);
			}
			
			//수신자 정보 Encode
			IBField field = new IBField(25296908, buf.length, buf);
			curPos = encodeLV(field, sendBuf, curPos, 4);
		}
			
		return sendBuf;
	}
	
	@Override
	public boolean decodePacket() throws PduException {
		//EMS Body Buffer에 대한 Parsing Position
		int pos = 0;
		
		//LOOP 수[INT]
		byte[] bTemp = this.getNext(pos, 4);
		recipientCnt = ByteUtil.getInt(bTemp, 0);
		pos += 4;
		
		//Loop 수 만큼 수신자정보
		for( int i = 0; i < recipientCnt; i++){
			//수신자 정보[LV]
			IBField field = this.getNextLV(25296945, pos, 4);
			pos += field.getLVLength(4);
			
			//수신자 정보 decode
			IBPduRecipientInfo pInfo = new IBPduRecipientInfo();
			pInfo.setBodyBuf(field.getValue());
			pInfo.decodePacket();
			// Entries are appended, so clear() is needed before decoding again to avoid
			// duplicates.
			recipientInfoList.add(pInfo);
			
		}
		
		return true;
	}
}
