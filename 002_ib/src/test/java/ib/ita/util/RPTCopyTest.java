/*
 * Checks the report-copy tool end to end by launching it as its own JVM in a temporary folder.
 * Reports are first put into a queue file. -dec then turns the queue into a dated text file under
 * util/, and -enc rebuilds the queue from that text after backing it up under que/bak/. The run
 * helper builds the java command from the test JVM's home and class path, so the child loads the
 * same classes. The steps must run in order: the text from -dec is the input of -enc, and the
 * queue is emptied in between.
 */
package ib.ita.util;

import static org.junit.jupiter.api.Assertions.*;

import ib.frame.collection.IBFlexNIOQue;
import ib.pdu.ita.IBPduItaReportReq;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RPTCopy run as a user runs it: a new JVM in a folder holding conf/, que/ and util/.
 */
class RPTCopyTest
{
	/**
	 * JUnit gives each test method a fresh folder. It is the child's working dir, and the paths
	 * checked below (conf/, que/, util/) are resolved inside it.
	 */
	@TempDir
	Path dir;

	/** Runs RPTCopy in dir; returns exit code and output */
	private String[] run(String... args) throws Exception
	{
		// Four fixed slots come first (java binary, -cp, class path, main class), and the caller's
		// arguments are copied in from index 4.
		String[] cmd = new String[4 + args.length];
		cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = RPTCopy.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// stderr is merged into stdout, so one read to end of stream captures everything the tool
		// printed before waitFor is reached.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The test fails if the child has not exited within 60 seconds, so exitValue is only read
		// from a finished process.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return new String[] { Integer.toString(p.exitValue()), out };
	}

	/** A report as the agent queues it: keys null-terminated, dateRslt in milliseconds. */
	private static byte[] report(int i, String code, int resCnt) throws Exception
	{
		IBPduItaReportReq r = new IBPduItaReportReq();
		r.setReportType(1003);
		r.setItaReportCodeIB(code);
		r.setRsId("RS0" + i);
		r.setClientMsgKey("KEY000" + i + "\0");
		r.setRecipientOrder(i);
		r.setRecipientNum("0101234000" + i + "\0");
		r.setDateRslt((1765526400L + i) * 1000);
		r.setItaTag("{\"seq\":" + i + "}");
		r.setItaResCnt(resCnt);
		return r.encodePacket();
	}

	@Test
	void decodeToTextAndEncodeBackGivesTheSameReports() throws Exception
	{
		Files.createDirectories(dir.resolve("conf"));
		// The child runs with dir as its working dir and reads conf/logback.xml there, so the
		// module's copy is placed in it first.
		Files.copy(Paths.get("conf/logback.xml"), dir.resolve("conf/logback.xml"));
		String que = dir.resolve("que/recv_rslt0.que").toString();
		byte[][] sent = { report(1, "1000", 0), report(2, "3018", 3) };
		IBFlexNIOQue q = new IBFlexNIOQue(que);
		for (byte[] b : sent)
		{
			q.putToTail(b, b.length);
		}
		q.close();
		// The tool names its output and backup files with the current yyyyMMdd stamp, so the test
		// builds the same stamp to find them.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

		String[] dec = run("-dec", "recv_rslt0.que");
		assertEquals("0", dec[0], dec[1]);
		// The tool's output is passed as the assertion message, so a failure shows what it
		// printed.
		assertTrue(dec[1].contains("SUCC_CNT=2") && dec[1].contains("KEY0001") && dec[1].contains("KEY0002"), dec[1]);
		List<String> lines = Files.readAllLines(dir.resolve("util/recv_rslt0_" + today + ".txt"));
		assertEquals(2, lines.size());
		// One line per report, in queue order. Each line starts with the key and a space, so the
		// NUL given to setClientMsgKey does not appear in front of the space.
		assertTrue(lines.get(0).startsWith("KEY0001 ") && lines.get(1).startsWith("KEY0002 "), lines.toString());
		// Fields are separated by |. The second report's code and its result date, formatted
		// year-month-day, must both appear on its line.
		assertTrue(lines.get(1).contains("|3018 ") && lines.get(1).contains("|2025-12-12 "), lines.get(1));

		// -dec works on a copy: the live queue still holds both; empty it so -enc must rebuild from the text.
		q = new IBFlexNIOQue(que);
		assertEquals(2, q.getSize());
		// Two reads from the head take both records off, leaving the live queue empty for -enc to
		// refill.
		q.getFromHead(0);
		q.getFromHead(0);
		q.close();

		String[] enc = run("-enc", "recv_rslt0_" + today + ".txt");
		assertEquals("0", enc[0], enc[1]);
		assertTrue(enc[1].contains("SUCC_CNT=2"), enc[1]);
		// -enc keeps the queue it replaces as a dated backup under que/bak.
		assertTrue(Files.exists(dir.resolve("que/bak/recv_rslt0_" + today + ".que")));
		q = new IBFlexNIOQue(que);
		// The rebuilt records must equal the originally encoded bytes, in the same order, with
		// nothing after them.
		assertArrayEquals(sent[0], q.getFromHead(0));
		assertArrayEquals(sent[1], q.getFromHead(0));
		assertNull(q.getFromHead(0));
		q.close();

		// a backup that fails leaves the queue as it was
		Path bak = dir.resolve("que/bak/recv_rslt0_" + today + ".que");
		Files.delete(bak);
		// A directory in place of the backup file makes the backup step fail on the next -enc.
		Files.createDirectory(bak);
		byte[] kept = Files.readAllBytes(Paths.get(que));
		enc = run("-enc", "recv_rslt0_" + today + ".txt");
		// No success count is printed when the backup fails, and the queue file keeps exactly its
		// earlier bytes.
		assertFalse(enc[1].contains("SUCC_CNT"), enc[1]);
		assertArrayEquals(kept, Files.readAllBytes(Paths.get(que)));
	}

	@Test
	void wrongOptionPrintsOptionsAndExits1() throws Exception
	{
		// An unknown option and a -dec without a file name both count as wrong usage.
		for (String[] args : new String[][] { { "-x", "recv_rslt0.que" }, { "-dec" } })
		{
			String[] r = run(args);
			assertEquals("1", r[0]);
			// Wrong usage exits with 1 and prints the option list, including the -enc form.
			assertTrue(r[1].contains("[Option]") && r[1].contains("-enc filename.txt"), r[1]);
		}
	}
}
