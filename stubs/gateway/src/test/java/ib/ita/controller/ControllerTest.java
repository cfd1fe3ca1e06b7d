package ib.ita.controller;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.ita.worker.AgentRun;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The watchdog of Controller.run inside the running agent: a record the Distributor can't read kills its thread; the next pass
 * (every retry.interval) starts a new one on the same DB, which stores the result after it.
 */
class ControllerTest {
	@TempDir
	Path dir;

	@Test
	void watchdogRestartsADeadWorker() throws Exception {
		try (AgentRun run = new AgentRun(dir, 4, "")) {
			String row = run.row("S", "01000000100", "0212345678", "2");
			run.put("recv_rslt0.que", new byte[] { 1, 2, 3 }, AgentRun.report(row, "1000", "GWT1"));
			run.start("process.use.distributor = 1");
			run.await("the result stored by the new Distributor", 30, () -> "3/1000/GWT1".equals(run.state("ita_talk_tran", row)));
			assertTrue(run.output().contains("ITADistributor is not alived, now recreate Distributor-0"), run.output());
		}
	}
}
