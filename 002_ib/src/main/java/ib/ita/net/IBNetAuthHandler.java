/*
 * Talks to the authentication server over one blocking socket. The socket, its streams and the
 * decryption cipher are kept in fields between calls. A caller connects, sends the public key
 * request and reads the plain response. Then it installs the session key with setSK, sends the
 * run-info request and reads the reply, which readFrame decrypts with that cipher. Writes, framing
 * and type checks go through static helpers of IBNetRsHandler. Each received frame is an 8-byte
 * header followed by a body that the PDU decodes. close clears the cipher too, so setSK must be
 * repeated after every connect.
 */
package ib.ita.net;

import ib.frame.crypto.IBSymmAES256Cipher;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.ita.constant.ItaConst;
import ib.pdu.ita.IBHeader;
import ib.pdu.ita.IBPduPublicKeyRes;
import ib.pdu.ita.IBPduRunInfoReq;
import ib.pdu.ita.IBPduRunInfoRes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The sign-in session with the authentication server: public key, then the run-info request and its response, which the
 * server sends encrypted with the session key given to setSK (AES-256).
 */
public class IBNetAuthHandler {

	static final Logger logger = LoggerFactory.getLogger(IBNetAuthHandler.class);

	/**
	 * Expected type of the run-info response; checkType compares the frame against it.
	 */
	private static final int TYPE_RUN_INFO_RES = 0x01030002;

	private String hostIp = null;
	private int hostPort = 0;

	private Socket socket = null;
	private DataInputStream dis = null;
	private DataOutputStream dos = null;

	private IBSymmAESCipher cipherDec = null;

	public IBNetAuthHandler(String hostIp, int hostPort) {
		this.hostIp = hostIp;
		this.hostPort = hostPort;
	}

	/**
	 * Opens the socket; a refused or unreachable server gives NetException.
	 */
	public boolean connect() throws IBException {
		// Any earlier socket is closed first, so repeated connects do not leak it; this also drops
		// any cipher set before.
		close();
		try {
			socket = new Socket();
			// The same constant bounds both the connect wait and, below, each blocking read.
			socket.connect(new InetSocketAddress(hostIp, hostPort), ItaConst.SOCKET_READ_TIMEOUT);
			socket.setSoTimeout(ItaConst.SOCKET_READ_TIMEOUT);
			dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		} catch (IOException e) {
			// Clears the half-built state so the fields never hold a socket that failed to
			// connect.
			close();
			throw new NetException("connect() authentication server " + hostIp + ":" + hostPort + " connect fail.", e);
		}
		return true;
	}

	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// A failing close is only logged at debug level; the fields are reset anyway.
				logger.debug("close() {}", e.getMessage());
			}
		}
		socket = null;
		dis = null;
		dos = null;
		cipherDec = null;
	}

	public boolean requestPublicKey() throws NetException, SysException {
		// A header only, with a body length of 0.
		IBNetRsHandler.write(dos, new IBHeader(IBNetRsHandler.TYPE_PUBLIC_KEY_REQ, 0).getHeader());
		return true;
	}

	public IBPduPublicKeyRes receivePublicKey() throws NetException, SysException, PduException {
		// A null cipher makes readFrame return the frame unencrypted, as the public key response
		// is plain.
		byte[] frame = IBNetRsHandler.readFrame(dis, null);
		IBNetRsHandler.checkType(frame, IBNetRsHandler.TYPE_PUBLIC_KEY_RES);
		IBPduPublicKeyRes res = new IBPduPublicKeyRes();
		// The body length is the frame size minus the 8-byte header, e.g. a 40-byte frame gives a
		// 32-byte body starting at offset 8.
		res.setHeader(IBNetRsHandler.TYPE_PUBLIC_KEY_RES, frame.length - 8);
		res.setBodyBuf(frame, 8, frame.length - 8);
		res.decodePacket();
		return res;
	}

	/**
	 * The session key of this sign-in; the run-info response is decrypted with it.
	 */
	public void setSK(byte[] sk) throws SysException {
		// A new cipher replaces any earlier one, so each sign-in uses only its own key; it must be
		// set before receiveAuth.
		cipherDec = new IBSymmAES256Cipher();
		cipherDec.init(false, sk);
	}

	public boolean sendAuth(IBPduRunInfoReq pRunInfoReq) throws NetException, PduException {
		// The request goes out without going through cipherDec; it is encoded by the PDU itself.
		IBNetRsHandler.write(dos, pRunInfoReq.encodePacket());
		return true;
	}

	/**
	 * Returns the run-info response, or null when it cannot be decrypted or decoded.
	 */
	public IBPduRunInfoRes receiveAuth() throws NetException {
		try {
			// If setSK was never called, cipherDec is null here and readFrame gets no cipher.
			byte[] frame = IBNetRsHandler.readFrame(dis, cipherDec);
			IBNetRsHandler.checkType(frame, TYPE_RUN_INFO_RES);
			IBPduRunInfoRes res = new IBPduRunInfoRes();
			res.setHeader(TYPE_RUN_INFO_RES, frame.length - 8);
			res.setBodyBuf(frame, 8, frame.length - 8);
			res.decodePacket();
			return res;
		} catch (PduException e) {
			logger.error("receiveAuth() run_info_res decode fail.", e);
			return null;
		} catch (SysException e) {
			logger.error("receiveAuth() run_info_res decrypt fail.", e);
			return null;
		}
	}
}
