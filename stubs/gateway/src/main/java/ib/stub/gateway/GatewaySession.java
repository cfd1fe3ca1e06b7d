package ib.stub.gateway;

import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.util.ByteUtil;
import ib.pdu.ita.IBField;
import ib.pdu.ita.IBHeader;
import ib.pdu.ita.IBPduAuthClientReq;
import ib.pdu.ita.IBPduAuthClientRes;
import ib.pdu.ita.IBPduItaReportReq;
import ib.pdu.ita.IBPduItaReportRes;
import ib.pdu.ita.IBPduItaReq;
import ib.pdu.ita.IBPduRecipientInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for one session with the messaging provider's gateway. Public key and auth client exchange (checked as at sign-in),
 * then pings; on an "MTS" session a talk request is answered with its key and a code computed from stub.cf (a recipient listed
 * as refuse.<number> gets that code, otherwise 1000), and each accepted recipient gets a delivery report carrying the request's
 * key, recipient and ita tag, sent on an "MTR" session of the same client id and kept until the agent acks it.
 */
class GatewaySession implements Runnable
{
	static final Logger logger = LoggerFactory.getLogger(GatewaySession.class);

	private final GatewayStub stub;
	private final Socket socket;
	private OutputStream out;

	private int randomValue = -1;
	private int serverTime = -1;

	private String clientId = null;
	private String sessionType = null;
	private int cryptoMethod = 1000;
	private IBSymmAESCipher enc = null;
	private IBSymmAESCipher dec = null;

	/** Reports sent on this MTR session and not acked yet; they go back to the queue when the session ends. */
	private final List<GatewayStub.Report> unacked = new ArrayList<GatewayStub.Report>();

	GatewaySession(GatewayStub stub, Socket socket) {
		this.stub = stub;
		this.socket = socket;
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new BufferedOutputStream(socket.getOutputStream());
			byte[] frame;
			while ((frame = GatewayStub.readFrame(in)) != null) {
				frame = GatewayStub.unwrap(frame, dec);
				int type = GatewayStub.type(frame);
				if (type == GatewayStub.TYPE_PUBLIC_KEY_REQ) {
					randomValue = stub.nextRandom();
					serverTime = (int) (System.currentTimeMillis() / 1000);
					GatewayStub.write(out, stub.publicKeyRes(randomValue, serverTime));
				} else if (type == GatewayStub.TYPE_AUTH_CLIENT_REQ && randomValue >= 0 && clientId == null) {
					if (!authClient(frame)) {
						break;
					}
				} else if (clientId == null) {
					logger.warn("gateway: pdu type {} before authentication, closing", ByteUtil.intToHex(type));
					break;
				} else if (type == GatewayStub.TYPE_PING_REQ) {
					GatewayStub.write(out, new IBHeader(GatewayStub.TYPE_PING_RES, 0).getHeader());
					logger.info("PING [{}][{}] from {}", clientId, sessionType, socket.getRemoteSocketAddress());
				} else if (type == GatewayStub.TYPE_ITA_REQ) {
					ita(frame);
				} else if (type == GatewayStub.TYPE_REPORT_ACK) {
					ack(frame);
				} else {
					logger.warn("gateway: unexpected pdu type {}, closing", ByteUtil.intToHex(type));
					break;
				}
			}
		} catch (Exception e) {
			logger.error("gateway session [{}][{}] fail: {}", clientId, sessionType, e.toString());
		} finally {
			stub.ended(socket);
			requeueUnacked();
			logger.info("gateway session [{}][{}] from {} closed", clientId, sessionType, socket.getRemoteSocketAddress());
		}
	}

	private boolean authClient(byte[] frame) throws Exception {
		IBPduAuthClientReq req = new IBPduAuthClientReq();
		req.setHeader(GatewayStub.TYPE_AUTH_CLIENT_REQ, frame.length - 8);
		req.setBodyBuf(frame, 8, frame.length - 8);
		req.decodePacket();

		String id = GatewayStub.cut(req.getClientId());
		int code = stub.checkClient(id, req.getCI_RV_ST(), randomValue, serverTime);
		if (code == 1000) {
			try {
				byte[] sk = stub.openSK(req.getSymmetricalKey());
				cryptoMethod = req.getCryptoMethod();
				enc = GatewayStub.cipher(cryptoMethod, true, sk);
				dec = GatewayStub.cipher(cryptoMethod, false, sk);
			} catch (Exception e) {
				logger.warn("gateway auth of [{}]: session key can't be opened: {}", id, e.toString());
				code = 1002;
			}
		}
		IBPduAuthClientRes res = new IBPduAuthClientRes();
		res.setAuthClientRes(code);
		GatewayStub.write(out, res.encodePacket());

		String type = GatewayStub.cut(req.getSessionType());
		logger.info("gateway auth of [{}][{}] crypto method {} from {}: code {}", id, type, cryptoMethod,
				socket.getRemoteSocketAddress(), code);
		if (code != 1000) {
			return false;
		}
		clientId = id;
		sessionType = type;
		if ("MTR".equals(sessionType)) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					deliverReports();
				}
			}, Thread.currentThread().getName() + "-reports");
			t.setDaemon(true);
			t.start();
		}
		return true;
	}

	/**
	 * Answers a talk request and queues a delivery report for each accepted recipient.
	 */
	private void ita(byte[] frame) throws Exception {
		IBPduItaReq req = new IBPduItaReq();
		req.setHeader(GatewayStub.TYPE_ITA_REQ, frame.length - 8);
		req.setBodyBuf(frame, 8, frame.length - 8);
		req.decodePacket();

		IBField key = req.getClientMsgKey();
		String rsId = stub.nextRsId();
		int code = 1000;
		for (IBPduRecipientInfo r : req.getRecipientInfoList()) {
			String refused = stub.get("refuse." + r.getRecipientNum().getString(true), null);
			if (refused != null) {
				code = Integer.parseInt(refused);
				break;
			}
		}
		GatewayStub.write(out, GatewayStub.wrap(new ItaResPdu(code, rsId, key).encodePacket(), enc));
		logger.info("TALK REQ [{}] key={} recipients={} -> code {} rsId={}", clientId, key.getString(true),
				req.getRecipientSize(), code, rsId);
		if (code != 1000) {
			return;
		}

		LinkedBlockingDeque<GatewayStub.Report> queue = stub.reportQueue(clientId);
		for (IBPduRecipientInfo r : req.getRecipientInfoList()) {
			String number = r.getRecipientNum().getString(true);
			IBPduItaReportReq rpt = new IBPduItaReportReq();
			rpt.setReportType(1003);
			rpt.setItaReportCodeIB(stub.get("fail." + number, "1000"));
			rpt.setRsId(rsId);
			rpt.setClientMsgKey(key);
			rpt.setRecipientOrder(r.getRecipientOrder());
			rpt.setRecipientNum(r.getRecipientNum());
			// milliseconds; seconds on the wire
			rpt.setDateRslt(System.currentTimeMillis());
			rpt.setItaTag(req.getItaTag());
			rpt.setBridgeTag(req.getBridgeTag());
			queue.add(new GatewayStub.Report(rpt.encodePacket(), rsId, key.getString(true)));
		}
	}

	/**
	 * Sends this client's queued reports while the MTR session lasts.
	 */
	private void deliverReports() {
		LinkedBlockingDeque<GatewayStub.Report> queue = stub.reportQueue(clientId);
		try {
			while (!socket.isClosed()) {
				GatewayStub.Report r = queue.poll(500, TimeUnit.MILLISECONDS);
				if (r == null) {
					continue;
				}
				synchronized (unacked) {
					if (socket.isClosed()) {
						queue.addFirst(r);
						break;
					}
					unacked.add(r);
				}
				GatewayStub.write(out, GatewayStub.wrap(r.frame, enc));
				logger.info("REPORT [{}] key={} rsId={} sent", clientId, r.key, r.rsId);
			}
		} catch (Exception e) {
			logger.error("report delivery [{}] fail: {}", clientId, e.toString());
			stub.ended(socket);
		}
	}

	private void ack(byte[] frame) throws Exception {
		IBPduItaReportRes res = new IBPduItaReportRes();
		res.setHeader(GatewayStub.TYPE_REPORT_ACK, frame.length - 8);
		res.setBodyBuf(frame, 8, frame.length - 8);
		res.decodePacket();
		String rsId = GatewayStub.cut(res.getRsId());
		String key = res.getClientMsgKey().getString(true);
		boolean known = false;
		synchronized (unacked) {
			for (Iterator<GatewayStub.Report> it = unacked.iterator(); it.hasNext();) {
				GatewayStub.Report r = it.next();
				if (r.rsId.equals(rsId) && r.key.equals(key)) {
					it.remove();
					known = true;
					break;
				}
			}
		}
		logger.info("REPORT ACK [{}] key={} rsId={} code={}{}", clientId, key, rsId, res.getItaResCode(), known ? "" : " (no such report)");
	}

	private void requeueUnacked() {
		if (clientId == null) {
			return;
		}
		synchronized (unacked) {
			LinkedBlockingDeque<GatewayStub.Report> queue = stub.reportQueue(clientId);
			for (int i = unacked.size() - 1; i >= 0; i--) {
				queue.addFirst(unacked.get(i));
			}
			unacked.clear();
		}
	}
}
