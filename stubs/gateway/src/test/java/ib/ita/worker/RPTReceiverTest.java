package ib.ita.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.util.ByteUtil;
import ib.pdu.ita.IBPduItaReportReq;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RPTReceiver inside the running agent: the gateway's delivery report of a sent message lands on que/recv_rslt0.que (the DB of the
 * message's tag), once.
 */
class RPTReceiverTest {
	@TempDir
	Path dir;

	@Test
	void reportToResultQueue() throws Exception {
		try (AgentRun run = new AgentRun(dir, 4, "fail.01000000101 = 3015\n")) {
			String row = run.row("S", "01000000101", "0212345678", "1");
			run.start("process.use.collector = 1", "process.use.sender = 1", "process.use.receiver = 1");
			run.await("the report", 30, () -> run.output().contains("TALK RSLT: " + row + "/3015/"));
			Thread.sleep(2000);
			run.stopAgent();

			IBFlexNIOQue q = new IBFlexNIOQue(dir.resolve("que/recv_rslt0.que").toString());
			assertEquals(1, q.getSize());
			byte[] buf = q.getFromHead(0);
			q.close();
			IBPduItaReportReq r = new IBPduItaReportReq();
			r.setHeader(ByteUtil.getInt(buf, 0), ByteUtil.getInt(buf, 4));
			r.setBodyBuf(buf, 8, buf.length - 8);
			r.decodePacket();
			assertEquals(row, r.getClientMsgKey().getString(true));
			assertEquals("3015", r.getItaReportCodeIB());
			assertTrue(r.getRsId().startsWith("GW"), r.getRsId());
			assertEquals("2/null/null", run.state("ita_talk_tran", row));
		}
	}
}
