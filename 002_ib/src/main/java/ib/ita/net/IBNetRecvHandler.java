package ib.ita.net;

import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.pdu.ita.IBHeader;
import ib.pdu.ita.IBPduItaReportReq;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * The report session ("MTR"): the gateway pushes reports (16908297), the agent answers each with its ack and pings while
 * idle. The report last read is held until the next receive() or iping().
 */
public class IBNetRecvHandler extends IBNetRsHandler {

	private static final int TYPE_REPORT = 16908297;

	private IBPduItaReportReq pItaReportReq = null;

	public IBNetRecvHandler(String hostIp, int hostPort) throws UnknownHostException, IOException {
		super(hostIp, hostPort);
	}

	public IBPduItaReportReq getPItaReportReq() {
		return pItaReportReq;
	}

	/**
	 * Sends the report ack as given (an encoded IBPduItaReportRes, no flag byte), plain.
	 */
	@Override
	public boolean send(byte[] buf) throws NetException, SysException {
		if (buf == null) {
			throw new SysException("send() send buffer is not initiated.");
		}
		write(buf);
		if (logger.isTraceEnabled()) {
			logger.trace("send() plain send buffer[{}]: {}", buf.length, ByteUtil.byteToHex(buf));
		}
		return true;
	}

	/**
	 * Waits up to the socket read timeout for a PDU. Returns false when nothing came or a ping response came, true when a
	 * report came; the report is then held for getPItaReportReq().
	 */
	@Override
	public boolean receive() throws NetException, SysException {
		// Cleared first so no stale report is returned after a timeout or ping response.
		pItaReportReq = null;
		if (dis == null) {
			throw new NetException("receive() socket is not initiated.");
		}
		try {
			// Peeks one byte to detect an idle timeout or a closed stream. reset puts the byte
			// back, so handle() reads the whole frame.
			dis.mark(1);
			if (dis.read() == -1) {
				throw new NetException("receive() connection closed by the immg server.");
			}
			dis.reset();
		} catch (SocketTimeoutException e) {
			// No byte arrived within the socket read timeout; nothing was consumed.
			return false;
		} catch (IOException e) {
			throw new NetException("receive() receive fail.", e);
		}
		// A ping response arriving here also returns false.
		return handle() == TYPE_REPORT;
	}

	/**
	 * Sends a ping and returns the type of the next PDU: 16908304 for the ping response, or 16908297 when a report came
	 * first, which is then held.
	 */
	public int iping() throws NetException, SysException {
		pItaReportReq = null;
		// The ping is a bare header with body length 0.
		write(new IBHeader(TYPE_PING_REQ, 0).getHeader());
		return handle();
	}

	private int handle() throws NetException, SysException {
		try {
			byte[] frame = readFrame();
			int type = getType(frame);
			if (type == TYPE_REPORT) {
				IBPduItaReportReq report = new IBPduItaReportReq();
				// The 8-byte header is skipped; the report body is the rest of the frame.
				report.setHeader(type, frame.length - 8);
				report.setBodyBuf(frame, 8, frame.length - 8);
				report.decodePacket();
				// Held only after decoding succeeds, so a bad report leaves null.
				pItaReportReq = report;
			} else if (type != TYPE_PING_RES) {
				// Any other type is reported as NetException, like other receive failures.
				throw new PduException("unexpected pdu type code: " + ByteUtil.intToHex(type));
			}
			return type;
		} catch (PduException e) {
			throw new NetException("receive() pdu fail.", e);
		}
	}
}
