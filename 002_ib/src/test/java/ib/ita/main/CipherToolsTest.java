package ib.ita.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AuthCipher and DBCipher run as a user runs them: own JVM, the install folder (conf/) as working directory.
 */
class CipherToolsTest
{
	@Test
	void toolsEncryptOnceAndValuesReadBack(@TempDir Path dir) throws Exception
	{
		Files.createDirectories(dir.resolve("conf"));
		Files.writeString(dir.resolve("conf/logback.xml"), "<configuration/>\n");
		Files.writeString(dir.resolve("conf/ita.cf"), "auth.id = itaclient\nauth.password = s3cret\nauth.encrypted = 0\n");
		Files.writeString(dir.resolve("conf/db.cf"), "db.count = 1\ndb.encrypted = 0\ndb0.user = ita\ndb0.password = itapw\n");

		String out = run(dir, AuthCipher.class);
		assertTrue(out.contains("Authentication information has been successfully encrypted"), out);
		// DBCipher reads auth.id back: the db.cf key is built from the plain id
		out = run(dir, DBCipher.class);
		assertTrue(out.contains("Database information has been successfully encrypted"), out);

		String itaCf = Files.readString(dir.resolve("conf/ita.cf"));
		String dbCf = Files.readString(dir.resolve("conf/db.cf"));
		assertEquals("Already Encrypted.", run(dir, AuthCipher.class).trim());
		assertEquals("Already Encrypted.", run(dir, DBCipher.class).trim());
		assertEquals(itaCf, Files.readString(dir.resolve("conf/ita.cf")));
		assertEquals(dbCf, Files.readString(dir.resolve("conf/db.cf")));

		Properties ita = load(dir.resolve("conf/ita.cf"));
		Properties db = load(dir.resolve("conf/db.cf"));
		assertEquals("1", ita.getProperty("auth.encrypted"));
		assertEquals("1", db.getProperty("db.encrypted"));
		assertFalse(itaCf.contains("itaclient") || itaCf.contains("s3cret") || dbCf.contains("itapw"), itaCf + dbCf);

		// the readers' recipe (Controller, IBThread, BlockFileTimerTask, the connectors): one init, then each value
		IBSymmAESCipher c = new IBSymmAESCipher();
		c.init(false, StringUtil.fillChar("CHANGEME", 32, 0, '0').getBytes());
		assertEquals("itaclient", new String(c.doFinal(Base64.decode(ita.getProperty("auth.id")), 0)).trim());
		assertEquals("s3cret", new String(c.doFinal(Base64.decode(ita.getProperty("auth.password")), 0)).trim());
		c.init(false, StringUtil.fillChar("itaclient_CHANGEME", 32, 0, '0').getBytes());
		assertEquals("ita", new String(c.doFinal(Base64.decode(db.getProperty("db0.user")), 0)).trim());
		assertEquals("itapw", new String(c.doFinal(Base64.decode(db.getProperty("db0.password")), 0)).trim());

		// plain text where ciphertext is expected: the readers catch the SysException and keep the text
		assertThrows(SysException.class, () -> c.doFinal("itaclient".getBytes(), 0));
	}

	private static Properties load(Path file) throws Exception
	{
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file.toFile()))
		{
			p.load(in);
		}
		return p;
	}

	private static String run(Path dir, Class<?> main) throws Exception
	{
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), main.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		return out;
	}
}
