/*
 * Holds one recipient entry of a message body and converts it to and from bytes. The entry is a
 * 4-byte order, a 2-byte-length-prefixed recipient number, optional fixed-size tagged fields for
 * number type, consent and country code, and an optional tagged block of NUL-terminated
 * replacement words. length() validates the required fields and sizes the buffer that
 * encodePacket() then fills. decodePacket() parses a bodyBuf set beforehand into the same fields.
 * The two makePacket overloads fill the fields from a transaction object or a database row
 * together with a reference object.
 */
package ib.pdu.ita;

import ib.frame.collection.IBRefObject;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.ita.vo.ItaTranVO;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

public class IBPduRecipientInfo extends IBPdu {
	
	/**
	 * -1 marks an unset order, and length() rejects it, so a setter, makePacket or decodePacket
	 * must assign an order before encoding.
	 */
	private int		recipientOrder;
	
	/*
	 * 수신번호 
	 */
	private IBField recipientNum;
 
	/*
	 * 수신 번호타입 
	 */
	private IBField recipientNet;
	
	/*
	 * 수신동의
	 */
	private IBField recipientNpsend;
	
	/*
	 * 국가코드
	 */
	private IBField countryCode;
	/*
	 * 변문단어
	 */
	private Vector<String> replaceWords;
	
	/**
	 * Used only for the replacement words, both when sizing them in length() and when turning them
	 * into bytes in encodePacket(); the other string fields use getBytes() with the platform
	 * default.
	 */
	private String charset;

	public IBPduRecipientInfo() {
		this(Charset.defaultCharset().name());
	}

	public IBPduRecipientInfo(String charset) {
		init();
		this.charset = charset;
	}

	@Override
	public void init() {
		super.init();
		
		recipientOrder 	= -1;
		recipientNum	= null;
		recipientNet	= null;
		recipientNpsend	= null;
		countryCode		= null;
		replaceWords= new Vector<String>();
	}

	@Override
	public void clear() {
		recipientOrder 	= -1;
		recipientNum	= null;
		recipientNet	= null;
		recipientNpsend	= null;
		countryCode		= null;
		replaceWords.clear();
	}
	
	public void setRecipientOrder(int recipientOrder) {
		this.recipientOrder = recipientOrder;
	}
	
	public int getRecipientOrder(){
		return this.recipientOrder;
	}
	
	public void setRecipientNum(IBField recipientNum){
		this.recipientNum = recipientNum; 
	}
	
	public void setRecipientNum(String _recipientNum){
		// The declared length is the default-charset byte count, so "01012345678" gives an 11-byte
		// field.
		this.recipientNum = new IBField(25296905, _recipientNum.getBytes().length, _recipientNum.getBytes()); 
	}
	
	public IBField getRecipientNum(){
		return this.recipientNum; 
	}
	
	public void setRecipientNet(IBField recipientNet){
		this.recipientNet = recipientNet; 
	}
	
	public void setRecipientNet(int recipientNet){
		// The int is narrowed to short first, so values outside the short range wrap; the field is
		// always 2 bytes.
		this.recipientNet = new IBField(25296902, 2, ByteUtil.shortToByte((short) recipientNet)); 
	}
	
	public void setRecipientNet(short recipientNet){
		this.recipientNet = new IBField(25296902, 2, ByteUtil.shortToByte(recipientNet)); 
	}
	
	public IBField getRecipientNet(){
		return this.recipientNet; 
	}
	
	public void setRecipientNpsend(IBField recipientNpsend) {
		this.recipientNpsend = recipientNpsend;
	}

	public void setRecipientNpsend(String recipientNpsend) {
		// The declared length is fixed at 1 whatever byte count the string yields, matching the
		// single byte decodePacket reads for this tag.
		this.recipientNpsend = new IBField(25296903, 1, recipientNpsend.getBytes());
	}

	public IBField getRecipientNpsend() {
		return recipientNpsend;
	}

	public void setCountryCode(IBField countryCode) {
		this.countryCode = countryCode;
	}

	public void setCountryCode(String countryCode) {
		// The declared length is fixed at 8, the same width decodePacket reads for this tag.
		this.countryCode = new IBField(25296904, 8, countryCode.getBytes());
	}

	public IBField getCountryCode() {
		return countryCode;
	}
	
	public boolean addReplaceWords(String o) {
		return this.replaceWords.add(o);
	}
	
	public int getReplaceWordsSize(){
		return this.replaceWords.size();
	}
	
	public Vector<String> getReplaceWords(){
		// Returns the live Vector, so changes made through it alter what length() and
		// encodePacket() produce.
		return replaceWords;
	}
	
	@Override
	public int length() throws PduException {
	
		if ( recipientOrder == -1){
			throw new PduException("recipientOrder is not initiated.");
		}
		
		if ( recipientNum == null){
			throw new PduException("recipientNum is not initiated.");
		}
		
		//기초화
		this.bodyLen = 0;

		//수신자순손[INT] + mgr / 0으로 채운다 (4byte)
		this.bodyLen += 4;
		
		//수신번호[LV] + mgr(2byte) : length + value
		this.bodyLen += recipientNum.getLVLength(2);
		
		// Each optional field adds nothing when null, matching the null checks in encodePacket,
		// which skip writing it.
		if( recipientNet != null ){
			//수신번호종류[TV] + mgr(2byte)
			this.bodyLen += recipientNet.getTVLength();
		}
		
		if( recipientNpsend != null ){
			//수신동의[TV] + mgr(1byte)
			this.bodyLen += recipientNpsend.getTVLength();
		}
		
		if( countryCode != null ){
			//국가코드[TV] + mgr(8byte)
			this.bodyLen += countryCode.getTVLength();
		}
		
		// A tag and a 4-byte length are added once, then each word plus one NUL. For example, "ab"
		// and "c" in a single-byte charset give 4 + 4 + (2+1) + (1+1) = 13 bytes, the size of
		// "ab\0c\0" as encodePacket writes it.
		if (replaceWords.size() > 0){
			// 변문단어[TLV] : Tag(4) + Length(4) + 단어별 (데이터 + NULL 1byte)
			bodyLen += 4;
			bodyLen += 4;
			for(int i = 0;i < replaceWords.size(); i++){
				// This per-word sum must equal the byte length of the joined string built in
				// encodePacket, or sendBuf is sized wrong.
				this.bodyLen += StringUtil.getByteLength(replaceWords.elementAt(i), charset);
				this.bodyLen++;
			}
		}
		
		return this.bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		int curPos = 0;
		// length() is called again here so that the required-field checks run and fail before any
		// buffer is allocated.
		int len = this.length();
		
		//전문 전체 Buf 생성(Body전문 길이만큼)
		sendBuf = new byte[len];
		
		//수신자순서[INT] + mgr / 0으로 채운다 (4byte)
		curPos = encode(ByteUtil.intToByte(recipientOrder), sendBuf, curPos, 4);
		logger.debug("[RECIPIENT_INFO] encoded recipientOrder[4]: {}", recipientOrder);
		
		//수신번호[LV] (2byte  + data len)
		curPos = encodeLV(recipientNum, sendBuf, curPos, 2);
		// The recipient number is written as a 2-byte length followed by its value, the same
		// layout length() counted with getLVLength(2).
		logger.debug("[RECIPIENT_INFO] encoded recipientNum[{}]: {}", recipientNum.getLen(), recipientNum.getString(true));
		
		if( recipientNet != null ){
			//수신번호종류[TV] (2byte)
			curPos = encodeTV(recipientNet, sendBuf, curPos);
			logger.debug("[RECIPIENT_INFO] encoded recipientNet[{}]: {}", recipientNet.getLen(), recipientNet.getString(true));
		}
		
		if( recipientNpsend != null ){
			//수신동의[TV] (1byte)
			curPos = encodeTV(recipientNpsend, sendBuf, curPos);
			logger.debug("[RECIPIENT_INFO] encoded recipientNpsend[{}]: {}", recipientNpsend.getLen(), recipientNpsend.getString(true));
		}
		
		if( countryCode != null ){
			//국가코드[TV] (8byte)
			curPos = encodeTV(countryCode, sendBuf, curPos);
			logger.debug("[RECIPIENT_INFO] encoded countryCode[{}]: {}", countryCode.getLen(), countryCode.getString(true));
		}
		
		
		// Each word is followed by a NUL character, so an empty word still produces one byte and
		// keeps its position; decodePacket splits on the same character.
		String replaceWord = "";
		
		for (int i = 0; i < replaceWords.size() ; i ++){
			replaceWord += replaceWords.elementAt(i);
			replaceWord += (char)0x00;
		}
		
		try{
			// A non-empty list always yields at least one NUL, so this skips the tag only when the
			// list is empty, as length() does.
			if (!replaceWord.equals(""))
			{
				IBField field = new IBField(25296946, replaceWord.getBytes(charset).length, replaceWord.getBytes(charset));
				curPos = encodeTLV(field, sendBuf, curPos, 4);
				logger.debug("[RECIPIENT_INFO] encoded replaceWord[{}]: {}", field.getLen(), replaceWord);
			}
		}catch(UnsupportedEncodingException e){
			throw new PduException(e);
		}
		
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		int pos = 0;
		int tag = 0;
		String word = null;
		
		logger.debug(new StringBuilder("RecipientInfo Buf:").append("/r/n").append(ByteUtil.byteToHex(bodyBuf)).toString());
		
		//수신자 순서[INT] + CP결과(4byte)
		byte[] bTemp = this.getNext(pos, 4);
		// The order and recipient number are positional and always read first; only what follows
		// them carries tags.
		recipientOrder = ByteUtil.getInt(bTemp, 0);
		pos += 4;
		logger.debug("[RECIPIENT_INFO] pos: {}, decoded recipientOrder: {}", pos, recipientOrder);
		
		//수신번호[LV](2 byte + data len)
		recipientNum = this.getNextLV(25296905, pos, 2);
		// pos moves past the 2-byte length prefix plus the value, using the same formula as
		// length().
		pos += recipientNum.getLVLength(2);
		logger.debug("[RECIPIENT_INFO] pos: {}, decoded recipientNum: {}", pos, recipientNum.getString(true));
		
		// Each pass reads a 4-byte tag, then a value whose width depends on the tag. A tag
		// matching no case advances pos only past the tag, so the next four bytes are read as a
		// tag.
		while (true) {
			if (pos >= bodyBuf.length) break;
			logger.debug("pos:{} < bodyBuf.length:{}", pos, bodyBuf.length);
			
			//Tag Type [4 byte]
			tag = ByteUtil.getInt(this.getNext(pos, 4), 0);
			pos += 4;
			
			//Tag Id에 따라 다른 decode를 수행한다.
			switch (tag) {
				case 25296902:
					//수신자 번호종류[TV] + CP결과(2byte)
					bTemp = this.getNext(pos, 2);
					recipientNet = new IBField(25296902, 2, bTemp);
					pos += 2;
					logger.debug("[RECIPIENT_INFO] pos: {}, decoded recipientNet: {}", pos, recipientNet.getString(true));
					break;
					
				case 25296903:
					//수신 동의[TV] + CP결과(1byte)
					bTemp = this.getNext(pos, 1);
					recipientNpsend = new IBField(25296903, 1, bTemp);
					pos += 1;
					logger.debug("[RECIPIENT_INFO] pos: {}, decoded recipientNpsend: {}", pos, recipientNpsend.getString(true));
					break;
					
				case 25296904:
					//수신자 국가코드[TV] + CP결과(8byte)
					bTemp = this.getNext(pos, 8);
					countryCode = new IBField(25296904, 8, bTemp);
					pos += 8;
					logger.debug("[RECIPIENT_INFO] pos: {}, decoded countryCode: {}", pos, countryCode.getString(true));
					break;
					
				case 25296946:
					//변문 단어[TLV] + CP결과(Length, Data)
					IBField field = this.getNextLV(25296946, pos, 4);
					// The block is read with a 4-byte length, then split back into words on NUL.
					// addReplaceWords appends, so words already held by this object are kept ahead
					// of the decoded ones.
					word = field.getString(false);
					pos += field.getLVLength(4);
					word = StringUtil.nvl(word);
					logger.debug("[RECIPIENT_INFO] pos: {}, decoded replaceWords: {}", pos, word);
					
					try{
						String[] splitWord = StringUtil.split(word, Character.toString((char)0x00), true);
						for (int i = 0; i < splitWord.length; i ++){
							this.addReplaceWords(splitWord[i]);
						}
					}catch(IBException e){
					}
					break;
			}

		}
		return true;
	}
		
	/**
	 * Sets the order to 0. A recipient number that formats to null or empty becomes the
	 * placeholder "<empty>", and it is rejected with E901 only when the app user id and user key
	 * are also empty. The value stored is the formatted number after addNull, with its byte
	 * length. The country code is set only when it is non-empty.
	 */
	public void makePacket(ItaTranVO itaTranVO, IBRefObject refObj, boolean encoding, boolean isMaster) throws IBException, SQLException{
		try{
			String strRecipientNum = "";
			String strCountryCode = "";
			
			//순번세팅
			this.recipientOrder = 0;
			
			strRecipientNum = StringUtil.phoneFormat(refObj.getRecipientNum());
			if( strRecipientNum == null || strRecipientNum.getBytes().length < 1
					|| strRecipientNum == "" ){
				strRecipientNum = "<empty>";
			}
			if( strRecipientNum.equals("<empty>") && refObj.getAppUserId().getBytes().length < 1 
					&& refObj.getUserKey().getBytes().length < 1 ){
				logger.error("Recipient Number is Required. [mt_pr: {}]", itaTranVO.getMtPr());
				throw new PduException("E901", "The recipient number is required."); 
			}else{
				strRecipientNum = StringUtil.addNull(strRecipientNum);
				this.recipientNum = new IBField(25296905, 
								strRecipientNum.getBytes().length, strRecipientNum.getBytes());				
			}
			
			strCountryCode = itaTranVO.getCountryCode();
			if( !(strCountryCode.equals("")) ){
				this.countryCode = new IBField(25296904, 8, strCountryCode.getBytes());
			}
		}catch(PduException e){
			// A PduException keeps its code when wrapped; any other exception is wrapped with its
			// message only.
			throw new IBException(e.getCode(), "PduException: "+e.getMessage(), e);
		} catch (Exception e){
			throw new IBException(e.getMessage(), e);
		}
	}

	/**
	 * Builds the entry from the current row: mt_seq gives the order, falling back to 0 if reading
	 * it fails. The recipient number follows the same placeholder and E901 rule as the other
	 * overload. Number type, consent and country code are set only when present.
	 */
	public void makePacket(ResultSet rset, IBRefObject refObj, boolean encoding, boolean isMaster, List<String> changeWords) throws IBException {
		try {
			String strRecipientNum = "";
			String strRecipientNpsend = "";
			String strCountryCode = "";
			String strChangeWord = "";
			
			try {
				this.recipientOrder = rset.getInt("mt_seq");
			} catch(Exception e) {
				this.recipientOrder = 0;
			}
			
			strRecipientNum = StringUtil.phoneFormat(refObj.getRecipientNum());
			if( strRecipientNum == null || strRecipientNum.getBytes().length < 1
							|| refObj.getRecipientNum()  == "" ){
				strRecipientNum = "<empty>";
			}
			if( strRecipientNum.equals("<empty>") && refObj.getAppUserId().getBytes().length < 1 
					&& refObj.getUserKey().getBytes().length < 1 ){
				logger.error("Recipient Number is Required. [mt_pr: {}]", rset.getString("mt_pr"));
				throw new PduException("E901", "The recipient number is required."); 
			}else{
				strRecipientNum = StringUtil.addNull(strRecipientNum);
				this.recipientNum = new IBField(25296905, 
								strRecipientNum.getBytes().length, strRecipientNum.getBytes());				
			}
			
			int iRecipientNet = rset.getInt("recipient_net");
			// A stored 0 counts as absent, so no number-type field is emitted for it.
			if( iRecipientNet != 0 ){
				this.recipientNet = new IBField(25296902, 2, ByteUtil.shortToByte((short) iRecipientNet));
			}
			
			strRecipientNpsend = StringUtil.nvl(rset.getString("recipient_npsend"));
			if( !(strRecipientNpsend.equals("")) ){
				// The declared length here is the character count, not the byte count.
				this.recipientNpsend = new IBField(25296903, strRecipientNpsend.length(), 
									strRecipientNpsend.getBytes());
			}
			
			strCountryCode = StringUtil.nvl(rset.getString("country_code"));
			if( !(strCountryCode.equals("")) ){
				this.countryCode = new IBField(25296904, 8, strCountryCode.getBytes());
			}
			
			// 마스터가 아닐 때만 변문 단어를 버퍼에 넣는다.
			if( !isMaster ) {
				if (!changeWords.isEmpty()) {
					for(int i = 0; i < changeWords.size(); i++) {
						strChangeWord = changeWords.get(i);
						// Empty entries are skipped, so the words after them move up one position
						// in the encoded list.
						if( !(strChangeWord.equals("")) ){
							if (encoding){
								strChangeWord = StringUtil.ascToksc(strChangeWord);
							}
							this.addReplaceWords(strChangeWord);
						}
					}					
				}
			}
			
		} catch (SQLException e) {
			throw new IBException(e.getMessage(), e);
		} catch(PduException e){
			throw new IBException(e.getCode(), "PduException: "+e.getMessage(), e);
		} catch (Exception e){
			throw new IBException(e.getMessage(), e);
		}
	}
	
}
