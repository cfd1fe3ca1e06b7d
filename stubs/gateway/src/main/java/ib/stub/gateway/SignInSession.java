package ib.stub.gateway;

import ib.frame.crypto.IBSymmAES256Cipher;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.util.ByteUtil;
import ib.pdu.ita.IBPduRunInfoReq;
import ib.pdu.ita.IBPduRunInfoRes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for one session with the messaging provider's authentication (sign-in) server: public key response, then the
 * run-info request checked for real (known id, signature over "<id>_<random>_<time>", session key opened with the server's
 * private key) and answered with 1000 and the run information from stub.cf, or 1001 / 1002 / 1003.
 */
class SignInSession implements Runnable
{
	static final Logger logger = LoggerFactory.getLogger(SignInSession.class);

	private final GatewayStub stub;
	private final Socket socket;

	private int randomValue = -1;
	private int serverTime = -1;

	SignInSession(GatewayStub stub, Socket socket) {
		this.stub = stub;
		this.socket = socket;
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			byte[] frame;
			while ((frame = GatewayStub.readFrame(in)) != null) {
				int type = GatewayStub.type(frame);
				if (type == GatewayStub.TYPE_PUBLIC_KEY_REQ) {
					randomValue = stub.nextRandom();
					serverTime = (int) (System.currentTimeMillis() / 1000);
					GatewayStub.write(out, stub.publicKeyRes(randomValue, serverTime));
				} else if (type == GatewayStub.TYPE_RUN_INFO_REQ && randomValue >= 0) {
					GatewayStub.write(out, runInfo(frame));
				} else {
					logger.warn("sign-in: unexpected pdu type {}, closing", ByteUtil.intToHex(type));
					break;
				}
			}
		} catch (Exception e) {
			logger.error("sign-in session fail: {}", e.toString());
		} finally {
			stub.ended(socket);
		}
	}

	private byte[] runInfo(byte[] frame) throws Exception {
		IBPduRunInfoReq req = new IBPduRunInfoReq();
		req.setHeader(GatewayStub.TYPE_RUN_INFO_REQ, frame.length - 8);
		req.setBodyBuf(frame, 8, frame.length - 8);
		req.decodePacket();

		String clientId = GatewayStub.cut(req.getClientId());
		int code = stub.checkClient(clientId, req.getCI_RV_ST(), randomValue, serverTime);
		byte[] sk = null;
		try {
			sk = stub.openSK(req.getSymmetricalKey());
		} catch (Exception e) {
			logger.warn("sign-in of [{}]: session key can't be opened: {}", clientId, e.toString());
			if (code == 1000) {
				code = 1002;
			}
		}

		IBPduRunInfoRes res = new IBPduRunInfoRes();
		res.setAuthResCode(code);
		if (code == 1000) {
			res.setRsAddressList(new ArrayList<String>(Arrays.asList(stub.get("gateway.address", "127.0.0.1:19200").split("\\s*,\\s*"))));
			res.setCntSessionIta((short) stub.getInt("session.cnt.ita", 2));
			res.setCntSessionReport((short) stub.getInt("session.cnt.report", 2));
			res.setUseIta(stub.get("use.ita", "1").equals("1"));
			res.setCryptoMethod((short) stub.getInt("crypto.method", 1000));
			res.setCryptoKeySize((short) stub.getInt("crypto.keysize", 32));
			String blockFile = stub.get("block.file", "");
			if (blockFile.length() > 0) {
				File f = stub.file(blockFile);
				res.setBlockInfo(clientId + ".block." + new SimpleDateFormat("yyyyMMdd").format(new Date(f.lastModified())),
						Files.readAllBytes(f.toPath()));
			}
		}
		logger.info("sign-in of [{}] from {}, last block [{}]: code {}", clientId, socket.getRemoteSocketAddress(),
				GatewayStub.cut(req.getLastBlock()), code);

		byte[] plain = res.encodePacket();
		if (sk == null) {
			return plain;
		}
		IBSymmAESCipher enc = new IBSymmAES256Cipher();
		enc.init(true, sk);
		return GatewayStub.wrap(plain, enc);
	}
}
