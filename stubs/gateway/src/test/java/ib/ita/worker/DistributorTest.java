package ib.ita.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ib.ita.tag.ItaTag;
import ib.pdu.ita.IBPduItaReportReq;

import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Distributor inside the running agent: results on the DB's result queue are stored with the result-update procedure; with
 * failback.sms_lms.use=1 a failed one also goes to the failback procedure, except 1000/1001/E901/E915 and the codes in
 * failback.block.resultcode. A report no result procedure takes (a broadcast one) is skipped, not put back on the queue.
 */
class DistributorTest {
	@TempDir
	Path dir;

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void resultsAndFailback(boolean failback) throws Exception {
		try (AgentRun run = new AgentRun(dir, 4, "")) {
			String[] codes = { "1000", "3008", "3015", "E901" };
			String[] rows = new String[codes.length];
			byte[][] reports = new byte[codes.length][];
			for (int i = 0; i < codes.length; i++) {
				rows[i] = run.row("S", "01000000100", "0212345678", "2");
				reports[i] = AgentRun.report(rows[i], codes[i], "GWT" + i);
			}
			run.put("recv_rslt0.que", reports);
			try {
				run.start("process.use.distributor = 1", "failback.sms_lms.use = " + (failback ? 1 : 0), "failback.block.resultcode = 3015|3016");
				run.await("all results stored", 30, () -> run.count("select count(*) from ita_talk_tran where ita_id = ? and msg_status = '3'", run.itaId) == 4);
				for (int i = 0; i < codes.length; i++) {
					assertEquals("3/" + codes[i] + "/GWT" + i, run.state("ita_talk_tran", rows[i]));
					assertEquals(failback && codes[i].equals("3008") ? 1 : 0, run.count("select count(*) from ita_talk_failback where mt_pr = ?", Long.parseLong(rows[i])), codes[i]);
				}
			} finally {
				for (String r : rows) {
					run.sql("delete from ita_talk_failback where mt_pr = ?", Long.parseLong(r));
				}
			}
		}
	}

	@ParameterizedTest
	@ValueSource(ints = { 4, 5 })
	void broadcastReportSkipped(int dbType) throws Exception {
		try (AgentRun run = new AgentRun(dir, dbType, "")) {
			String broadcast = run.row("S", "01000000100", "0212345678", "2"), single = run.row("S", "01000000101", "0212345678", "2");
			IBPduItaReportReq r = new IBPduItaReportReq();
			r.setReportType(1003);
			r.setItaReportCodeIB("1000");
			r.setRsId("GWB");
			r.setClientMsgKey(broadcast);
			r.setRecipientOrder(1);
			r.setRecipientNum("01000000100");
			r.setDateRslt(System.currentTimeMillis() / 1000);
			r.setItaTag(new ItaTag(0).toJson());
			run.put("recv_rslt0.que", r.encodePacket(), AgentRun.report(single, "1000", "GWS"));
			run.start("process.use.distributor = 1");
			run.await("the single result stored", 30, () -> "3/1000/GWS".equals(run.state("ita_talk_tran", single)));
			assertEquals("2/null/null", run.state("ita_talk_tran", broadcast));
			assertFalse(run.output().contains("occurred when insert to database from queue"), run.output());
		}
	}
}
