package ib.ita.worker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BlockFileScheduler, which the watchdog's first pass starts, reloads the DB ban list every db.bancheck.interval seconds: a
 * callback banned after the agent started refuses the next row with E917.
 */
class BlockFileSchedulerTest {
	@TempDir
	Path dir;

	@Test
	void banListReload() throws Exception {
		try (AgentRun run = new AgentRun(dir, 4, "")) {
			Files.write(dir.resolve("conf/db.cf"), "db.bancheck = 1\ndb.bancheck.interval = 1\n".getBytes(), StandardOpenOption.APPEND);
			run.start("process.use.collector = 1", "log.use.personalinfo.hide = 0");
			run.await("the scheduler", 30, () -> run.output().contains("blockfile scheduler is initiated."));
			String callback = "059" + (System.nanoTime() % 100000000L);
			run.sql("insert into ita_ban_list (service_type, ban_type, content, send_yn) values ('3', 'C', ?, 'N')", "^" + callback + "$");
			try {
				Thread.sleep(8000);
				String row = run.row("S", "01000000101", callback, "1");
				run.await("E917", 30, () -> "2/E917/null".equals(run.state("ita_talk_tran", row)));
			} finally {
				run.sql("delete from ita_ban_list where content = ?", "^" + callback + "$");
			}
		}
	}
}
