/*
 * Launches ITA.main in a fresh JVM whose working directory is a temp folder and compares its exit
 * code and whole output. -version prints two version lines and exits 0. A conf folder without
 * logback.xml makes it print one line and exit 1 before any logs folder exists.
 */
package ib.ita.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ITA run as a user runs it: a new JVM in a folder that holds conf/ (or not).
 */
class ITATest
{
	@TempDir
	Path dir;

	/** Runs ITA in dir; returns exit code and output */
	private String[] runIta(String... args) throws Exception
	{
		// Four fixed slots hold the java binary, -cp, the classpath and the main class; the ITA
		// arguments follow them.
		String[] cmd = new String[4 + args.length];
		cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = ITA.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		// stderr is merged into stdout, and everything is read to the end before waitFor so the
		// child cannot block on a full pipe.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return new String[] { Integer.toString(p.exitValue()), out };
	}

	@Test
	void versionPrintsTheTwoVersionLines() throws Exception
	{
		Files.createDirectories(dir.resolve("conf"));
		// Copied from the test JVM's working directory so the child finds its logging config under
		// conf/.
		Files.copy(Paths.get("conf/logback.xml"), dir.resolve("conf/logback.xml"));

		String[] res = runIta("-version");

		assertEquals("0", res[0]);
		assertEquals("  ITA Version 1.1.4 (built Wed. Aug 19 10:00:00 KST 2022) " + System.lineSeparator()
				+ "  Sample Software Inc. " + System.lineSeparator(), res[1]);
	}

	@Test
	void withoutLogbackXmlItSaysSoAndExits1() throws Exception
	{
		// conf/ exists but holds no logback.xml
		Files.createDirectories(dir.resolve("conf"));
		Files.copy(Paths.get("conf/ita.cf"), dir.resolve("conf/ita.cf"));

		String[] res = runIta();

		assertEquals("1", res[0]);
		assertEquals("logback.xml is not exist ... retry." + System.lineSeparator(), res[1]);
		// No logs folder shows that ITA stopped before logging wrote anything to disk.
		assertTrue(!new File(dir.toFile(), "logs").exists());
	}
}
