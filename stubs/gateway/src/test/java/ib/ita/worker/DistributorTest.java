package ib.ita.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Distributor inside the running agent: results on the DB's result queue are stored with the result-update procedure; with
 * failback.sms_lms.use=1 a failed one also goes to the failback procedure, except 1000/1001/E901/E915 and the codes in
 * failback.block.resultcode.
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
}
