package ib.pdu.util;

import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.net.NIOTcpUtil;
import ib.frame.net.TcpUtil;
import ib.frame.util.LogUtil;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.bridge.internal.EBCPduClientReq;
import ib.pdu.bridge.internal.EBCPduClientRes;
import ib.pdu.bridge.internal.EBCPduListenerReq;
import ib.pdu.bridge.internal.EBCPduListenerRes;
import ib.pdu.bridge.internal.EBCPduPingReq;
import ib.pdu.bridge.internal.EBCPduPingRes;
import ib.pdu.bridge.internal.EBCPduRefreshReq;
import ib.pdu.bridge.internal.EBCPduRefreshRes;
import ib.pdu.bridge.internal.EBCPduSesChkReq;
import ib.pdu.bridge.internal.EBCPduSesChkRes;
import ib.pdu.bridge.socket.EMBPdu;
import ib.pdu.bridge.socket.EMBPduClientHashReq;
import ib.pdu.bridge.socket.EMBPduClientHashRes;
import ib.pdu.bridge.socket.EMBPduClientHashSeedReq;
import ib.pdu.bridge.socket.EMBPduClientHashSeedRes;
import ib.pdu.bridge.socket.EMBPduClientPlainReq;
import ib.pdu.bridge.socket.EMBPduClientPlainRes;
import ib.pdu.bridge.socket.EMBPduCrypto;
import ib.pdu.bridge.socket.EMBPduCryptoReq;
import ib.pdu.bridge.socket.EMBPduCryptoRes;
import ib.pdu.bridge.socket.EMBPduItaReq;
import ib.pdu.bridge.socket.EMBPduMmsFileReq;
import ib.pdu.bridge.socket.EMBPduMmsFileRes;
import ib.pdu.bridge.socket.EMBPduMtMmsRes;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.bridge.socket.EMBPduMtReportRes;
import ib.pdu.bridge.socket.EMBPduMtSmsReq;
import ib.pdu.bridge.socket.EMBPduMtSmsRes;
import ib.pdu.bridge.socket.EMBPduMtUrlReq;
import ib.pdu.bridge.socket.EMBPduMtUrlRes;
import ib.pdu.bridge.socket.EMBPduPublicKeyReq;
import ib.pdu.bridge.socket.EMBPduPublicKeyRes;
import ib.pdu.bridge.socket.EMBPduSesChkReq;
import ib.pdu.bridge.socket.EMBPduSesChkRes;
import ib.pdu.bridge.socket.EMBPduTranReq;
import ib.pdu.bridge.socket.EMBPduTranRes;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMBPduBuilder implements IPduBuilder {

	// logger
	static final Logger logger = LoggerFactory.getLogger(EMBPduBuilder.class);

	// encoding or decoding
	protected static final String ENCODING = "encoding";
	protected static final String DECODING = "decoding";

	// headerBuffer를 사용하여 네트워크로 부터 pdu header를 읽어들인다.
	private ByteBuffer pduHeaderBuffer = ByteBuffer
			.allocateDirect(20);

	// pduType, pduVersion, bodyLength은 pduHeaderBuffer에 있는 정보를 업데이트 관리 하기 위해 사용한다
	private int pduType = -1;
	private int pduVersion = -1;
	private int bodyLength = -1;

	// pdu create를 위한 param들이 모여 있는 pduBuffer
	private ByteBuffer pduBuffer = null;

	// body는 이 크기씩 읽고, pduBuffer는 읽은 만큼만 키운다 (header의 bodyLength만 보고 미리 잡지 않는다)
	private static final int BODY_CHUNK = 1024 * 1024;

	// return pdu instance
	private EMBPdu pduInstance = null;

	public EMBPduBuilder() {
	}

	/**
	 * ByteBuffer를 읽어 Pdu instance를 생성한다..
	 * @param buf
	 *            pdu를 생성하기 위한 param들이 모여 있는 ByteBuffer
	 * @return return EMBPdu type of pdu instance(bridgePdu)
	 * @throws PduException
	 *             pdu instance를 decoding하는 과정에서 decoding하기 위한 param이 잘못 되었을 경우
	 *             throw한다.
	 */
	public BridgePdu decodePdu(ByteBuffer buf) throws PduException {

		int encodeSize = 0;
		try {
			// pduType을 decoding한다.
			// 4 : buffer에서 4byte만큼 지움, 4 : pduType은 4byte만큼 할당되있음
			pduType = NIOAsciiUtil.getInt(buf, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[pduType={}] {}/{}", pduType, encodeSize, buf
						.remaining());
			}

			// pduVersion을 decoding한다.
			pduVersion = NIOAsciiUtil.getInt(buf, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[pduVersion={}] {}/{}", pduVersion, encodeSize,
						buf.remaining());
			}
			// bodyLength을 decoding한다.
			bodyLength = NIOAsciiUtil.getInt(buf, 12);
			encodeSize += 12;
			if (logger.isDebugEnabled()) {
				logger.debug("[bodyLength={}] {}/{}", bodyLength, encodeSize,
						buf.remaining());
			}

		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, ENCODING);
		}

		// 변수에 임시로 decoding하여 저장한 pduType, pduVersion, bodyLength를 pdu를 생성하기
		// 위해 buf를 rewind한다.
		buf.rewind();

		// instance create
		pduInstance = getMMBPPduInstance(pduType);

		// decoding
		pduInstance.decode(buf, pduVersion);

		return pduInstance;
	}

	/**
	 * socketchannel을 읽어 들여 bridgePdu instance를 생성한다.
	 * @param sc
	 *            bridgepdu를 생성하기 위해 필요한 data들을 읽어 들일 SocketChannel
	 * @return return bridgepdu instance.
	 * @throws PduException
	 * @throws NetException
	 */
	public BridgePdu decodePdu(ReadableByteChannel sc)
			throws PduException, NetException {

		// variable stuff clear
		clear();

		// read pdu header, body from socketchannel
		readHeader(sc);
		readBody(sc);

		// create pdu instance
		buildPdu();

		return pduInstance;
	}

	/**
	 * socketchannel을 readTimeout만큼만 읽을 수 있도록 하고, 그 시간 만큼 bridgepdu instance를
	 * 생성한다. readtimeout이 되면 NetException : ETimedOut throw
	 * @param sc
	 *            bridgepdu를 생성하기 위해 필요한 data들을 읽어 들일 SocketChannel
	 * @param timeout
	 *            네트웍으로 부터 딜레이가 생겨서 스레드가 멈추지 않게 하기위해 readtimeout값을 설정할 수 있다.
	 * @return bridgepdu instance.
	 * @throws NetException
	 * @throws PduException
	 */
	public BridgePdu decodePdu(ReadableByteChannel sc, long timeout)
			throws NetException, PduException {
		// variable stuff clear
		clear();

		// read pdu header, body from socketchannel
		readHeader(sc, timeout);
		readBody(sc, timeout);

		// create pdu instance
		buildPdu();

		return pduInstance;
	}

	public BridgePdu decodePdu(InputStream is) throws NetException,
			PduException {
		// variable stuff clear
		clear();

		// read pdu header, body from inputstream
		readHeader(is);
		readBody(is);

		// create pdu instance
		buildPdu();

		return pduInstance;
	}

	/*
	 * pdu를 처리하는 과정에서 발생되는 중간 변수들을 한 곳에서 초기화한다.
	 */
	public void clear() {
		pduType = -1;
		pduVersion = -1;
		bodyLength = -1;
		pduBuffer = null;
		pduInstance = null;
	}

	/**
	 * @param is
	 * @throws NetException
	 * @throws PduException
	 */
	private void readHeader(InputStream is) throws NetException,
			PduException {
		byte[] header = null;
		int encodeSize = 0;
		try {
			// read pdu header
			header = TcpUtil.readPacket(is, 20);

			// setting headerbuffer
			pduHeaderBuffer.clear();
			pduHeaderBuffer.put(header);
			pduHeaderBuffer.flip();

			// decoding
			pduType = NIOAsciiUtil.getInt(pduHeaderBuffer,
					4);
			encodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[pduType={}] {}/{}", pduType, encodeSize,
						pduHeaderBuffer.remaining());
			pduVersion = NIOAsciiUtil.getInt(pduHeaderBuffer,
					4);
			encodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[pduVersion={}] {}/{}", pduVersion, encodeSize,
						pduHeaderBuffer.remaining());
			bodyLength = NIOAsciiUtil
					.getInt(pduHeaderBuffer, 12);
			encodeSize += 12;
			if (logger.isDebugEnabled())
				logger.debug("[bodyLength={}] {}/{}", bodyLength, encodeSize,
						pduHeaderBuffer.remaining());

		} catch (NetException e) {
			throw e;
		} catch (Exception e) {
			throw createPduException(e, pduHeaderBuffer, encodeSize, ENCODING);
		}

		// Rewind so that readBody copies all 20 header bytes into pduBuffer. Without it, the
		// header buffer sits at its limit and nothing is copied.
		pduHeaderBuffer.rewind();
		checkBodyLength();
		// Allocate the header plus at most one chunk up front. A large declared bodyLength only
		// costs memory as the body actually arrives. For example, bodyLength 5,000,000 starts at
		// 1,048,596 bytes.
		pduBuffer = ByteBuffer.allocate(20 + Math.min(bodyLength, BODY_CHUNK));
	}

	/**
	 * header에서 읽은 bodyLength가 buffer로 할당 가능한 범위인지 확인한다.
	 * @throws PduException
	 */
	private void checkBodyLength() throws PduException {
		// Reject lengths above Integer.MAX_VALUE - 20 because 20 + bodyLength would overflow. For
		// example, bodyLength = Integer.MAX_VALUE - 19 would make 20 + bodyLength wrap to
		// Integer.MIN_VALUE.
		if (bodyLength < 0 || bodyLength > Integer.MAX_VALUE - 20)
			throw new PduException("Invalid body length " + bodyLength);
	}

	/**
	 * pduBuffer에 n byte가 더 들어갈 자리를 만든다. 두 배씩, 20 + bodyLength까지만 키운다.
	 */
	private void growPduBuffer(int n) {
		if (pduBuffer.remaining() >= n)
			return;
		// New capacity is at least position + n and usually double the old one, but never more
		// than 20 + bodyLength. For example, with bodyLength 5,000,000, after the first
		// 1,048,576-byte chunk the capacity goes from 1,048,596 to 2,097,192, then to 4,194,384,
		// then stops at 5,000,020.
		ByteBuffer buf = ByteBuffer.allocate(Math.min(20 + bodyLength,
				Math.max(pduBuffer.position() + n, 2 * pduBuffer.capacity())));
		// flip keeps only the bytes written so far, so the header and the body read up to now move
		// to the new buffer in order.
		pduBuffer.flip();
		buf.put(pduBuffer);
		pduBuffer = buf;
	}

	private void readBody(InputStream is) throws NetException,
			PduException {
		byte[] body = null;
		// and setting pdubuffer( head + body )
		pduBuffer.clear();
		// pduBuffer holds the header followed by the body, because pdu decode reads the header
		// fields again from the start.
		pduBuffer.put(pduHeaderBuffer);
		// body is first assigned inside the loop before the increment uses it. With bodyLength 0
		// the loop never runs and body stays null unused.
		for (int read = 0; read < bodyLength; read += body.length) {
			body = TcpUtil.readPacket(is, Math.min(bodyLength - read, BODY_CHUNK));
			growPduBuffer(body.length);
			pduBuffer.put(body);
		}
		pduBuffer.flip();
	}

	/**
	 * pdu header를 읽는다. pdu header 읽는 과정에서 에러가 발생되면 NetException이 발생된다.
	 * @param sc
	 * @throws PduException
	 * @throws NetException
	 */
	private void readHeader(ReadableByteChannel sc)
			throws PduException, NetException {
		int encodeSize = 0;
		try {
			// read pdu header
			pduHeaderBuffer.clear();
			NIOTcpUtil.readPacket(sc, pduHeaderBuffer, 20);

			pduHeaderBuffer.flip();

			// decoding
			pduType = NIOAsciiUtil.getInt(pduHeaderBuffer,
					4);
			encodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[pduType={}] {}/{}", pduType, encodeSize,
						pduHeaderBuffer.remaining());
			pduVersion = NIOAsciiUtil.getInt(pduHeaderBuffer,
					4);
			encodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[pduVersion={}] {}/{}", pduVersion, encodeSize,
						pduHeaderBuffer.remaining());
			bodyLength = NIOAsciiUtil
					.getInt(pduHeaderBuffer, 12);
			encodeSize += 12;
			if (logger.isDebugEnabled())
				logger.debug("[bodyLength={}] {}/{}", bodyLength, encodeSize,
						pduHeaderBuffer.remaining());

		} catch (NetException e) {
			throw e;
		} catch (Exception e) {
			throw createPduException(e, pduHeaderBuffer, encodeSize, ENCODING);
		}

		pduHeaderBuffer.rewind();
		checkBodyLength();
		pduBuffer = ByteBuffer.allocate(20 + Math.min(bodyLength, BODY_CHUNK));
	}

	/**
	 * body를 읽는다. body 읽는 과정에서 에러가 발생되면 NetException이 발생된다.
	 * @param sc
	 * @throws PduException
	 * @throws NetException
	 */
	private void readBody(ReadableByteChannel sc)
			throws NetException, PduException {
		try {
			// and setting pdubuffer( head + body )
			pduBuffer.clear();
			pduBuffer.put(pduHeaderBuffer);

			// Each read takes at most BODY_CHUNK bytes and never more than what is left of
			// bodyLength, so position + n stays within 20 + bodyLength.
			for (int read = 0, n; read < bodyLength; read += n) {
				n = Math.min(bodyLength - read, BODY_CHUNK);
				growPduBuffer(n);
				NIOTcpUtil.readPacket(sc, pduBuffer, n);
			}

			pduBuffer.flip();
		} catch (NetException e) {
			throw e;
		} catch (Exception e) {
			throw new PduException(e.getMessage(), e);
		}
	}

	private void readHeader(ReadableByteChannel sc, long timeout)
			throws PduException, NetException {
		int encodeSize = 0;
		try {
			// read pdu header
			pduHeaderBuffer.clear();
			NIOTcpUtil.readPacket(sc, pduHeaderBuffer, 20,
					timeout);
			pduHeaderBuffer.flip();

			// decoding
			pduType = NIOAsciiUtil.getInt(pduHeaderBuffer,
					4);
			encodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[pduType={}] {}/{}", pduType, encodeSize,
						pduHeaderBuffer.remaining());
			pduVersion = NIOAsciiUtil.getInt(pduHeaderBuffer,
					4);
			encodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[pduVersion={}] {}/{}", pduVersion, encodeSize,
						pduHeaderBuffer.remaining());
			bodyLength = NIOAsciiUtil
					.getInt(pduHeaderBuffer, 12);
			encodeSize += 12;
			if (logger.isDebugEnabled())
				logger.debug("[bodyLength={}] {}/{}", bodyLength, encodeSize,
						pduHeaderBuffer.remaining());

		} catch (NetException e) {
			throw e;
		} catch (Exception e) {
			throw createPduException(e, pduHeaderBuffer, encodeSize, ENCODING);
		}

		pduHeaderBuffer.rewind();
		checkBodyLength();
		pduBuffer = ByteBuffer.allocate(20 + Math.min(bodyLength, BODY_CHUNK));
	}

	private void readBody(ReadableByteChannel sc, long timeout)
			throws NetException, PduException {
		// The deadline is taken once, before the first chunk, not per read.
		long deadline = System.currentTimeMillis() + timeout;
		try {
			// and setting pdubuffer( head + body )
			pduBuffer.clear();
			pduBuffer.put(pduHeaderBuffer);

			// the whole body within timeout, as one read of bodyLength bytes would take it
			for (int read = 0, n; read < bodyLength; read += n) {
				n = Math.min(bodyLength - read, BODY_CHUNK);
				growPduBuffer(n);
				// All chunks share one deadline, so the whole body must arrive within timeout.
				// Math.max(1, ...) keeps the value positive once the deadline has passed, because
				// 0 is what is passed when timeout <= 0.
				NIOTcpUtil.readPacket(sc, pduBuffer, n, (timeout > 0)
						? Math.max(1, deadline - System.currentTimeMillis()) : 0);
			}

			pduBuffer.flip();

		} catch (NetException e) {
			throw e;
		} catch (Exception e) {
			throw new PduException(e.getMessage(), e);
		}
	}

	/**
	 * pduType에 맞는 pdu를 생성하고, pduBuffer로 decoding한다.
	 * @throws PduException
	 */
	private void buildPdu() throws PduException {
		// create pdu instance
		pduInstance = getMMBPPduInstance(pduType);
		// decoding
		pduInstance.decode(pduBuffer, pduVersion);

		if (logger.isTraceEnabled()) {
			// rewind after decode so that the trace dump covers the whole pdu, header included. It
			// copies the full buffer, so it runs only at trace level.
			int bufRemain = pduBuffer.rewind().remaining();
			byte[] byteArray = new byte[bufRemain];
			pduBuffer.get(byteArray, 0, bufRemain);
			String packetDump = LogUtil.getPacketDumpLog(byteArray);
			logger.trace("Pdu is Build." + packetDump);
		}
	}

	/**
	 * PDU Type에 맞는 PDU를 생성하는 메소드
	 * @param pduType
	 * @return
	 */
	private EMBPdu getMMBPPduInstance(int pduType) throws PduException {
		// Maps a header pduType to a new, undecoded pdu. An unknown type always throws, so this
		// never returns null.
		EMBPdu res = null;

		switch (pduType) {
		case 1000:
			res = new EMBPduPublicKeyReq();
			break;
		case 1001:
			res = new EMBPduPublicKeyRes();
			break;
		case 1002:
			res = new EMBPduClientPlainReq();
			break;
		case 1003:
			res = new EMBPduClientPlainRes();
			break;
		case 1004:
			res = new EMBPduClientHashSeedReq();
			break;
		case 1005:
			res = new EMBPduClientHashSeedRes();
			break;
		case 1006:
			res = new EMBPduClientHashReq();
			break;
		case 1007:
			res = new EMBPduClientHashRes();
			break;
		case 1008:
			res = new EMBPduSesChkReq();
			break;
		case 1009:
			res = new EMBPduSesChkRes();
			break;
		case 1010:
			res = new EMBPduTranReq();
			break;
		case 1011:
			res = new EMBPduTranRes();
			break;
		case 2000:
			res = new EMBPduMtSmsReq();
			break;
		case 2001:
			res = new EMBPduMtSmsRes();
			break;
		case 2002:
			res = new EMBPduMtUrlReq();
			break;
		case 2003:
			res = new EMBPduMtUrlRes();
			break;
		case 2004:
			res = new EMBPduItaReq();
			break;
		case 2005:
			res = new EMBPduMtMmsRes();
			break;
		case 2006:
			res = new EMBPduMmsFileReq();
			break;
		case 2007:
			res = new EMBPduMmsFileRes();
			break;
		case 2008:
			res = new EMBPduMtReportReq();
			break;
		case 2009:
			res = new EMBPduMtReportRes();
			break;
		case 4000:
			res = new EMBPduCryptoReq();
			break;
		case 4001:
			res = new EMBPduCryptoRes();
			break;
		case 9000:
			res = new EBCPduClientReq();
			break;
		case 9001:
			res = new EBCPduClientRes();
			break;
		case 9002:
			res = new EBCPduListenerReq();
			break;
		case 9003:
			res = new EBCPduListenerRes();
			break;
		case 9004:
			res = new EBCPduSesChkReq();
			break;
		case 9005:
			res = new EBCPduSesChkRes();
			break;
		case 9006:
			res = new EBCPduPingReq();
			break;
		case 9007:
			res = new EBCPduPingRes();
			break;
		case 9008:
			res = new EBCPduRefreshReq();
			break;
		case 9009:
			res = new EBCPduRefreshRes();
			break;
		default:
			throw new PduException("Not Defined Pdu Type " + pduType);
		}

		return res;
	}

	/**
	 * readbuffer를 읽어서 exception의 detailmessage에 dump를 찍는다.
	 * @param e
	 * @param buf
	 * @param codingSize
	 * @param type
	 * @return
	 */
	protected PduException createPduException(Throwable e, ByteBuffer buf,
			int codingSize, String type) {
		// rewind makes the dump cover the buffer from index 0 to its limit, and the buffer is left
		// at its limit.
		int bufRemain = buf.rewind().remaining();
		byte[] byteArray = new byte[bufRemain];
		buf.get(byteArray, 0, bufRemain);

		String packetDump = LogUtil.getPacketDumpLog(byteArray);
		return new PduException("Exception occurred when " + type + " pdu. ("
				+ codingSize + ")" + packetDump, e);
	}

	/**
	 * Only an EMBPduCrypto is accepted. The bytes it returns are decoded again as a complete inner
	 * pdu with header, which overwrites this builder's pduType, pduVersion, bodyLength and
	 * pduInstance.
	 */
	private EMBPdu decrypt(BridgePdu cryptPdu, byte[] symmKey,
			int cryptoMethod) throws PduException {
		byte[] encBuf = null;
		ByteBuffer decBuf = null;

		if (cryptPdu instanceof EMBPduCrypto) {
			try {
				encBuf = ((EMBPduCrypto) cryptPdu).getBuffer(symmKey, cryptoMethod);

				decBuf = ByteBuffer.allocate(encBuf.length);
				decBuf.put(encBuf);
				decBuf.flip();

				return (EMBPdu) decodePdu(decBuf);
			} catch (SysException e) {
				throw new PduException(e.getMessage(), e);
			}
		}
		throw new PduException("Not a crypto pdu " + pduType);
	}

	@Override
	public BridgePdu decodePdu(ByteBuffer buf, byte[] symmKey, int cryptoMethod)
			throws PduException {
		// cryptoMethod 1000 or a null key means a plain decode with no decryption.
		if (cryptoMethod == 1000 || symmKey == null)
			return decodePdu(buf);
		// Keys shorter than 32 bytes are rejected before anything is decoded.
		if (symmKey != null && symmKey.length < 32)
			throw new PduException("INVALID KEY LENGTH");

		BridgePdu cryptPdu = decodePdu(buf);
		return decrypt(cryptPdu, symmKey, cryptoMethod);

	}

	@Override
	public BridgePdu decodePdu(InputStream is, byte[] symmKey, 
			int cryptoMethod) throws NetException,
			PduException {
		if (cryptoMethod == 1000 || symmKey == null)
			return decodePdu(is);
		// The key check runs before any read, so a short key consumes nothing from the stream.
		if (symmKey != null && symmKey.length < 32)
			throw new PduException("INVALID KEY LENGTH");

		BridgePdu cryptPdu = decodePdu(is);

		return decrypt(cryptPdu, symmKey, cryptoMethod);

	}

	@Override
	public BridgePdu decodePdu(ReadableByteChannel sc, byte[] symmKey,
			int cryptoMethod) throws NetException, PduException {
		if (cryptoMethod == 1000 || symmKey == null)
			return decodePdu(sc);
		// The key check runs before any read, so a short key leaves the channel untouched.
		if (symmKey != null && symmKey.length < 32)
			throw new PduException("INVALID KEY LENGTH");

		BridgePdu cryptPdu = decodePdu(sc);

		return decrypt(cryptPdu, symmKey, cryptoMethod);
	}

	@Override
	public BridgePdu decodePdu(ReadableByteChannel sc, long timeout,
			byte[] symmKey, int cryptoMethod) throws NetException, PduException {
		if (cryptoMethod == 1000 || symmKey == null)
			return decodePdu(sc, timeout);
		// The key check runs before reading, so the timeout is not started for a short key.
		if (symmKey != null && symmKey.length < 32)
			throw new PduException("INVALID KEY LENGTH");

		BridgePdu cryptPdu = decodePdu(sc, timeout);

		return decrypt(cryptPdu, symmKey, cryptoMethod);
	}

	@Override
	public BridgePdu decodePdu(ReadableByteChannel sc, long timeout,
			byte[] symmKey, int cryptoMethod, String charset) throws NetException,
			PduException {
		// The charset variant is not supported here, and every call throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}
}
