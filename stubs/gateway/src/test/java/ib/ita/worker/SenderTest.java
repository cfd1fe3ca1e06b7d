package ib.ita.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Sender (and the FailProcessor behind it) inside the running agent, against the stand-in gateway: what each gateway result code
 * does to a message, and a lost gateway connection.
 */
class SenderTest {
	@TempDir
	Path dir;

	static final String REFUSE = "refuse.01000000103 = 3008\nrefuse.01000000104 = 1005\nrefuse.01000000105 = 1001\n";

	/**
	 * Rows of two priorities and recipients end final with 1000 and the gateway's id, then in the log table; a refused row ends
	 * with the stand-in's code, 1005 with sender.exceed.fail=1 too (both through FailProcessor); 1001 puts the message back on its
	 * queue; an empty callback fails in the Collector with E905. The sample ITA callback logs every step.
	 */
	@ParameterizedTest
	@ValueSource(ints = { 4, 5 })
	void resultCodes(int dbType) throws Exception {
		try (AgentRun run = new AgentRun(dir, dbType, REFUSE)) {
			String ok = run.row("S", "01000000101", "0212345678", "1");
			String fast = run.row("F", "01000000102", "0212345678", "1");
			String refused = run.row("S", "01000000103", "0212345678", "1");
			String exceed = run.row("S", "01000000104", "0212345678", "1");
			String noCallback = run.row("S", "01000000106", "", "1");
			String retry = run.row("S", "01000000105", "0212345678", "1");
			run.start("process.use.collector = 1", "process.use.sender = 1", "process.use.receiver = 1", "process.use.distributor = 1",
					"process.use.logtransfer = 1", "priority.use.ita.fast = 1", "callback.use.ita = 1");

			run.await("final rows in the log table", 60, () -> run.state("ita_talk_log", ok) != null && run.state("ita_talk_log", fast) != null
					&& run.state("ita_talk_log", refused) != null && run.state("ita_talk_log", exceed) != null
					&& run.state("ita_talk_log", noCallback) != null);
			assertTrue(run.state("ita_talk_log", ok).matches("3/1000/GW\\d+"), run.state("ita_talk_log", ok));
			assertTrue(run.state("ita_talk_log", fast).matches("3/1000/GW\\d+"), run.state("ita_talk_log", fast));
			assertTrue(run.state("ita_talk_log", refused).startsWith("3/3008/"));
			assertTrue(run.state("ita_talk_log", exceed).startsWith("3/1005/"));
			assertEquals("3/E905/null", run.state("ita_talk_log", noCallback));

			run.await("1001 put back", 20, () -> run.output().contains("TALK SEND: " + retry + "/1001/"));
			assertEquals("2/null/null", run.state("ita_talk_tran", retry));
			run.await("the 1001 message on its queue", 10, () -> run.queued("send_ita0.que") == 1);

			String log = run.output();
			for (String step : new String[] { "doAfterEnque connectType=0, execId=" + ok, "doAfterSend msgId=" + ok + ", resultData=1000",
					"doAfterReceive msgId=" + ok, "doAfterDeque connectType=0, execId=" + ok }) {
				assertTrue(log.contains("SampleITACallback - " + step), step);
			}
		}
	}

	/** With sender.exceed.fail=0 a 1005 puts the message back on its queue instead. */
	@Test
	void flowControlRequeues() throws Exception {
		try (AgentRun run = new AgentRun(dir, 4, REFUSE)) {
			String exceed = run.row("S", "01000000104", "0212345678", "1");
			run.start("process.use.collector = 1", "process.use.sender = 1", "sender.exceed.fail = 0");
			run.await("1005", 30, () -> run.output().contains("TALK SEND: " + exceed + "/1005/"));
			run.await("the message back on its queue", 10, () -> run.queued("send_ita0.que") == 1);
			assertEquals(0, run.queued("recv_rslt0.que"));
			assertEquals("2/null/null", run.state("ita_talk_tran", exceed));
		}
	}

	/** Outside runtime.sender.start/end the Sender takes nothing from its queues. */
	@Test
	void runWindow() throws Exception {
		try (AgentRun run = new AgentRun(dir, 4, "")) {
			String row = run.row("S", "01000000101", "0212345678", "1");
			run.start("process.use.collector = 1", "process.use.sender = 1", "runtime.sender.start = 00:00", "runtime.sender.end = 00:00");
			run.await("the row queued", 30, () -> run.queued("send_ita0.que") == 1);
			Thread.sleep(3000);
			assertEquals(1, run.queued("send_ita0.que"));
			assertTrue(!run.output().contains("TALK SEND:"));
		}
	}

	/** The gateway stops and comes back: the message queued meanwhile is still sent and its result stored. */
	@Test
	void gatewayDownAndBack() throws Exception {
		try (AgentRun run = new AgentRun(dir, 4, "")) {
			run.start("process.use.collector = 1", "process.use.sender = 1", "process.use.receiver = 1", "process.use.distributor = 1");
			run.await("the sessions", 30, () -> run.output().contains("ITA is normally started."));
			run.stopStub();
			String row = run.row("S", "01000000101", "0212345678", "1");
			run.await("the row queued", 30, () -> "2/null/null".equals(run.state("ita_talk_tran", row)));
			Thread.sleep(3000);
			run.startStub();
			run.await("the result", 60, () -> run.state("ita_talk_tran", row).startsWith("3/1000/GW"));
		}
	}
}
