/*
 * Builds, sizes, encodes and decodes one request message made of tagged fields, each held as an
 * IBField carrying a tag, a length and a byte value. The makePacket overloads fill the fields from
 * either an ItaTranVO or a JDBC ResultSet, plus an IBRefObject for content and callback, and may
 * then add a bridge-tag blob. length() checks the required fields and computes the body size.
 * encodePacket(int) relies on that size to allocate sendBuf and writes the fields in a fixed
 * order. decodePacket() reads bodyBuf back in that same order, then loops over tagged optional
 * fields until the buffer ends.
 */
package ib.pdu.ita;

import ib.frame.collection.IBRefObject;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.IBAsciiStringBuilder;
import ib.frame.util.StringUtil;
import ib.ita.constant.ItaConst;
import ib.ita.vo.ItaTranVO;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

public class IBPduItaReq extends IBPdu {
	
	/**
	 * Only affects the leading flag byte written by encodePacket(int), and only when the crypto
	 * method passed there is not 1000.
	 */
	private boolean cryptoYn;
	private IBField clientMsgKey;
	private IBField subject;
	/**
	 * Kept as a plain int rather than an IBField because it is written inside the expand-data
	 * block together with content, not as a field of its own.
	 */
	private int contentType;
	private IBField content;
	private IBField callback;
	/**
	 * Created by init() and replaced by setRecipients or decodePacket; clear() empties this
	 * instance in place, so a collection handed in through setRecipients is emptied as well.
	 */
	private IBPduRecipients recipients;
	private IBField wordCnt;
	private IBField ttl;
	private IBField dateClientReq;
	/**
	 * Not part of the wire format: length(), encodePacket(int) and decodePacket() never touch it.
	 */
	private Date regDate;
	private IBField priority;
	private IBField charset;
	private IBField carrier;
	private IBField msgClass;
	/**
	 * Unlike most optional fields, this collection is counted and encoded even when it holds no
	 * keys.
	 */
	private IBPduAttachFileKeys attachFileKeys;
	private IBField msgType;
	private IBField paymentCode;
	private IBField itaTag;
	private IBField bridgeTag;

	/**
	 * Calling init() here guarantees recipients and attachFileKeys are non-null, which clear(),
	 * length() and the add/size helpers depend on.
	 */
	public IBPduItaReq() {
		init();
	}
	
	@Override
	public void init() {
		// init() allocates new recipient and attach-key collections, whereas clear() below keeps
		// the existing objects and only empties them.
		super.init();
		
		cryptoYn = false;
		clientMsgKey = null;
		subject = null;
		contentType = 0;
		content = null;
		callback = null;
		recipients = new IBPduRecipients();
		wordCnt = null;
		ttl = null;
		dateClientReq = null;
		regDate = null;
		priority = null;
		charset = null;
		carrier = null;
		msgClass = null;
		attachFileKeys = new IBPduAttachFileKeys();
		msgType = null;
		paymentCode = null;
		itaTag = null;
		bridgeTag = null;
	}
	
	@Override
	public void clear() {
		// Resets every field to its init() value but reuses the two collections, so a cleared
		// object can be filled again without reallocation.
		super.clear();
		
		cryptoYn = false;
		clientMsgKey = null;
		subject = null;
		contentType = 0;
		content = null;
		callback = null;
		recipients.clear();
		wordCnt = null;
		ttl = null;
		dateClientReq = null;
		regDate = null;
		priority = null;
		charset = null;
		carrier = null;
		msgClass = null;
		attachFileKeys.clear();
		msgType = null;
		paymentCode = null;
		itaTag = null;
		bridgeTag = null;
	}
	
	public void setCryptoYn(boolean cryptoYn) {
		this.cryptoYn = cryptoYn;
	}
	public boolean getCryptoYn() {
		return cryptoYn;
	}
	public void setClientMsgKey(String _clientMsgKey) {
		// The value is encoded with the platform default charset through the superclass field()
		// helper.
		this.clientMsgKey = field(25296897, _clientMsgKey.getBytes());
	}
	public IBField getClientMsgKey() {
		return this.clientMsgKey;
	}
	public void setSubject(IBField _subject) {
		this.subject = _subject;
	}
	public void setSubject(String _subject) {
		// The length comes from StringUtil.getByteLength, while the bytes come from getBytes() in
		// the default charset.
		this.subject = new IBField(25296898, StringUtil.getByteLength(_subject), _subject.getBytes());
	}
	public IBField getSubject() {
		return this.subject;
	}
	public void setContentType(int contentType) {
		this.contentType = contentType;
	}
	public int getContentType() {
		return this.contentType;
	}
	public void setContent(IBField _content) {
		this.content = _content;
	}
	public void setContent(String content) {
		this.content = new IBField(25296899, StringUtil.getByteLength(content), content.getBytes());
	}
	public IBField getContent() {
		return this.content;
	}
	public void setCallback(IBField _callback) {
		this.callback = _callback;
	}
	public void setCallback(String callback) {
		// The declared length is the string's char count, not a byte count.
		this.callback = new IBField(25296910, callback.length(), callback.getBytes());
	}
	public IBField getCallback() {
		return this.callback;
	}
	public void setWordCnt(IBField _wordCnt) {
		this.wordCnt = _wordCnt;
	}
	public IBField getWordCnt() {
		return this.wordCnt;
	}
	public void setTtl(IBField ttl) {
		this.ttl = ttl;
	}
	public void setTtl(int ttl) {
		// Stored as the 4-byte big-endian form produced by ByteUtil.intToByte, matching the 4-byte
		// TV read in decodePacket.
		this.ttl = new IBField(25296911, 4, ByteUtil.intToByte(ttl));
	}
	public IBField getTtl() {
		return this.ttl;
	}
	public void setDateClientReq(IBField dateClientReq) {
		this.dateClientReq = dateClientReq;
	}
	public void setDateClientReq(int dateClientReq) {
		this.dateClientReq = new IBField(25296922, 4, ByteUtil.intToByte(dateClientReq));
	}
	public IBField getDateClientReq() {
		return this.dateClientReq;
	}
	public void setRegDate(Date regDate) {
		this.regDate = regDate;
	}
	public Date getRegDate() {
		return this.regDate;
	}
	public void setPriority(IBField priority) {
		this.priority = priority;
	}
	public void setPriority(String _priority) {
		// Declared length is fixed at 2 whatever the string's byte length, since decodePacket
		// reads exactly 2 bytes for this tag.
		this.priority = new IBField(25296912, 2, _priority.getBytes());
	}
	public IBField getPriority() {
		return this.priority;
	}
	public void setCharset(IBField charset) {
		this.charset = charset;
	}
	public IBField getCharset() {
		return this.charset;
	}
	public void setCarrier(IBField carrier) {
		this.carrier = carrier;
	}
	public IBField getCarrier() {
		return this.carrier;
	}
	public void setMsgClass(IBField msgClass) {
		this.msgClass = msgClass;
	}
	public IBField getMsgClass() {
		return this.msgClass;
	}
	public void setMsgType(IBField msgType) {
		this.msgType = msgType;
	}
	public IBField getMsgType() {
		return this.msgType;
	}
	public void setPaymentCode(IBField paymentCode) {
		this.paymentCode = paymentCode;
	}
	public void setPaymentCode(String paymentCode) {
		// Here the length is taken from the encoded bytes, so it matches the value written.
		this.paymentCode = new IBField(25296957, paymentCode.getBytes().length, paymentCode.getBytes());
	}
	public IBField getPaymentCode() {
		return this.paymentCode;
	}
	public void setItaTag(IBField itaTag) {
		this.itaTag = itaTag;
	}
	public void setItaTag(String strItaTag) {
		// A null argument leaves any earlier itaTag unchanged. The length is measured after
		// addNull, so it covers the string as addNull returns it.
		if (strItaTag == null) return;

		strItaTag = StringUtil.addNull(strItaTag);
		this.itaTag = new IBField(25296958, StringUtil.getByteLength(strItaTag), strItaTag.getBytes());
	}
	/**
	 * Both the byte length and the bytes use the given charset name; an unknown name makes
	 * getBytes throw UnsupportedEncodingException.
	 */
	public void setItaTag(String strItaTag, String charset) throws PduException, UnsupportedEncodingException {
		if (strItaTag == null) return;

		strItaTag = StringUtil.addNull(strItaTag);
		this.itaTag = new IBField(25296958, StringUtil.getByteLength(strItaTag, charset), strItaTag.getBytes(charset));
	}
	public IBField getItaTag() {
		return this.itaTag;
	}
	public void setBridgeTag(IBField bridgeTag) {
		this.bridgeTag = bridgeTag;
	}
	public void setBridgeTag(String strBridgeTag) {
		if (strBridgeTag == null) return;

		strBridgeTag = StringUtil.addNull(strBridgeTag);
		this.bridgeTag = new IBField(25296965, StringUtil.getByteLength(strBridgeTag), strBridgeTag.getBytes());
	}
	public IBField getBridgeTag() {
		return this.bridgeTag;
	}
	/**
	 * Delegates to the recipients collection; the boolean is whatever that collection's add
	 * returns.
	 */
	public boolean addRecipient(IBPduRecipientInfo o) {
		return recipients.add(o);
	}
	public void setRecipients(IBPduRecipients o) {
		this.recipients = o;
	}
	public void clearRecipient() {
		this.recipients.clear();
	}
	public int getRecipientSize() {
		return this.recipients.size();
	}
	public Vector<IBPduRecipientInfo> getRecipientInfoList() {
		return this.recipients.getRecipientInfoList();
	}
	/**
	 * Each key is stored together with its carrier number inside attachFileKeys.
	 */
	public boolean addAttachFileKey(int carrier, String attachFileKey) {
		return attachFileKeys.add(carrier, attachFileKey);
	}
	public void setAttachFileKeys(IBPduAttachFileKeys o) {
		this.attachFileKeys = o;
	}
	public int getAttachFileKeySize() {
		return this.attachFileKeys.size();
	}
	public Vector<AttachFileKey> getAttachFileKeyList() {
		return this.attachFileKeys.getAttachFileKeyList();
	}
	
	/**
	 * body length를 구한다.
	 * 
	 * @return body length
	 */
	@Override
	public int length() throws PduException {
		
		// The checks run in this order and the first failure throws with its error code, so an
		// empty body is never sized.
		if (clientMsgKey == null || clientMsgKey.getLen() < 1) {
			throw new PduException("E906", "The clientMsgKey is required.");
		}
		
		if (subject == null || subject.getLen() < 1) {
			throw new PduException("E903", "The subject is required.");
		}
		
		if (content == null || content.getLen() < 1) {
			throw new PduException("E904", "The content is required.");
		}
		
		if (callback == null || callback.getLen() < 1) {
			throw new PduException("E905", "The callback is required.");
		}
		
		if ( recipients == null || recipients.size() < 1) {
			throw new PduException("E901", "The recipient info is required.");
		}
		
		// wordCnt is derived from the first recipient's replace-word count. It is only rebuilt
		// when that count is above zero; otherwise an earlier wordCnt stays. Because
		// encodePacket(int) calls length(), this side effect happens before encoding.
		int iWordCnt = this.recipients.getRecipientInfo(0).getReplaceWordsSize();
		if (iWordCnt > 0) {		
			this.wordCnt = new IBField(25296907, 4, ByteUtil.intToByte(iWordCnt));
		}
		
		// total len
		bodyLen = 0;
		
		bodyLen += clientMsgKey.getTLVLength(2);
		bodyLen += subject.getTLVLength(4);
		// The content block has a 4-byte tag, a 4-byte block length, a 4-byte content type, a
		// 4-byte content length and then the bytes, as written in encodePacket(int). For 100
		// content bytes this adds 116.
		bodyLen += 16 + content.getLen();
		bodyLen += callback.getTLVLength(2);
		// The 8 covers the 4-byte tag and the 4-byte length that encodeTLV(..., 4) writes around
		// the encoded recipients.
		bodyLen += 8 + recipients.length();
		// TV fields carry no length prefix, so only non-null ones are counted, by tag plus fixed
		// value width.
		if (wordCnt != null) bodyLen += wordCnt.getTVLength();
		if (ttl != null) bodyLen += ttl.getTVLength();
		if (dateClientReq != null) bodyLen += dateClientReq.getTVLength();
		if (priority != null) bodyLen += priority.getTVLength();
		if (charset != null) bodyLen += charset.getTVLength();
		if (carrier != null) bodyLen += carrier.getTVLength();
		if (msgClass != null) bodyLen += msgClass.getTVLength();
		// Always counted, matching the unconditional attach-key block in encodePacket(int).
		bodyLen += 8 + attachFileKeys.length();
		if (msgType != null) bodyLen += msgType.getTVLength();
		// These three are TLV fields with a 2-byte length, and each is counted only when set.
		if (paymentCode != null) bodyLen += paymentCode.getTLVLength(2);
		if (itaTag != null) bodyLen += itaTag.getTLVLength(2);
		if (bridgeTag != null) bodyLen += bridgeTag.getTLVLength(2);
		
		return bodyLen;
	}

	/**
	 * 이 메서드는 사용할 수 없다. encodePacket(int)를 사용한다.
	 * 
	 * @throws PduException always
	 */
	@Override
	public byte[] encodePacket() throws PduException {
		// Throws on every call, so callers must use encodePacket(int), which also writes the
		// crypto flag byte.
		throw new PduException("can't not use in itareq");
	}
	/**
	 * Payload를 송신용 byte array로 변환한다.
	 */
	public byte[] encodePacket(int cryptoMethod) throws PduException {
		
		IBField field = null;
		byte[] buf = null;
		int curPos = 0;
		// len is the 8 header bytes plus the body. sendBuf gets one extra byte for the crypto
		// flag: a 200-byte body gives len 208 and a 209-byte buffer, with the flag at index 0, the
		// header at 1 to 8 and the body from 9.
		int len = 8 + this.length();
		
		sendBuf = new byte[len + 1];
		
		// leading crypto flag byte: 'Y' or 'N'
		if (cryptoMethod != 1000 && cryptoYn) {
			// 'Y' is written only when cryptoYn is set and cryptoMethod is not 1000; every other
			// combination writes 'N'.
			sendBuf[0] = 'Y';
		} else {
			sendBuf[0] = 'N';
		}
		curPos++;
		
		// encodeHead receives the body length (len - 8) and returns the next write position, as
		// every encode helper here does.
		curPos = this.encodeHead(sendBuf, curPos, 16908293, len - 8);
		
		// The field order below must match both length() and decodePacket(); changing one without
		// the others breaks the size or the parse.
		curPos = this.encodeTLV(clientMsgKey, sendBuf, curPos, 2);
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REQ] encoded clientMsgKey[{}]: {}", clientMsgKey.getLen(), clientMsgKey.getString(true));
		}
		
		curPos = this.encodeTLV(subject, sendBuf, curPos, 4);
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REQ] encoded subject[{}]: {}", subject.getLen(), subject.getString(true));
		}

		// expand data: tag, len, content type, content len, content
		curPos = encode(ByteUtil.intToByte(25296963), sendBuf, curPos, 4);
		// The block length is 8 plus the content length, covering the content type and
		// content-length words that follow.
		curPos = encode(ByteUtil.intToByte(8 + content.getLen()), sendBuf, curPos, 4);
		curPos = encode(ByteUtil.intToByte(contentType), sendBuf, curPos, 4);
		curPos = encode(ByteUtil.intToByte(content.getLen()), sendBuf, curPos, 4);
		curPos = encode(content.getValue(), sendBuf, curPos, content.getLen());
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REQ] encoded content[{}]: {}", content.getLen(), content.getString(true));
		}
		
		curPos = this.encodeTLV(callback, sendBuf, curPos, 2);
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REQ] encoded callback[{}]: {}", callback.getLen(), callback.getString(true));
		}
		
		// The recipients are encoded separately and then wrapped as a TLV with a 4-byte length.
		// This must yield exactly recipients.length() bytes, the size used when sendBuf was
		// allocated.
		buf = recipients.encodePacket();
		field = new IBField(25296945, buf.length, buf);
		curPos = this.encodeTLV(field, sendBuf, curPos, 4);
		
		// Each optional TV field is written only when non-null, the same condition length() used
		// when sizing the buffer.
		if (wordCnt != null) {
			curPos = this.encodeTV(wordCnt, sendBuf, curPos);
			if (logger.isDebugEnabled()) {
				logger.debug("[ITA_REQ] encoded wordCnt[{}]: {}", wordCnt.getLen(), wordCnt.getString(true));
			}
		}
		
		if (ttl != null) {
			curPos = this.encodeTV(ttl, sendBuf, curPos);
			if (logger.isDebugEnabled()) {
				logger.debug("[ITA_REQ] encoded ttl[{}]: {}", ttl.getLen(), ttl.getInt());
			}
		}
		
		if (dateClientReq != null) {
			curPos = this.encodeTV(dateClientReq, sendBuf, curPos);
			if (logger.isDebugEnabled()) {
				logger.debug("[ITA_REQ] encoded dateClientReq[{}]: {}", dateClientReq.getLen(), dateClientReq.getInt());
			}
		}
		
		if (priority != null) {
			curPos = this.encodeTV(priority, sendBuf, curPos);
			if (logger.isDebugEnabled()) {
				logger.debug("[ITA_REQ] encoded priority[{}]: {}", priority.getLen(), priority.getString(true));
			}
		}
		
		if (charset != null) {
			curPos = this.encodeTV(charset, sendBuf, curPos);
			if (logger.isDebugEnabled()) {
				logger.debug("[ITA_REQ] encoded charset[{}]: {}", charset.getLen(), charset.getString(true));
			}
		}
		
		if (carrier != null) {
			curPos = this.encodeTV(carrier, sendBuf, curPos);
			if (logger.isDebugEnabled()) {
				logger.debug("[ITA_REQ] encoded carrier[{}]: {}", carrier.getLen(), carrier.getString(true));
			}
		}
		
		if (msgClass != null) {
			curPos = this.encodeTV(msgClass, sendBuf, curPos);
			if (logger.isDebugEnabled()) {
				logger.debug("[ITA_REQ] encoded msgClass[{}]: {}", msgClass.getLen(), msgClass.getShort());
			}
		}
		
		// Written even when there are no keys, in which case only the 8-byte tag and length go out
		// around an empty value.
		buf = attachFileKeys.encodePacket();
		field = new IBField(25296948, buf.length, buf);
		curPos = this.encodeTLV(field, sendBuf, curPos, 4);
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REQ] encoded attachFileKeys[{}]: {}", field.getLen(), field.getHex());
		}
		
		if (msgType != null) {
			curPos = this.encodeTV(msgType, sendBuf, curPos);
			if (logger.isDebugEnabled()) {
				logger.debug("[ITA_REQ] encoded msgType[{}]: {}", msgType.getLen(), msgType.getShort());
			}
		}

		// paymentCode, itaTag and bridgeTag use a 2-byte length, which decodePacket reads back
		// with getNextLV(..., 2).
		if (paymentCode != null) {
			curPos = this.encodeTLV(paymentCode, sendBuf, curPos, 2);
			if (logger.isDebugEnabled()) {
				logger.debug("[ITA_REQ] encoded paymentCode[{}]: {}", paymentCode.getLen(), paymentCode.getString(true));
			}
		}
		
		if (itaTag != null) {
			curPos = this.encodeTLV(itaTag, sendBuf, curPos, 2);
			if (logger.isDebugEnabled()) {
				logger.debug("[ITA_REQ] encoded itaTag[{}]: {}", itaTag.getLen(), itaTag.getString(true));
			}
		}
		if (bridgeTag != null) {
			curPos = this.encodeTLV(bridgeTag, sendBuf, curPos, 2);
			if (logger.isDebugEnabled()) {
				logger.debug("[ITA_REQ] encoded bridgeTag[{}]: {}", bridgeTag.getLen(), bridgeTag.getString(true));
			}
		}
		
		// sendBuf is the inherited field, so the returned array also stays referenced by this
		// object.
		return sendBuf;
		
	}
	
	/**
	 * bodyBuf를 각각의 멤버로 변환한다.
	 */
	@Override
	public boolean decodePacket() throws PduException {
		
		IBField field = null;
		byte[] bTemp = null;
		int pos = 0;
		int tag = 0;
		
		// Positions are offsets into the inherited bodyBuf, which holds the body without the
		// header or the flag byte. The required fields are read in encode order, and pos advances
		// by each field's full TLV size.
		clientMsgKey = this.getNextTLV(pos, 2);
		pos += clientMsgKey.getTLVLength(2);
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REQ] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey.getString(true));
		}
		
		subject = this.getNextTLV(pos, 4);
		pos += subject.getTLVLength(4);
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REQ] pos: {}, decoded subject: {}", pos, subject.getString(true));
		}

		// Skips the expand-data tag and block length without checking them; the content type and
		// the LV content follow.
		pos += 8;	//expand_data tag & len
		contentType = ByteUtil.getInt(getNext(pos, 4), 0);
		pos += 4;
		// Only a length and bytes are on the wire here, so the content tag is supplied locally.
		content = this.getNextLV(25296899, pos, 4);
		pos += content.getLVLength(4);
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REQ] pos: {}, decoded content: {}", pos, content.getString(true));
		}
		
		callback = this.getNextTLV(pos, 2);
		pos += callback.getTLVLength(2);
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REQ] pos: {}, decoded callback: {}", pos, callback.getString(true));
		}
		
		// The recipients TLV value is handed to a fresh IBPduRecipients, which parses it on its
		// own buffer.
		field = this.getNextTLV(pos, 4);
		pos += field.getTLVLength(4);
		if (logger.isDebugEnabled()) {
			logger.debug("[ITA_REQ] pos: {}, decoded recipients: {}", pos, field.getHex());
		}    		
		recipients = new IBPduRecipients();
		recipients.setBodyBuf(field.getValue());
		recipients.decodePacket();	
		
		// Everything after the recipients is optional. Each entry starts with a 4-byte tag, whose
		// case fixes how many value bytes follow.
		while(pos < bodyBuf.length) {
			//TL 파싱
			tag = ByteUtil.getInt(this.getNext(pos, 4), 0);
			pos += 4;
			
			switch(tag) {
				case 25296907 : 
					// The TV fields carry no length, so the widths here (4, 2 or 8 bytes) must
					// match the widths used when the fields are built.
					bTemp = this.getNext(pos, 4);
					pos += 4;
					wordCnt = new IBField(25296907, 4, bTemp);
					if (logger.isDebugEnabled()) {
						logger.debug("[ITA_REQ] pos: {}, decoded wordCnt: {}", pos, wordCnt.getInt());
					}
    		
					break;
					
				case 25296911 : 
					bTemp = this.getNext(pos, 4);
					pos += 4;
					ttl = new IBField(25296911, 4, bTemp);
					if (logger.isDebugEnabled()) {
						logger.debug("[ITA_REQ] pos: {}, decoded ttl: {}", pos, ttl.getInt());
					}
					break;
					
				case 25296922 : 
					bTemp = this.getNext(pos, 4);
					pos += 4;
					dateClientReq = new IBField(25296922, 4, bTemp);
					if (logger.isDebugEnabled()) {
						logger.debug("[ITA_REQ] pos: {}, decoded dateClientReq: {}", pos, dateClientReq.getInt());
					}
					break;
					
				case 25296912 : 
					bTemp = this.getNext(pos, 2);
					pos += 2;
					priority = new IBField(25296912, 2, bTemp);
					if (logger.isDebugEnabled()) {
						logger.debug("[ITA_REQ] pos: {}, decoded priority: {}", pos, priority.getString(true));
					}
					break;
					
				// charset is always 8 bytes on the wire, matching the fixed length used in
				// makePacket.
				case 25296913 : 
					bTemp = this.getNext(pos, 8);
					pos += 8;
					charset = new IBField(25296913, 8, bTemp);
					if (logger.isDebugEnabled()) {
						logger.debug("[ITA_REQ] pos: {}, decoded charset: {}", pos, charset.getString(true));
					}
					break;
					
				case 25296909 : 
					bTemp = this.getNext(pos, 2);
					pos += 2;
					msgClass = new IBField(25296909, 2, bTemp);
					if (logger.isDebugEnabled()) {
						logger.debug("[ITA_REQ] pos: {}, decoded msgClass: {}", pos, msgClass.getShort());
					}
					break;
					
				case 25296948 : 
					// The attach-key list is an LV with a 4-byte length, parsed by a fresh
					// IBPduAttachFileKeys from its value.
					field = this.getNextLV(25296948, pos, 4);
					pos += field.getLVLength(4);
					if (logger.isDebugEnabled()) {
						logger.debug("[ITA_REQ] pos: {}, decoded attachFileKeys: {}", pos, field.getHex());
					}    		
					attachFileKeys = new IBPduAttachFileKeys();
					attachFileKeys.setBodyBuf(field.getValue());
					attachFileKeys.decodePacket();
					break;
					
				case 25296940 : 
					bTemp = this.getNext(pos, 2);
					pos += 2;
					msgType = new IBField(25296940, 2, bTemp);
					if (logger.isDebugEnabled()) {
						logger.debug("[ITA_REQ] pos: {}, decoded msgType: {}", pos, msgType.getShort());
					}
					break;

				case 25296957:
					// paymentCode, itaTag and bridgeTag are LVs with a 2-byte length after their
					// tag.
					this.paymentCode = this.getNextLV(25296957, pos, 2);
					pos += this.paymentCode.getLVLength(2);
					if (logger.isDebugEnabled()) {
						logger.debug("[ITA_REQ] pos: {}, decoded paymentCode: {}", pos, this.paymentCode.getHex());
					}
					break;

				case 25296958:
					this.itaTag = this.getNextLV(25296958, pos, 2);
					pos += this.itaTag.getLVLength(2);
					logger.debug("itatag: {}", this.itaTag);

					if (logger.isDebugEnabled()) {
						logger.debug("[ITA_REQ] pos: {}, decoded itatag: {}", pos, this.itaTag.getString(true));
					}
					break;

				case 25296965:
					this.bridgeTag = this.getNextLV(25296965, pos, 2);
					pos += this.bridgeTag.getLVLength(2);
					if (logger.isDebugEnabled()) {
						logger.debug("[ITA_REQ] pos: {}, decoded bridgeTag: {}", pos, this.bridgeTag.getHex());
					}
					break;
					 
				default : 
					if (logger.isDebugEnabled()) {
						logger.debug("[ITA_REQ] Invalid tag: {}", tag);
					}
			} 
		 }
		
		// Returns true on every path that does not throw.
		return true;	
	}
	
	/**
	 * Make a req pdu body from ItaTranVO & IBRefObject
	 * 
	 * @param itaTranVO - ItaTranVO instance
	 *        psObj     - IBRefObject instance
	 *        encoding  - encoding flag
	 * @throws IBException
	 */
	public void makePacket(ItaTranVO itaTranVO, IBRefObject psObj, boolean encoding, int iTTL)
	throws IBException {
		// Uses the inherited defaultCharset for subject and content.
		this.makePacket(itaTranVO, psObj, encoding, iTTL, defaultCharset);
	}
	
	/**
	 * Make a req pdu body from ItaTranVO & IBRefObject
	 * 
	 * @param itaTranVO - ItaTranVO instance
	 *        psObj     - IBRefObject instance
	 *        encoding  - encoding flag
	 *        pduCharset - subject, content charset
	 * @throws IBException
	 */
	public void makePacket(ItaTranVO itaTranVO, IBRefObject psObj, boolean encoding, int iTTL, String pduCharset)
	throws IBException {
		
		try {
			// clientMsgKey
			String strClientMsgKey = StringUtil.addNull(itaTranVO.getMtPr());
			if (strClientMsgKey == null || strClientMsgKey.length() < 1) {
				throw new PduException("E906", "The clientMsgKey is required.");
			}
			this.clientMsgKey = new IBField(25296897, strClientMsgKey.getBytes().length, strClientMsgKey.getBytes());

			String strSubject = StringUtil.addNull((itaTranVO.getSubject()));
			// ascToksc runs before the emptiness check, so the check sees the converted subject.
			if (encoding) strSubject = StringUtil.ascToksc(strSubject);
			if (strSubject == null || strSubject.length() < 1) {
				throw new PduException("E903", "The subject is required.");
			}			
			// Subject and content are sized and encoded in pduCharset; the other string fields use
			// the default charset.
			this.subject = new IBField(25296898, StringUtil.getByteLength(strSubject, pduCharset), strSubject.getBytes(pduCharset));

			try {
				// Any exception from the getter leaves the content type at 0 instead of failing
				// the build.
				this.contentType = itaTranVO.getContentType();
			} catch(Exception e) {
				this.contentType = 0;
			}

			String strContent = StringUtil.addNull((psObj.getContent()));
			String strMsgType = psObj.getMsgType();
			if (encoding) strContent = StringUtil.ascToksc(strContent);
			// For the two brand-talk image message types, content is not required and is replaced
			// by a placeholder, so the non-empty check in length() still passes. Other types must
			// have non-blank content after trim.
			if (!(strMsgType.equals(ItaConst.BRANDTALK_IMAGE_TYPE) || strMsgType.equals(ItaConst.BRANDTALK_IMAGE_WIDE_TYPE))) {
				//따로 컨텐츠가 필요 없는 메세지 타입의 경우 에러 발생되지 않게!!
				if (strContent == null || strContent.trim().length() < 1) {
					throw new PduException("E904", "The content is required.");
				}
			} else {
				strContent = "<empty>";
			}
			this.content = new IBField(25296899, StringUtil.getByteLength(strContent, pduCharset), strContent.getBytes(pduCharset));

			// callback
			String strCallback = StringUtil.nvl(psObj.getCallback());
			strCallback = StringUtil.addNull(strCallback);
			if (strCallback == null || strCallback.length() < 1) {
				throw new PduException("E905", "The callback is required.");
			}
			this.callback = new IBField(25296910, strCallback.length(), strCallback.getBytes());
			
			// dateClientReq & ttl
			Timestamp tsDateClientReq = itaTranVO.getDateClientReq();
			if (tsDateClientReq != null) {
				long lDateClientReq = tsDateClientReq.getTime();
				long lTTL = DateUtil.addMinutes(tsDateClientReq.getTime(), iTTL);		
				
				this.ttl = new IBField(25296911, 4, ByteUtil.intToByte((int)(lTTL/1000)) );
				this.dateClientReq = new IBField(25296922, 4, ByteUtil.intToByte((int)(lDateClientReq/1000)) );
			}
			
			// Kept on the object only; it is not encoded.
			this.regDate = itaTranVO.getRegDate();
			
			// priority
			String strPriority = StringUtil.nvl(itaTranVO.getPriority());
			// A non-empty priority string becomes a 2-byte field, whatever its own length.
			if (!strPriority.equals("")) {
				this.priority = new IBField(25296912, 2, strPriority.getBytes());
			}
			
			// others
			String strCharset = StringUtil.nvl(itaTranVO.getCharset());
			if (!strCharset.equals("")) {
				// A non-empty charset name is stored as an 8-byte field, the width decodePacket
				// expects.
				this.charset = new IBField(25296913, 8, strCharset.getBytes() );
			}
			
			// This path fixes the class at 1, so msgClass is always set here, unlike the ResultSet
			// path.
			short sMsgClass = 1;
			if (sMsgClass > 0) {
				this.msgClass = new IBField(25296909, 2, ByteUtil.shortToByte(sMsgClass));
			}
			
			// Short.parseShort throws on a null or non-numeric type; that exception is wrapped by
			// the generic catch below. Values of 0 or less leave msgType unset.
			short sMsgType = Short.parseShort(itaTranVO.getMsgType());
			if (sMsgType > 0) {
				this.msgType = new IBField(25296940, 2, ByteUtil.shortToByte(sMsgType));
			}

			// The payment code comes from the VO's mt refkey and is added only when non-empty.
			String strPaymentCode = StringUtil.nvl(itaTranVO.getMtRefkey());
			if (!strPaymentCode.equals("")) {
				strPaymentCode = StringUtil.addNull(strPaymentCode);
				this.paymentCode = new IBField(25296957, StringUtil.getByteLength(strPaymentCode), strPaymentCode.getBytes());
			}

			String sCryptoYn = StringUtil.nvl(itaTranVO.getCryptoYn());
			// Only an exact, case-sensitive "Y" enables encryption.
			if(sCryptoYn.equals("Y")) cryptoYn = true;
			else cryptoYn = false;

			// Bridge Tag
			this.makeBridgeTag(itaTranVO);

		} catch (PduException e) {
			// A PduException keeps its error code; any other exception is wrapped without one.
			throw new IBException(e.getCode(), "PduException: " + e.getMessage(), e);
		} catch (Exception e) {
			throw new IBException("Exception: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Note the argument order: subject comes before the encoding flag here, but is passed last to
	 * the full overload.
	 */
	public void makePacket(ResultSet rset, IBRefObject psObj, String subject, boolean encoding, int iTTL) 
	throws IBException {
		this.makePacket(rset, psObj, encoding, iTTL, defaultCharset, subject);
	}

	/**
	 * Make a req pdu body from ResultSet & IBRefObject
	 * 
	 * @param rset    - ResultSet instance
	 * 		  psObj   - IBRefObject instance
	 * 		  encoding - encoding flag
	 * @throws IBException
	 */
	public void makePacket(ResultSet rset, IBRefObject psObj, boolean encoding, int iTTL, String pduCharset, String _subject) 
	throws IBException {
		
		try {
			// clientMsgKey
			String strClientMsgKey = StringUtil.addNull(rset.getString("mt_pr"));
			if (strClientMsgKey == null || strClientMsgKey.length() < 1) {
				throw new PduException("E906", "The clientMsgKey is required.");
			}
			this.clientMsgKey = new IBField(25296897, strClientMsgKey.getBytes().length, strClientMsgKey.getBytes());

			// Unlike the VO path, the subject comes from the parameter, not from the row.
			String strSubject = _subject;
			if (encoding) strSubject = StringUtil.ascToksc(strSubject);
			if (strSubject == null || strSubject.length() < 1) {
				throw new PduException("E903", "The subject is required.");
			}			
			this.subject = new IBField(25296898, StringUtil.getByteLength(strSubject, pduCharset), strSubject.getBytes(pduCharset));

			try {
				// A missing or unreadable content_type column falls back to 0.
				this.contentType = rset.getInt("content_type");
			} catch(Exception e) {
				this.contentType = 0;
			}
			String strContent = StringUtil.addNull(psObj.getContent());
			if (encoding) strContent = StringUtil.ascToksc(strContent);
			// This path has no image-type exemption, and it checks length() without trim.
			if (strContent == null || strContent.length() < 1) {
				throw new PduException("E904", "The content is required.");
			}
			this.content = new IBField(25296899, StringUtil.getByteLength(strContent, pduCharset), strContent.getBytes(pduCharset));

			// callback
			String strCallback = StringUtil.nvl(psObj.getCallback());
			strCallback = StringUtil.addNull(strCallback);
			if (strCallback == null || strCallback.length() < 1) {
				throw new PduException("E905", "The callback is required.");
			}
			this.callback = new IBField(25296910, strCallback.length(), strCallback.getBytes());
			
			// dateClientReq & ttl
			Timestamp tsDateClientReq = rset.getTimestamp("date_client_req");
			if (tsDateClientReq != null) {
				long lDateClientReq = tsDateClientReq.getTime();
				long lTTL = DateUtil.addMinutes(tsDateClientReq.getTime(), iTTL);		
				
				this.ttl = new IBField(25296911, 4, ByteUtil.intToByte((int)(lTTL/1000)) );
				this.dateClientReq = new IBField(25296922, 4, ByteUtil.intToByte((int)(lDateClientReq/1000)) );
			}
			
			// priority
			String strPriority = StringUtil.nvl(rset.getString("priority"));
			if (!strPriority.equals("")) {
				this.priority = new IBField(25296912, 2, strPriority.getBytes());
			}
			
			// others
			String strCharset = StringUtil.nvl(rset.getString("charset"));
			if (!strCharset.equals("")) {
				this.charset = new IBField(25296913, 8, strCharset.getBytes() );
			}
			
			// JDBC getShort returns 0 for SQL NULL, so a null msg_class or msg_type leaves that
			// field unset.
			short sMsgClass = rset.getShort("msg_class");
			if (sMsgClass > 0) {
				this.msgClass = new IBField(25296909, 2, ByteUtil.shortToByte(sMsgClass));
			}
			
			short sMsgType = rset.getShort("msg_type");
			if (sMsgType > 0) {
				this.msgType = new IBField(25296940, 2, ByteUtil.shortToByte(sMsgType));
			}

			String strPaymentCode = StringUtil.nvl(rset.getString("mt_refkey"));
			if (!strPaymentCode.equals("")) {
				strPaymentCode = StringUtil.addNull(strPaymentCode);
				this.paymentCode = new IBField(25296957, StringUtil.getByteLength(strPaymentCode), strPaymentCode.getBytes());
			}

			String sCryptoYn = StringUtil.nvl(rset.getString("crypto_yn"));
			if (sCryptoYn.equals("Y")) cryptoYn = true;
			else cryptoYn = false;

			// Bridge Tag
			this.makeBridgeTag(rset);
		} catch (SQLException e) {
			// The SQL vendor error code becomes the IBException code string.
			throw new IBException(Integer.toString(e.getErrorCode()), "SQLException: " + e.getMessage(), e);
		} catch (PduException e) {
			throw new IBException(e.getCode(), "PduException: " + e.getMessage(), e);
		} catch (Exception e) {
			throw new IBException("Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Packs bridge data from the row into one ASCII string stored as bridgeTag, and replaces
	 * clientMsgKey with the bridge key.
	 */
	private void makeBridgeTag(ResultSet rset) throws SQLException, PduException {
		IBAsciiStringBuilder res = new IBAsciiStringBuilder();
		String       bridgeKey   = null;

		//bridgeKey 사용안하면 브릿지 정보가 없다는 것이다.
		try {
			// A missing bridge_key column is treated the same as a null value: no bridge tag is
			// built.
			bridgeKey = rset.getString("bridge_key");
		} catch (Exception e) {
			bridgeKey = null;
		}
		if (bridgeKey == null) return;

		String strClientMsgKey = StringUtil.addNull(bridgeKey);
		if (strClientMsgKey == null || strClientMsgKey.length() < 1) {
			throw new PduException("E906", "The clientMsgKey is required.");
		}
    	// The bridge key becomes the message key, overwriting the mt_pr value set by makePacket.
    	this.clientMsgKey = new IBField(25296897, strClientMsgKey.getBytes().length, strClientMsgKey.getBytes());

		String clientCode = rset.getString("client_code");
		String clientKey  = rset.getString("client_key");
		String reportRecvYn = rset.getString("rslt_recv_yn");
		String bridgeId   = rset.getString("bridge_id");
		String creditKey  = rset.getString("credit_key");

		int dbQueKey = 0;
		try {
			// A missing, null or non-numeric dbque_key yields 0, which omits that item below.
			dbQueKey = Integer.parseInt(rset.getString("dbque_key"));
		} catch (Exception e) {
			dbQueKey = 0;
		}

		String useTranInfo = "N";
		try {
			useTranInfo = rset.getString("use_tran_info");
			// A null column value and a missing column both fall back to "N".
			if (useTranInfo == null) {
				useTranInfo = "N";
			}
		} catch (Exception e) {
			useTranInfo = "N";
		}
		
		// The blob starts with 'Y', then the report flag, then the trimmed client key prefixed by
		// its byte length at width 2. The length is measured on the trimmed value so it matches
		// the text appended.
		res.append('Y');
		res.append(reportRecvYn);

		res.append(StringUtil.getByteLength(clientKey.trim()), 2);
		res.append(clientKey.trim());

		// Optional items follow in a fixed order (bridge id, client code, tran-info flag, queue
		// key, credit key). Each begins with its numeric code at width 4, and only non-empty or
		// positive values are added.
		if(bridgeId != null && bridgeId.length() > 0){
			res.append(2006, 4);
			res.append(StringUtil.getByteLength(bridgeId), 2);
			res.append(bridgeId);
		}

		if (clientCode != null && clientCode.length() > 0) {
			res.append(2003, 4);
			res.append(StringUtil.getByteLength(clientCode), 2);
			res.append(clientCode);
		}

		if (useTranInfo.equalsIgnoreCase("Y")) {
			res.append(2017, 4);
			// The tran-info item carries only its one-character value at width 1, with no length
			// before it.
			res.append(useTranInfo, 1);
		}
		if (dbQueKey > 0) {
			res.append(2013, 4);
			// The queue key is appended as a number at width 2, with no length before it.
			res.append(dbQueKey, 2);
		}
		if (creditKey != null && creditKey.length() > 0 ) {
			res.append(2011, 4);
			res.append(StringUtil.getByteLength(creditKey), 2);
			res.append(creditKey);
		}
		
		// Goes through setBridgeTag(String), which applies addNull and measures and encodes the
		// result in the default charset.
		this.setBridgeTag(res.toString());
	}

	/**
	 * Make the bridge tag from ItaTranVO
	 * 
	 * @param itaTranVO - ItaTranVO instance
	 * @throws SQLException
	 * @throws PduException
	 */
	public void makeBridgeTag(ItaTranVO itaTranVO)
	throws SQLException, PduException {
		IBAsciiStringBuilder res = new IBAsciiStringBuilder();
		String       bridgeKey   = null;
	
		//bridgeKey 사용안하면 브릿지 정보가 없다는 것이다.
		bridgeKey = itaTranVO.getBridgeKey();		
		// Unlike the ResultSet variant, an empty key also means no bridge tag.
		if(bridgeKey == null || bridgeKey.equals("")) return;
		
		// clientMsgKey
		String strClientMsgKey = StringUtil.addNull(bridgeKey);
		if (strClientMsgKey == null || strClientMsgKey.length() < 1) {
			throw new PduException("E906", "The clientMsgKey is required.");
		}
		// As in the ResultSet variant, the bridge key replaces the message key taken from mt_pr.
		this.clientMsgKey = new IBField(25296897, strClientMsgKey.getBytes().length, strClientMsgKey.getBytes());

		String clientCode = itaTranVO.getClientCode();
		String clientKey  = itaTranVO.getClientKey();
		String reportRecvYn = itaTranVO.getRsltRecvYn();
		String bridgeId   = itaTranVO.getBridgeId();
		String creditKey  = itaTranVO.getCreditKey();
	
		int dbQueKey = 0;
		try {
			// A null or non-numeric queue key parses to 0, which omits that item.
			dbQueKey = Integer.parseInt(itaTranVO.getDbqueKey());
		} catch (Exception e) {
			dbQueKey = 0;
		}
		
		String useTranInfo = "N";
		try {
			useTranInfo = itaTranVO.getUseTranInfo();
			// Null or empty both fall back to "N", so the tran-info item is added only for a "y"
			// or "Y" value.
			if(useTranInfo == null || useTranInfo.equals("")){
				useTranInfo = "N";
			}
		} catch (Exception e) {
			useTranInfo = "N";
		}
		
		// The layout must match the ResultSet variant item for item: 'Y', the report flag, the
		// length-prefixed client key, then the optional coded items in the same order.
		res.append('Y');
		res.append(reportRecvYn);
	
		res.append(StringUtil.getByteLength(clientKey.trim()), 2);
		res.append(clientKey.trim());
	
		if(bridgeId != null && bridgeId.length() > 0){
			res.append(2006, 4);
			res.append(StringUtil.getByteLength(bridgeId), 2);
			res.append(bridgeId);
		}
		
		if (clientCode != null && clientCode.length() > 0) {
			res.append(2003, 4);
			res.append(StringUtil.getByteLength(clientCode), 2);
			res.append(clientCode);
		}

		if (useTranInfo.equalsIgnoreCase("Y")) {
			res.append(2017, 4);
			res.append(useTranInfo, 1);
		}
		if (dbQueKey > 0) {
			res.append(2013, 4);
			res.append(dbQueKey, 2);
		}
		if (creditKey != null && creditKey.length() > 0 ) {
			res.append(2011, 4);
			res.append(StringUtil.getByteLength(creditKey), 2);
			res.append(creditKey);
		}
		
		// Stored through setBridgeTag(String), which is encoded as a TLV with a 2-byte length in
		// encodePacket(int).
		this.setBridgeTag(res.toString());
	}
}
