package ib.ita.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.ita.db.DBConnector;
import ib.ita.db.GDBConnector;
import ib.ita.worker.IBThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AuthCipher and DBCipher run as a user runs them: own JVM, the install folder (conf/) as working directory; the agent's
 * readers then read the files back in another JVM, the connectors handing the user and password to a capturing JDBC driver.
 */
class CipherToolsTest
{
	@Test
	void toolsEncryptOnceAndValuesReadBack(@TempDir Path dir) throws Exception
	{
		// The tools and the readers use conf/ relative to the working directory.
		Files.createDirectories(dir.resolve("conf"));
		Files.writeString(dir.resolve("conf/logback.xml"), "<configuration/>\n");
		// The long id makes the db.cf key text longer than 32; encrypted = 0 marks plain values.
		Files.writeString(dir.resolve("conf/ita.cf"), "auth.id = itaclient-with-a-long-id\nauth.password = s3cret\nauth.encrypted = 0\n");
		// The driver is loaded by name, which runs CaptureDriver's static registration.
		Files.writeString(dir.resolve("conf/db.cf"), "db.count = 1\ndb.encrypted = 0\ndb0.type = 4\ndb0.driver = "
				+ CaptureDriver.class.getName() + "\ndb0.url = jdbc:capture:\ndb0.user = ita\ndb0.password = itapw\n");

		String out = run(dir, AuthCipher.class);
		assertTrue(out.contains("Authentication information has been successfully encrypted"), out);
		// DBCipher reads auth.id back: the db.cf key is built from the plain id
		out = run(dir, DBCipher.class);
		assertTrue(out.contains("Database information has been successfully encrypted"), out);

		String itaCf = Files.readString(dir.resolve("conf/ita.cf"));
		String dbCf = Files.readString(dir.resolve("conf/db.cf"));
		// A second run prints only this line and leaves both files byte for byte unchanged.
		assertEquals("Already Encrypted.", run(dir, AuthCipher.class).trim());
		assertEquals("Already Encrypted.", run(dir, DBCipher.class).trim());
		assertEquals(itaCf, Files.readString(dir.resolve("conf/ita.cf")));
		assertEquals(dbCf, Files.readString(dir.resolve("conf/db.cf")));

		Properties ita = load(dir.resolve("conf/ita.cf"));
		Properties db = load(dir.resolve("conf/db.cf"));
		assertEquals("1", ita.getProperty("auth.encrypted"));
		assertEquals("1", db.getProperty("db.encrypted"));
		// Neither the id, the auth password nor the db password may stay readable in the files.
		assertFalse(itaCf.contains("itaclient-") || itaCf.contains("s3cret") || dbCf.contains("itapw"), itaCf + dbCf);

		// the agent reads them back (the db.cf key text is longer than 32 here): a worker (IBThread) gets the plain id, both
		// connectors hand the plain user/password to JDBC
		out = run(dir, ReadBack.class);
		assertEquals("[id itaclient-with-a-long-id, connect ita itapw, connect ita itapw]",
				out.lines().filter(l -> l.startsWith("id ") || l.startsWith("connect ")).toList().toString(), out);

		// plain text where ciphertext is expected: the readers catch the SysException and keep the text
		IBSymmAESCipher c = new IBSymmAESCipher();
		// A key padded to 32 characters with '0' like DBCipher's; decrypting plain text with it
		// must throw SysException.
		c.init(false, StringUtil.fillChar("CHANGEME", 32, 0, '0').getBytes());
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
		// Each tool runs in its own JVM in dir, so this JVM's loaded configuration is untouched.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), main.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
		// Output is read before waiting; a nonzero exit fails with the output as the message.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	/** Run in the install folder: a worker and both connectors read ita.cf and db.cf back. */
	public static class ReadBack
	{
		public static void main(String[] args) throws Exception
		{
			// The subclass exposes cfAuthId after init() reads the configuration.
			System.out.println("id " + new IBThread()
			{
				String authId() throws IBException
				{
					init();
					return cfAuthId;
				}
			}.authId());
			// Both connectors use database index 0, the only one in db.cf.
			new DBConnector().getConnection(0);
			GDBConnector.getConnection(0);
		}
	}

	/** JDBC driver for jdbc:capture: that prints the user and password it is given. */
	public static class CaptureDriver implements Driver
	{
		/**
		 * Registers when the class is loaded by the name given in db0.driver.
		 */
		static
		{
			try
			{
				DriverManager.registerDriver(new CaptureDriver());
			}
			catch (SQLException e)
			{
				throw new IllegalStateException(e);
			}
		}

		public Connection connect(String url, Properties info)
		{
			// Returns null for URLs it does not handle, so DriverManager tries other drivers.
			if (!acceptsURL(url))
				return null;
			System.out.println("connect " + info.getProperty("user") + " " + info.getProperty("password"));
			// A proxy Connection whose boolean methods return false and all others null.
			return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
					(proxy, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null);
		}

		public boolean acceptsURL(String url)
		{
			return url.startsWith("jdbc:capture:");
		}

		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
		{
			return new DriverPropertyInfo[0];
		}

		public int getMajorVersion()
		{
			return 1;
		}

		public int getMinorVersion()
		{
			return 0;
		}

		public boolean jdbcCompliant()
		{
			return false;
		}

		public Logger getParentLogger()
		{
			return Logger.getGlobal();
		}
	}
}
