package ib.ita.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The daily jobs inside the running agent, with their start time set to the minute just gone (a run less than 30 minutes late
 * still happens): JobScheduler moves old log rows to the monthly log table, StatisticsScheduler counts yesterday's rows,
 * UserScheduler calls the user's IBUSCCallback.
 */
class SchedulerTest {
	@TempDir
	Path dir;

	static String justGone() {
		LocalTime t = LocalTime.now().minusMinutes(1);
		return t.getHour() == 23 && LocalTime.now().getHour() == 0 ? "00:00" : t.format(DateTimeFormatter.ofPattern("HH:mm"));
	}

	/** A row of this run with the given request date, final, in the given table. */
	static String oldRow(AgentRun run, LocalDate day, String table) throws Exception {
		String row = run.row("S", "01000000101", "0212345678", "3");
		run.sql("update ita_talk_tran set date_client_req = ?, report_code = '1000' where mt_pr = ?", java.sql.Timestamp.valueOf(day.atTime(10, 0)), Long.parseLong(row));
		if (table.equals("ita_talk_log")) {
			run.sql("insert into ita_talk_log select * from ita_talk_tran where mt_pr = ?", Long.parseLong(row));
			run.sql("delete from ita_talk_tran where mt_pr = ?", Long.parseLong(row));
		}
		return row;
	}

	@Test
	void jobSchedulerMovesPastLogRows() throws Exception {
		try (AgentRun run = new AgentRun(dir, 4, "")) {
			LocalDate day = LocalDate.now().minusDays(3);
			String monthly = "ita_talk_log_" + day.format(DateTimeFormatter.ofPattern("yyyyMM"));
			String row = oldRow(run, day, "ita_talk_log");
			try {
				run.start("process.use.jobscheduler = 1", "runtime.jobscheduler.start = " + justGone());
				run.await("the row in " + monthly, 30, () -> run.count("select count(*) from information_schema.tables where table_name = ?", monthly) == 1
						&& run.state(monthly, row) != null);
				assertEquals(0, run.count("select count(*) from ita_talk_log where ita_id = ?", run.itaId));
			} finally {
				run.sql("delete from " + monthly + " where ita_id = ?", run.itaId);
			}
		}
	}

	@Test
	void statisticsSchedulerCountsYesterday() throws Exception {
		try (AgentRun run = new AgentRun(dir, 4, "")) {
			oldRow(run, LocalDate.now().minusDays(1), "ita_talk_tran");
			oldRow(run, LocalDate.now().minusDays(1), "ita_talk_log");
			try {
				run.start("process.use.statscheduler = 1", "runtime.statscheduler.start = " + justGone());
				run.await("the statistics row", 30, () -> run.count("select count(*) from ita_stat where ita_id = ? and report_code = '1000' and cnt = 2", run.itaId) == 1);
			} finally {
				run.sql("delete from ita_stat where ita_id = ?", run.itaId);
			}
		}
	}

	/** Started an hour after its start time the statistics job waits for that time of day; a start time just ahead is kept. */
	@Test
	void statisticsSchedulerKeepsItsTimeOfDay() throws Exception {
		LocalTime now = LocalTime.now();
		Assumptions.assumeTrue(now.getHour() >= 1 && now.isBefore(LocalTime.of(23, 57)));
		try (AgentRun run = new AgentRun(dir, 4, "")) {
			run.start("process.use.statscheduler = 1", "runtime.statscheduler.start = " + now.minusHours(1).format(DateTimeFormatter.ofPattern("HH:mm")));
			run.await("the start", 30, () -> run.output().contains("ITA is normally started."));
			Thread.sleep(8000);
			assertFalse(run.output().contains("Daily statistics data has been made"), run.output());
			run.stopAgent();
			run.start("process.use.statscheduler = 1", "runtime.statscheduler.start = "
					+ LocalTime.now().plusMinutes(LocalTime.now().getSecond() < 45 ? 1 : 2).format(DateTimeFormatter.ofPattern("HH:mm")));
			run.await("the statistics job at its time", 150, () -> run.output().contains("Daily statistics data has been made"));
		}
	}

	@Test
	void userSchedulerCallsTheCallback() throws Exception {
		try (AgentRun run = new AgentRun(dir, 4, "")) {
			run.start("callback.use.userscheduler = 1", "runtime.userscheduler.start = " + justGone());
			run.await("the USC callback", 30, () -> run.output().contains("SampleUSCCallback - run priority=0, sendSize=1"));
		}
	}
}
