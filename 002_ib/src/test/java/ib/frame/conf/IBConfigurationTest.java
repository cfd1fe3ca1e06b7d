package ib.frame.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * The rules callers rely on; files are read from conf/ under the working directory (the module dir).
 */
class IBConfigurationTest
{
	@Test
	void keysValuesAndInstances() throws Exception
	{
		Path file = Paths.get("conf", "ibconfiguration-test.cf");
		try
		{
			// Trailing blanks are kept, so "ita1  " keeps its two spaces.
			Files.write(file, ("ha.ita.id = ita1  \n" + "spname.x =  p_x \n" + "retry.interval = 10\n" + "que.pollinginterval = 2.5\n"
					+ "empty =\n").getBytes(StandardCharsets.UTF_8));
			IBConfiguration conf = IBConfiguration.getInstance("ibconfiguration-test.cf");

			// no trimming: only the blanks right after '=' go
			assertEquals("ita1  ", conf.get("ha.ita.id"));
			assertEquals("p_x ", conf.get("spname.x", "def"));
			// "empty =" gives an empty string, not a missing key.
			assertEquals("", conf.get("empty"));
			// the default only for a missing key, and given as is
			assertEquals(" ", conf.get("ha.ita.id.missing", " "));
			assertEquals(" ", conf.getString("ha.ita.id.missing", " "));
			assertEquals(10, conf.getInt("retry.interval", 3));
			assertEquals(3, conf.getInt("missing", 3));
			assertEquals(2.5f, conf.getFloat("que.pollinginterval", 1f));
			assertEquals(1f, conf.getFloat("missing", 1f));
			// no default: a missing key fails the reader
			assertThrows(ConfigurationException.class, () -> conf.get("auth.encrypted"));
			assertThrows(ConfigurationException.class, () -> conf.getInt("auth.port"));
			// A value that is not a number fails getInt with the same exception as a missing key.
			assertThrows(ConfigurationException.class, () -> conf.getInt("ha.ita.id"));

			// one cached instance per name: a later change of the file is not seen
			Files.write(file, "ha.ita.id = other\n".getBytes(StandardCharsets.UTF_8));
			// The cache is keyed by file name, so the rewritten file is never reread in this JVM.
			assertSame(conf, IBConfiguration.getInstance("ibconfiguration-test.cf"));
			assertEquals("ita1  ", IBConfiguration.getInstance("ibconfiguration-test.cf").get("ha.ita.id"));
		}
		finally
		{
			// The file is deleted even on failure, while the cached instance stays.
			Files.deleteIfExists(file);
		}
	}

	@Test
	void shippedFilesLoadAndMissingFileFails() throws Exception
	{
		// IBThread opens logback.xml through IBConfiguration; it must load
		assertNotNull(IBConfiguration.getInstance("logback.xml"));
		// every key read with no default is shipped
		for(String key : new String[] { "auth.host", "auth.port", "auth.id", "auth.password", "auth.encrypted", "failback.block.resultcode",
				"log.use.personalinfo.hide" })
		{
			assertNotNull(IBConfiguration.getInstance("ita.cf").get(key));
		}
		for(String key : new String[] { "db.count", "db.encrypted", "db0.type", "db0.driver", "db0.url", "db0.user", "db0.password" })
		{
			assertNotNull(IBConfiguration.getInstance("db.cf").get(key));
		}
		// These values come from the shipped ita.cf, so changing that file breaks this test.
		assertEquals(19100, IBConfiguration.getInstance("ita.cf").getInt("auth.port"));
		assertEquals(2, IBConfiguration.getInstance("ita.cf").getInt("log.use.personalinfo.hide"));
		// A missing file fails in getInstance itself, not at the first read.
		assertThrows(ConfigurationException.class, () -> IBConfiguration.getInstance("no-such-file.cf"));
	}
}
