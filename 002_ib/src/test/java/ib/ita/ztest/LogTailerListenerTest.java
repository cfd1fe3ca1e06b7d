/*
 * Checks LogTailerListener in two ways. First it is fed by a commons-io Tailer thread that follows
 * a log file written with the same layout pattern as conf/logback.xml. Then it is run as a
 * separate program whose standard input is an empty file. In the first test the listener counts
 * queue lines and send lines, whatever their letter case, and keeps the first and last time of
 * each kind, taken from each line's time stamp. Lines are appended only after the tailer has had
 * time to reach the end of the file.
 */
package ib.ita.ztest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.input.Tailer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.LoggingEvent;

class LogTailerListenerTest
{
	@TempDir
	Path dir;

	/** A log line as the shipped conf/logback.xml writes it */
	private static String logLine(PatternLayout layout, LoggerContext ctx, long time, String msg)
	{
		// The event is logged under the Sender's logger name at INFO with no arguments, so the
		// message text appears as given.
		LoggingEvent ev = new LoggingEvent("x", ctx.getLogger("ib.ita.worker.Sender"), Level.INFO, msg, null, null);
		ev.setTimeStamp(time);
		return layout.doLayout(ev);
	}

	@Test
	void tailsTheLogAndCountsQueAndSendLines() throws Exception
	{
		// The PATTERN value is read from conf/logback.xml, so the test lines follow the shipped
		// layout.
		Matcher m = Pattern.compile("name=\"PATTERN\" value=\"([^\"]+)\"")
				.matcher(new String(Files.readAllBytes(Paths.get("conf/logback.xml")), StandardCharsets.UTF_8));
		assertTrue(m.find());
		// A private LoggerContext keeps this layout away from the test's own logging. The layout
		// must be started before doLayout.
		LoggerContext ctx = new LoggerContext();
		PatternLayout layout = new PatternLayout();
		layout.setContext(ctx);
		layout.setPattern(m.group(1));
		layout.start();

		SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		long t0 = fmt.parse("2026/01/02 03:04:05").getTime();
		File log = dir.resolve("ita.info.log").toFile();
		Files.write(log.toPath(), logLine(layout, ctx, t0, "TALK QUE: before the start").getBytes(StandardCharsets.UTF_8));

		LogTailerListener listener = new LogTailerListener("TALK");
		// as main() does: from the end of the file, so the earlier line is not counted
		Tailer tailer = new Tailer(log, listener, 50, true);
		Thread th = new Thread(tailer);
		th.start();
		try
		{
			// Gives the tailer time to open the file and reach its end before new lines are
			// appended.
			Thread.sleep(500);
			// Four lines a minute apart: an uppercase queue line, a lowercase one (both expected
			// to count), a send line, and a line of neither kind.
			String lines = logLine(layout, ctx, t0, "TALK QUE: k1/0/userKey=")
					+ logLine(layout, ctx, t0 + 60000, "talk que: k2/0/userKey=")
					+ logLine(layout, ctx, t0 + 120000, "TALK SEND: k1/1000/QS=0/5ms/100byte")
					+ logLine(layout, ctx, t0 + 180000, "Collector started.");
			Files.write(log.toPath(), lines.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			// Polls at most 100 times 50 ms, stopping as soon as the send line has been counted.
			for(int i = 0; i < 100 && listener.getCntForSEND_OK() < 1; i++)
			{
				Thread.sleep(50);
			}
		}
		finally
		{
			tailer.stop();
			// Waits at most 2 seconds for the tailer thread to finish after stop.
			th.join(2000);
		}

		assertEquals(2, listener.getCntForLISTENER_QUE());
		assertEquals(1, listener.getCntForSEND_OK());
		// The queue start time is the first appended line's, not the one written before the tailer
		// began. The last time is the lowercase line's, one minute later.
		assertEquals(t0, listener.getStartTimeForLISTENER_QUE().getTime());
		assertEquals(t0 + 60000, listener.getLastTimeForLISTENER_QUE().getTime());
		assertEquals(t0 + 120000, listener.getStartTimeForSEND_OK().getTime());
	}

	/** The tool as the README runs it ends, as on exit, when its input ends */
	@Test
	void endsAtTheEndOfInput() throws Exception
	{
		File in = Files.createFile(dir.resolve("in")).toFile();
		// Same JVM and class path, with TALK and a log path that does not exist in this fresh
		// folder. Output is discarded, and the empty file is the tool's stdin.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), LogTailerListener.class.getName(), "TALK", dir.resolve("ita.info.log").toString())
				.redirectInput(in).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
		try
		{
			// An exit code of 0 within 30 seconds shows the tool stopped on its own once stdin
			// ended.
			assertTrue(p.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		}
		finally
		{
			p.destroyForcibly();
		}
	}
}
