package ib.ita.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * LogTransfer (every logtransfer.interval) and TranDeleter (MySQL/MariaDB types) inside the running agent: this instance's final
 * rows leave the tran table; rows still waiting for their result stay.
 */
class LogTransferTest {
	@TempDir
	Path dir;

	@ParameterizedTest
	@ValueSource(strings = { "process.use.logtransfer", "process.use.trandeleter" })
	void finishedRowsLeaveTheTranTable(String worker) throws Exception {
		try (AgentRun run = new AgentRun(dir, 4, "")) {
			String done = run.row("S", "01000000101", "0212345678", "3");
			String waiting = run.row("S", "01000000102", "0212345678", "2");
			run.start(worker + " = 1");
			run.await("the final row gone", 30, () -> run.state("ita_talk_tran", done) == null);
			assertEquals("3/null/null", run.state("ita_talk_log", done));
			assertEquals("2/null/null", run.state("ita_talk_tran", waiting));
			assertNull(run.state("ita_talk_log", waiting));
		}
	}
}
