/*
 * Runs one client session to the gateway over a TCP socket with big-endian-style 8-byte headers of
 * type then body length. connect opens the socket and streams, the handshake methods exchange
 * plain public key and auth PDUs, and setCryptoInfo stores the method and ciphers that readFrame
 * later uses to open wrapper frames. All reads go through readFrame and all writes through write,
 * so the shared dis, dos and cryptoMethod fields decide the behaviour of every exchange.
 * Subclasses supply send and receive for their own traffic.
 */
package ib.ita.net;

import ib.frame.crypto.IBSymmAES256Cipher;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.IBSymmSEEDCipher;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.net.TcpUtil;
import ib.frame.util.ByteUtil;
import ib.ita.constant.ItaConst;
import ib.pdu.ita.IBHeader;
import ib.pdu.ita.IBPduAuthClientReq;
import ib.pdu.ita.IBPduAuthClientRes;
import ib.pdu.ita.IBPduPublicKeyRes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One gateway session ("MTS" in IBNetSendHandler, "MTR" in IBNetRecvHandler): the socket, the public key and auth client
 * exchange, the session ciphers and the ping. Handshake PDUs and pings travel plain; any frame received may be the encrypted
 * wrapper 17039361, which is opened with the cipher that setCryptoInfo built.
 */
public abstract class IBNetRsHandler {

	/**
	 * getClass() is used, so log lines carry the concrete subclass name rather than this base
	 * class.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Frames of this type carry an encrypted inner PDU as their body; readFrame decrypts it and
	 * returns the inner PDU instead of the wrapper.
	 */
	static final int TYPE_CRYPTO_WRAPPER	= 17039361;
	/**
	 * The public key and ping requests are sent as an 8-byte header with a body length of 0.
	 */
	static final int TYPE_PUBLIC_KEY_REQ	= 0x01020001;
	static final int TYPE_PUBLIC_KEY_RES	= 0x01020002;
	static final int TYPE_AUTH_CLIENT_RES	= 0x01020004;
	static final int TYPE_PING_REQ			= 0x0102000F;
	static final int TYPE_PING_RES			= 16908304;

	/**
	 * hostAddress is resolved once in the constructor, so a DNS change is not seen until a new
	 * handler is built.
	 */
	protected String hostIp = null;
	protected int hostPort = 0;
	private InetAddress hostAddress = null;

	/**
	 * dis and dos are null whenever no socket is open; write and readFrame turn that into a
	 * NetException instead of a NullPointerException.
	 */
	protected Socket socket = null;
	protected DataInputStream dis = null;
	protected DataOutputStream dos = null;

	/** 1000 plain, 1001 AES, 1002 SEED. */
	protected int cryptoMethod = 1000;
	/**
	 * setCryptoInfo replaces only the pair that matches the method; the other pair keeps whatever
	 * it held before.
	 */
	protected IBSymmAESCipher cipherAesEnc = null;
	protected IBSymmAESCipher cipherAesDec = null;
	protected IBSymmAESCipher cipherSeedEnc = null;
	protected IBSymmAESCipher cipherSeedDec = null;

	/**
	 * Must be set with setPAuthClientReq before sendAuth, which calls encodePacket on it directly.
	 */
	private IBPduAuthClientReq pAuthClientReq = null;
	private IBPduAuthClientRes pAuthClientRes = null;

	public IBNetRsHandler() {}

	public IBNetRsHandler(String hostIp, int hostPort) throws UnknownHostException, IOException {
		this.hostIp = hostIp;
		this.hostPort = hostPort;
		// Resolution failure surfaces here as UnknownHostException, before any connect is tried.
		this.hostAddress = InetAddress.getByName(hostIp);
	}

	public abstract boolean send(byte[] buf) throws NetException, SysException;

	public abstract boolean receive() throws NetException, SysException;

	/**
	 * Opens the socket within timeout ms. Reads time out after ItaConst.SOCKET_READ_TIMEOUT.
	 */
	public boolean connect(int timeout) throws NetException {
		// Closing first means a reconnect always drops the previous socket rather than leaking it.
		close();
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(hostAddress, hostPort), timeout);
			// Reads block at most this long, so a silent peer cannot stall readFrame forever.
			socket.setSoTimeout(ItaConst.SOCKET_READ_TIMEOUT);
			dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		} catch (IOException e) {
			// The partly built socket is closed so the fields stay consistent with the
			// not-connected state.
			close();
			throw new NetException("connect() " + hostIp + ":" + hostPort + " connect fail.", e);
		}
		logger.debug("connect() connected to {}:{}", hostIp, hostPort);
		return true;
	}

	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				logger.debug("close() {}", e.getMessage());
			}
		}
		// Fields are cleared even when socket.close throws, so the next write or read fails with a
		// clear NetException.
		socket = null;
		dis = null;
		dos = null;
	}

	public boolean requestPublicKey() throws NetException, SysException {
		write(new IBHeader(TYPE_PUBLIC_KEY_REQ, 0).getHeader());
		return true;
	}

	public IBPduPublicKeyRes receivePublicKey() throws NetException, SysException, PduException {
		// The frame is [type 4][len 4][body]; for a 40-byte frame the body is bytes 8 to 39, a
		// length of 32.
		byte[] frame = readFrame();
		checkType(frame, TYPE_PUBLIC_KEY_RES);
		IBPduPublicKeyRes res = new IBPduPublicKeyRes();
		res.setHeader(TYPE_PUBLIC_KEY_RES, frame.length - 8);
		res.setBodyBuf(frame, 8, frame.length - 8);
		res.decodePacket();
		return res;
	}

	/**
	 * Builds the session ciphers from the session key: 1001 AES-256, 1002 SEED, 1000 none.
	 */
	public void setCryptoInfo(byte[] sk, int method) throws SysException {
		// cryptoMethod is stored even for values other than 1001 and 1002; no cipher is built
		// then.
		cryptoMethod = method;
		if (method == 1001) {
			cipherAesEnc = new IBSymmAES256Cipher();
			cipherAesEnc.init(true, sk);
			cipherAesDec = new IBSymmAES256Cipher();
			cipherAesDec.init(false, sk);
		} else if (method == 1002) {
			cipherSeedEnc = new IBSymmSEEDCipher();
			cipherSeedEnc.init(true, sk);
			cipherSeedDec = new IBSymmSEEDCipher();
			cipherSeedDec.init(false, sk);
		}
	}

	public void setPAuthClientReq(IBPduAuthClientReq pAuthClientReq) {
		this.pAuthClientReq = pAuthClientReq;
	}

	public IBPduAuthClientRes getPAuthClientRes() {
		return pAuthClientRes;
	}

	public boolean sendAuth() throws NetException, PduException {
		// Sent plain through write, even after setCryptoInfo, since write never encrypts.
		write(pAuthClientReq.encodePacket());
		return true;
	}

	public boolean receiveAuth() throws NetException, SysException, PduException {
		byte[] frame = readFrame();
		checkType(frame, TYPE_AUTH_CLIENT_RES);
		// The parsed response stays here until the next receiveAuth and is read through
		// getPAuthClientRes.
		pAuthClientRes = new IBPduAuthClientRes();
		pAuthClientRes.setHeader(TYPE_AUTH_CLIENT_RES, frame.length - 8);
		pAuthClientRes.setBodyBuf(frame, 8, frame.length - 8);
		pAuthClientRes.decodePacket();
		return true;
	}

	/**
	 * Sends a ping and waits for the ping response. Anything else, or no answer within the read timeout, is a NetException.
	 */
	public boolean ping() throws NetException {
		try {
			write(new IBHeader(TYPE_PING_REQ, 0).getHeader());
			// Any other frame that arrives first, such as one meant for the subclass, is consumed
			// and makes the ping fail.
			checkType(readFrame(), TYPE_PING_RES);
		} catch (SysException e) {
			// Both checked failures are rewrapped so callers of ping handle one exception type.
			throw new NetException("ping() fail.", e);
		} catch (PduException e) {
			throw new NetException("ping() fail.", e);
		}
		return true;
	}

	protected void write(byte[] frame) throws NetException {
		write(dos, frame);
	}

	/**
	 * Reads one PDU and returns it as [type][len][body]; a wrapper frame is decrypted first and its inner PDU returned.
	 */
	protected byte[] readFrame() throws NetException, SysException, PduException {
		// A null cipher is passed for method 1000, so plain frames still pass and wrapper frames
		// are rejected.
		IBSymmAESCipher dec = null;
		if (cryptoMethod == 1001) {
			dec = cipherAesDec;
		} else if (cryptoMethod == 1002) {
			dec = cipherSeedDec;
		}
		return readFrame(dis, dec);
	}

	protected static int getType(byte[] frame) throws PduException {
		return ByteUtil.getInt(frame, 0);
	}

	static void checkType(byte[] frame, int expected) throws PduException {
		int type = ByteUtil.getInt(frame, 0);
		if (type != expected) {
			throw new PduException("unexpected pdu type code: " + ByteUtil.intToHex(type) + ", expected: " + ByteUtil.intToHex(expected));
		}
	}

	/**
	 * Static so it can be used on any stream; the instance write passes this session's dos.
	 */
	static void write(DataOutputStream out, byte[] frame) throws NetException {
		if (out == null) {
			throw new NetException("send() socket is not initiated.");
		}
		try {
			out.write(frame, 0, frame.length);
			// The stream is buffered, so without flush the frame could sit in memory and never
			// reach the peer.
			out.flush();
		} catch (IOException e) {
			throw new NetException("send() buffer send fail.", e);
		}
	}

	static byte[] readFrame(DataInputStream in, IBSymmAESCipher dec) throws NetException, SysException, PduException {
		if (in == null) {
			throw new NetException("receive() socket is not initiated.");
		}
		byte[] head = TcpUtil.readPacket(in, 8);
		int type = ByteUtil.getInt(head, 0);
		// Both header fields are read as 4-byte ints at offsets 0 and 4; a negative length is
		// refused before any body read.
		int len = ByteUtil.getInt(head, 4);
		if (len < 0) {
			throw new NetException("receive() invalid body size: " + len);
		}
		// Blocks until all len body bytes are read, so a frame is never returned half filled.
		byte[] body = TcpUtil.readPacket(in, len);
		if (type != TYPE_CRYPTO_WRAPPER) {
			// copyOf grows the 8-byte header to the full size, then the body lands after it; for
			// len 5 the result is 13 bytes.
			byte[] frame = Arrays.copyOf(head, 8 + len);
			System.arraycopy(body, 0, frame, 8, len);
			return frame;
		}
		if (dec == null) {
			throw new NetException("receive() encrypted frame without a session cipher.");
		}
		byte[] plain = dec.doFinal(body, 0);
		// The decrypted buffer must at least hold an inner header before its length field is read.
		if (plain.length < 8) {
			throw new NetException("receive() invalid decrypted buffer length: " + plain.length);
		}
		int innerLen = ByteUtil.getInt(plain, 4);
		// The inner length is bounded by what was decrypted; for a 32-byte plain buffer the
		// largest allowed value is 24.
		if (innerLen < 0 || innerLen > plain.length - 8) {
			throw new NetException("receive() invalid decrypted body size: " + innerLen);
		}
		// Bytes after the inner body are dropped; with 32 plain bytes and innerLen 20 the result
		// is 28 bytes.
		return Arrays.copyOf(plain, 8 + innerLen);
	}
}
