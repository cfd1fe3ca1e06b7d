/*
 * Sends request buffers over an already-opened connection and reads back one framed response,
 * decoding it into a typed response object. Both send variants write either the raw payload or an
 * encrypted copy wrapped in a TYPE_CRYPTO_WRAPPER header. The send variants differ in how
 * encryption is chosen. receive() reads an 8-byte header (type, body length) and then the body. If
 * the type is the wrapper, it decrypts the body and reads a second header inside it. checkPduType
 * then records the type and stores the decoded object in one of three response fields, which
 * callers read through the getters after receive() returns.
 */
package ib.ita.net;

import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.net.TcpUtil;
import ib.frame.util.ByteUtil;
import ib.pdu.ita.IBHeader;
import ib.pdu.ita.IBPduItaFileReq;
import ib.pdu.ita.IBPduItaFileRes;
import ib.pdu.ita.IBPduItaRes;
import ib.pdu.ita.IBPduLogSndReq;
import ib.pdu.ita.IBPduLogSndRes;

import java.io.IOException;
import java.net.UnknownHostException;

public class IBNetSendHandler extends IBNetRsHandler {

	/**
	 * Type code of the last response handed to checkPduType; it is 0 until then and is read
	 * through getPduType().
	 */
	private int pduType = 0x00;
	
	/**
	 * Each response field is replaced with a freshly decoded object only when a response of its
	 * type arrives, so the other fields keep whatever they held before.
	 */
	private IBPduItaRes		pItaRes = null;
	/**
	 * The request fields are only stored and returned through their accessors in this class.
	 */
	private IBPduItaFileReq pItaFileReq = null;
	private IBPduItaFileRes pItaFileRes = null;
	private IBPduLogSndReq	pLogSndReq = null;
	private IBPduLogSndRes	pLogSndRes = null;
	
	public IBNetSendHandler(){}
	public IBNetSendHandler(String hostIp, int hostPort) throws UnknownHostException, IOException {
		super(hostIp, hostPort);
	}
	public int getPduType(){return pduType;}
	public void setPItaRes(IBPduItaRes pItaRes){this.pItaRes = pItaRes;}
	public IBPduItaRes getPItaRes(){return pItaRes;}
	public void setPItaFileReq(IBPduItaFileReq pItaFileReq){this.pItaFileReq = pItaFileReq;}
	public IBPduItaFileReq getPItaFileReq(){return pItaFileReq;}
	public void setPItaFileRes(IBPduItaFileRes pItaFileRes){this.pItaFileRes = pItaFileRes;}
	public IBPduItaFileRes getPItaFileRes(){return pItaFileRes;}
	public void setPLogSndReq(IBPduLogSndReq pLogSndReq){this.pLogSndReq = pLogSndReq;}
	public IBPduLogSndReq getPLogSndReq(){return pLogSndReq;}
	public void setPLogSndRes(IBPduLogSndRes pLogSndRes){this.pLogSndRes = pLogSndRes;}
	public IBPduLogSndRes getPLogSndRes(){return pLogSndRes;}
	
	/**
	 * 버퍼 전송을 수행하는 함수
	 * 첫 바이트가 'Y'이면 나머지를 암호화하여 전송하고, 아니면 나머지를 그대로 전송한다.
	 * @param buf			전송할 버퍼.
	 * @return boolean		전송 성공시 true.
	 * @throws NetException
	 * @throws SysException
	 */
	@Override
	public boolean send(byte[] buf) throws NetException, SysException {
		// A null buffer is rejected before the stream is checked.
		if(buf == null){
			throw new SysException("send() send buffer is not initiated.");
		}

		// dos is the inherited output stream; it is null when no connection was set up, for
		// example after the no-argument constructor.
		if(dos == null){
			throw new NetException("send() socket is not initiated.");
		}
		
		/* Crypto method*/
		
		try {
			
			
			// Byte 0 is a flag, not payload, and is never written: 'Y' selects the encrypted path;
			// any other value sends the rest as plain bytes.
			char ch = (char)buf[0];

			if (ch == 'Y') /* 암호화 전송 */
			{

				byte encBuf[] = null;
				byte cryptoBuf[] = null;

				// The inherited cryptoMethod picks the cipher: 1001 uses the AES encryptor, 1002
				// the SEED encryptor.
				if (cryptoMethod == 1001) {

					// The second argument is 1 here and 0 in send(byte[], boolean), matching the
					// flag byte this variant carries in front of the payload.
					encBuf = cipherAesEnc.doFinal(buf, 1);

				} else if (cryptoMethod == 1002) {

					encBuf = cipherSeedEnc.doFinal(buf, 1);
				}

				// The ciphertext gets its own header whose type is TYPE_CRYPTO_WRAPPER and whose
				// length is the ciphertext length, so receive() on the peer can recognise and
				// unwrap it.
				byte header[] = new IBHeader(TYPE_CRYPTO_WRAPPER, encBuf.length).getHeader();
				// Header and body are joined into one array so they go out in a single write
				// followed by one flush.
				cryptoBuf = new byte[header.length + encBuf.length];
				System.arraycopy(header, 0, cryptoBuf, 0, header.length);
				System.arraycopy(encBuf, 0, cryptoBuf, header.length, encBuf.length);

				dos.write(cryptoBuf, 0, cryptoBuf.length);
				dos.flush();

				if (logger.isDebugEnabled()) {
					logger.debug("send() crypto send head buffer length: {}", header.length);
					logger.debug("send() crypto send body buffer length: {}", encBuf.length);
				}

				if (logger.isTraceEnabled()) {
					logger.trace("send() crypto send head buffer: {}", ByteUtil.byteToHex(header));
					logger.trace("send() crypto send body buffer: {}", ByteUtil.byteToHex(encBuf));
				}

			} 
			else /* 평문 전송 */
			{
				// The plain path writes buf.length-1 bytes from index 1; for example {'N',1,2,3}
				// sends 1,2,3.
				dos.write(buf, 1, buf.length-1);
				dos.flush();
				
				if(logger.isTraceEnabled()){
					logger.trace("send() plain send msg[{}]: {}", buf.length-1, ByteUtil.byteToHex(buf, 1, buf.length-1));
				}
			}
		} catch (IOException e) {
			throw new NetException("send() buffer send fail.", e);
		}
		return true;
	}

	/**
	 * Same framing as send(byte[]), but the whole buffer is payload and the caller's flag chooses
	 * encryption instead of a leading byte.
	 */
	public boolean send(byte[] buf, boolean crypto) throws NetException, SysException {

		if(buf == null){
			throw new SysException("send() send buffer is not initiated.");
		}
		
		if(dos == null){
			throw new NetException("send() socket is not initiated.");
		}
		

		try {
			
			
			
			if(crypto)
			{
				
				byte encBuf[] = null;
				byte cryptoBuf[]=null;
				
				if(cryptoMethod == 1001)
				{
					
					encBuf = cipherAesEnc.doFinal(buf, 0);
					
				}else if(cryptoMethod == 1002)
				{
					
					encBuf = cipherSeedEnc.doFinal(buf, 0);
				}
				
				byte header[] = new IBHeader(TYPE_CRYPTO_WRAPPER, encBuf.length).getHeader();
				cryptoBuf=new byte[header.length+encBuf.length];
				
				System.arraycopy(header, 0, cryptoBuf, 0, header.length);
				System.arraycopy(encBuf, 0, cryptoBuf, header.length, encBuf.length);
				
				dos.write(cryptoBuf, 0, cryptoBuf.length);
				dos.flush();
					
				if(logger.isDebugEnabled()){
					logger.debug("send() crypto send head buffer[{}]: {}", header.length, ByteUtil.byteToHex(header));
				}
				
				if(logger.isTraceEnabled()){
					logger.trace("send() crypto send body buffer[{}]: {}", encBuf.length, ByteUtil.byteToHex(encBuf));
				}
			}
			else
			{				
				// Unencrypted, the buffer is written unchanged from offset 0.
				dos.write(buf, 0, buf.length);
				dos.flush();

				if(logger.isTraceEnabled()){
					logger.trace("send() plain send buffer[{}]: {}", buf.length, ByteUtil.byteToHex(buf, 0, buf.length));
				}
			}
		} catch (IOException e) {
			throw new NetException("send() buffer send fail.", e);
		}
		
		return true;
	}	
	

	/**
	 * 버퍼 수신를 수행하는 함수
	 * @return boolean	버퍼 수신 성공시 true.
	 * @throws NetException
	 * @throws SysException
	 */
	@Override
	public boolean receive() throws NetException, SysException {
		int pduType = 0x00;
		int pduSize = 0x00;
		
		// The outer header is always 8 bytes: an int type at offset 0 and an int body length at
		// offset 4.
		byte[] headBuf = new byte[8];
		byte[] recvBuf = null;
		
		try {
			// A single read may return fewer than 8 bytes, so it reads on until the header is whole.
			for(int n = 0, r; n < 8; n += r){
				if((r = dis.read(headBuf, n, 8 - n)) == -1){
					throw new NetException("Unable to receive results from the immg server.");
				}
			}
			
			/* header parsing */
			pduType = ByteUtil.getInt(headBuf, 0);
			pduSize = ByteUtil.getInt(headBuf, 4);
			
			if(logger.isDebugEnabled()){
				logger.debug("receive() recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
			}

			// A negative length from the peer is rejected before any body read is attempted.
			if(pduSize < 0){
				throw new NetException("receive() invalid body size: " + pduSize);
			}

			// The declared body length is handed to TcpUtil.readPacket to fetch the body from the
			// same input stream.
			recvBuf = TcpUtil.readPacket(dis, pduSize);
			
			if(logger.isTraceEnabled()){
				logger.trace("receive() recv buffer[{}]: {}", recvBuf.length, ByteUtil.byteToHex(recvBuf));
			}
			
			/* 암호화 된 결과 처리 */
			/* Crypto method*/
			if (pduType == TYPE_CRYPTO_WRAPPER) {
				
				byte[] decbuf = null;
				
				if (cryptoMethod == 1001) {
					
					decbuf = cipherAesDec.doFinal(recvBuf, 0);
					
				}else if (cryptoMethod == 1002) {
					
					decbuf = cipherSeedDec.doFinal(recvBuf, 0);
				}
				
				// Fewer than 8 decrypted bytes cannot hold the inner header.
				if (decbuf.length < 8) {
					throw new NetException("receive() invalid decrypted buffer length: " + decbuf.length);
				}
				
				/* header parsing */
				pduType = ByteUtil.getInt(decbuf, 0);
				pduSize = ByteUtil.getInt(decbuf, 4);
				
				if (logger.isDebugEnabled()) {
					logger.debug("receive() crypto decrypted recv type[{}], body size[{}]",
							ByteUtil.intToHex(pduType), pduSize);
				}
				
				if (logger.isTraceEnabled()) {
					logger.trace("receive() crypto decrypted recv buffer[{}]: {}", decbuf.length, ByteUtil.byteToHex(decbuf));
				}
				
				// The inner length must fit after the inner header: a 40-byte decrypted buffer
				// allows 0 to 32.
				if (pduSize < 0 || pduSize > decbuf.length - 8) {
					throw new NetException("receive() invalid decrypted body size: " + pduSize);
				}
				
				// The inner body starts at offset 8 of the decrypted buffer.
				checkPduType(pduType, decbuf, 8, pduSize);
				
			}else{			
				/* pdu type check */
				checkPduType(pduType, recvBuf, 0, pduSize);
			}
			
		} catch (IOException e) {
			throw new NetException("receive() receive fail.", e);
		} catch (PduException e) {
			throw new NetException("receive() pdu fail.", e);
		}
		
		return true;
	}
	
	/**
	 * The type is stored in the field before the switch, so even an unknown type is recorded. The
	 * matching response object is built from bodyLen bytes of buf starting at offset. An unknown
	 * type logs the whole buffer and throws PduException.
	 */
	private void checkPduType(int type, byte[] buf, int offset, int bodyLen) throws PduException{
		pduType = type;

		switch(type){
			case 16908294:
				pItaRes = new IBPduItaRes();
				pItaRes.setHeader(type, bodyLen);
				pItaRes.setBodyBuf(buf, offset, bodyLen);
				pItaRes.decodePacket();
			break;
			case 16908296:
				pItaFileRes = new IBPduItaFileRes();
				pItaFileRes.setHeader(type, bodyLen);
				pItaFileRes.setBodyBuf(buf, offset, bodyLen);
				pItaFileRes.decodePacket();
			break;
			case 17367044:
				pLogSndRes = new IBPduLogSndRes();	
				pLogSndRes.setHeader(type, bodyLen);
				pLogSndRes.setBodyBuf(buf, offset, bodyLen);
				pLogSndRes.decodePacket();
			break;

	
			default:				
				logger.error("checkPduType() type: {}, body_len: {}", ByteUtil.intToHex(type), bodyLen);
				logger.error("checkPduType() buf: {}", ByteUtil.byteToHex(buf));
				throw new PduException("unexpected pdu type code: " + ByteUtil.intToHex(type));
		}
	}	
	
}
