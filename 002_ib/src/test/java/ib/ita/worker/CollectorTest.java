/*
 * Runs one Collector pass against a live database for each of three driver setups, then checks the
 * rows and the three queues it wrote to. Each run first changes the shared db.cf and ita.cf
 * properties in place. It then builds a new queue factory so the test-only queue names take
 * effect, and loads a block file, all before the Collector exists. The finally block restores the
 * saved properties and builds the factory again for later tests. A second test checks that
 * GDBConnector returns, for each index, a connection to that index's own URL even when the higher
 * index is asked for first.
 */
package ib.ita.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.factory.ItaQueFactory;
import ib.frame.conf.IBConfiguration;
import ib.frame.util.ByteUtil;
import ib.ita.block.IBBlockAuth;
import ib.ita.db.DBHandler;
import ib.ita.db.GDBConnector;
import ib.pdu.ita.IBPduItaReportReq;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * One Collector pass against the servers that sql/setup-db.sh starts (MariaDB type 4, the MySQL
 * handlers and driver as type 3 on the same server, PostgreSQL type 5). The rows belong to the
 * instance id "dbtest" and are removed afterwards; the queues are test-only files under que/.
 * Two rows (S with buttons, F friend talk with image) reach the send queues; optional_data that is
 * not JSON (E999), empty callback (E905), banned callback (E917) and a recipient in the block file
 * (E916) reach the result queue. All six get status '2'.
 */
class CollectorTest
{
	/**
	 * Static, so one folder serves the whole class. Each parameterized run overwrites block.txt in
	 * it.
	 */
	@TempDir
	static Path tmp;

	@ParameterizedTest
	@CsvSource({
		"4, org.mariadb.jdbc.Driver, jdbc:mariadb://127.0.0.1:3306/itadb?useUnicode=true&noAccessToProcedureBodies=true",
		"3, org.gjt.mm.mysql.Driver, jdbc:mysql://127.0.0.1:3306/itadb?useUnicode=true&noAccessToProcedureBodies=true&useSSL=false",
		"5, org.postgresql.Driver, jdbc:postgresql://127.0.0.1:5432/itadb" })
	void passQueuesRowsAndReportsFailures(int type, String driver, String url) throws Exception
	{
		// These are the live property objects the configuration hands out, so setProperty changes
		// what every reader in this JVM sees. The clones are the only way back.
		Properties db = IBConfiguration.getInstance("db.cf").getProperties();
		Properties ita = IBConfiguration.getInstance("ita.cf").getProperties();
		Properties dbSaved = (Properties) db.clone(), itaSaved = (Properties) ita.clone();
		// Only entry 0 is described. Its user and password are the same plain values the test uses
		// for its own connection, with db.encrypted set to 0.
		db.setProperty("db.count", "1");
		db.setProperty("db.encrypted", "0");
		db.setProperty("db0.type", Integer.toString(type));
		db.setProperty("db0.driver", driver);
		db.setProperty("db0.url", url);
		db.setProperty("db0.user", "ita");
		db.setProperty("db0.password", "ita");
		ita.setProperty("ha.ita.id", "dbtest");
		ita.setProperty("gw.charset", "UTF-8");
		ita.setProperty("priority.use.ita.fast", "1");
		// Masking is for the logs: the ban and block checks still see the raw numbers.
		ita.setProperty("log.use.personalinfo.hide", "2");
		// Each driver type gets its own stem; for type 4 the slow queue is named dbtest4_ita_s.
		// The three runs therefore never share queue files, and cleanup can find them by prefix.
		String stem = "dbtest" + type + "_";
		for (String k : new String[] { "ita.s", "ita.f", "ita.v", "rpt" })
			ita.setProperty("que.name." + k, stem + k.replace('.', '_'));
		// The factory is built after the names are set, so the queues it serves below carry the
		// test names.
		new ItaQueFactory();
		// The sign-in server's block file lists recipients refused with E916.
		Path block = Files.writeString(tmp.resolve("block.txt"), "ita:01011116666\n");
		IBBlockAuth blockAuth = new IBBlockAuth();
		blockAuth.setAuthBlockFileName(block.toString());
		blockAuth.generate();

		// mkdir returns false when que/ already exists. Only a directory made here is removed at
		// the end.
		boolean madeQueDir = new File("que").mkdir();
		try (Connection conn = DriverManager.getConnection(url, "ita", "ita"); Statement st = conn.createStatement())
		{
			// Leftovers of an earlier run are removed first, so the six inserts below are the only
			// dbtest rows.
			st.executeUpdate("delete from ita_talk_tran where ita_id = 'dbtest'");
			st.executeUpdate("delete from ita_ban_list where content = '^0199990'");
			// The ban content is matched against callbacks. The fifth row's callback begins with
			// the digits after ^, which gives E917.
			st.executeUpdate("insert into ita_ban_list (service_type, ban_type, content, send_yn) values ('3', 'C', '^0199990', 'N')");
			// Shared column list for five rows. The third row spells out its own list so it can
			// set optional_data to text that is not JSON.
			String cols = "insert into ita_talk_tran (ita_id, priority, msg_type, subject, content, callback, recipient_num, sender_key, template_code, kko_btn_info, img_url) values ";
			// The expected lists further down follow this insert order, read back through order by
			// mt_pr.
			st.executeUpdate(cols + "('dbtest', 'S', '1008', 'subj', 'hello', '0212345678', '01011112222', 'sk1', 'tc1', '[{\"name\":\"go\",\"type\":\"WL\"}]', null)");
			st.executeUpdate(cols + "('dbtest', 'F', '1009', 'subj', 'friend', '0212345678', '01011113333', 'sk1', null, null, 'http://127.0.0.1/i.png')");
			st.executeUpdate("insert into ita_talk_tran (ita_id, priority, msg_type, subject, content, callback, recipient_num, sender_key, template_code, optional_data) values ('dbtest', 'S', '1008', 'subj', 'memo', '0212345678', '01011117777', 'sk1', 'tc1', 'memo')");
			st.executeUpdate(cols + "('dbtest', 'S', '1008', 'subj', 'no callback', '', '01011114444', 'sk1', 'tc1', null, null)");
			st.executeUpdate(cols + "('dbtest', 'S', '1008', 'subj', 'banned', '01999901234', '01011115555', 'sk1', 'tc1', null, null)");
			st.executeUpdate(cols + "('dbtest', 'S', '1008', 'subj', 'blocked', '0212345678', '01011116666', 'sk1', 'tc1', null, null)");

			Collector collector = new Collector();
			collector.setDbIndex(0);
			collector.setUseIta(true);
			collector.init();
			try
			{
				// Each step must succeed before the next: connect, prepare the DB, then one
				// enqueue pass.
				assertTrue(collector.connectDB());
				assertTrue(collector.initializeDB());
				// The pass returns 6, one for each row handled, counting the four refused rows as
				// well as the two queued ones.
				assertEquals(6, collector.enqueITA());
				// A lost connection reports a state of class 08 (five characters).
				assertTrue(new DBHandler(0).sqlStateCodeCheck("08000"));
			}
			finally
			{
				// Runs in finally, so a failed assertion still shuts the Collector down before the
				// queues are read.
				collector.shutdown();
			}

			List<String> rows = new ArrayList<String>();
			try (ResultSet rs = st.executeQuery("select msg_status, report_code from ita_talk_tran where ita_id = 'dbtest' order by mt_pr"))
			{
				while (rs.next())
					rows.add(rs.getString(1) + "/" + rs.getString(2));
			}
			// All six rows end with status 2. report_code stays null for the two queued rows and
			// holds the refusal code for each of the others.
			assertEquals(List.of("2/null", "2/null", "2/E999", "2/E905", "2/E917", "2/E916"), rows);

			// The S row lands on the slow queue and the F row on the fast queue, with
			// priority.use.ita.fast set to 1 above.
			List<byte[]> slow = drain(ItaQueFactory.getItaSlowQueInstance(0));
			assertEquals(1, slow.size());
			String tag = new String(slow.get(0), StandardCharsets.UTF_8);
			// kko_btn_info is carried as JSON under attachment.button in the queued record, next
			// to the sender key.
			assertTrue(tag.contains("\"attachment\":{\"button\":[{\"name\":\"go\",\"type\":\"WL\"}]}"), tag);
			assertTrue(tag.contains("\"Sender Key\":\"sk1\""), tag);
			List<byte[]> fast = drain(ItaQueFactory.getItaFastQueInstance(0));
			assertEquals(1, fast.size());
			assertTrue(new String(fast.get(0), StandardCharsets.UTF_8).contains("\"image\":{\"img_url\":\"http://127.0.0.1/i.png\"}"));

			List<String> codes = new ArrayList<String>();
			for (byte[] buf : drain(ItaQueFactory.getItaRptQueInstance(0)))
			{
				// A result record is an 8-byte header (two ints at offsets 0 and 4) followed by
				// the body, which is decoded from offset 8.
				IBPduItaReportReq req = new IBPduItaReportReq();
				req.setHeader(ByteUtil.getInt(buf, 0), ByteUtil.getInt(buf, 4));
				req.setBodyBuf(buf, 8, buf.length - 8);
				req.decodePacket();
				codes.add(req.getItaReportCodeIB());
			}
			// Refusals reach the result queue in the same order as their rows.
			assertEquals(List.of("E999", "E905", "E917", "E916"), codes);

			st.executeUpdate("delete from ita_talk_tran where ita_id = 'dbtest'");
			st.executeUpdate("delete from ita_ban_list where content = '^0199990'");
		}
		finally
		{
			// listFiles returns null when que/ is missing, hence the check before deleting this
			// run's files.
			File[] files = new File("que").listFiles((d, n) -> n.startsWith(stem));
			if (files != null)
				for (File f : files)
					f.delete();
			// File.delete does nothing on a directory that still has files, so only an emptied
			// que/ made here goes away.
			if (madeQueDir)
				new File("que").delete();
			// Other tests in this JVM see the shipped settings again.
			db.clear();
			// clear followed by putAll also drops keys added during the run, not just the
			// overwritten ones.
			db.putAll(dbSaved);
			ita.clear();
			ita.putAll(itaSaved);
			new ItaQueFactory();
		}
	}

	/** With db.share = 1 the workers take GDBConnector's slot for their index, asked for in any order. */
	@Test
	void sharedConnectionsKeepTheirIndex() throws Exception
	{
		Properties db = IBConfiguration.getInstance("db.cf").getProperties();
		Properties dbSaved = (Properties) db.clone();
		// Only index 1 is added. Index 0 keeps the shipped db.cf entry, which this test expects to
		// point at MariaDB.
		db.setProperty("db1.type", "5");
		db.setProperty("db1.driver", "org.postgresql.Driver");
		db.setProperty("db1.url", "jdbc:postgresql://127.0.0.1:5432/itadb");
		db.setProperty("db1.user", "ita");
		db.setProperty("db1.password", "ita");
		try
		{
			// Index 1 is asked for before index 0, and each must return the connection of its own
			// entry.
			assertTrue(GDBConnector.getConnection(1).getMetaData().getURL().startsWith("jdbc:postgresql:"));
			assertTrue(GDBConnector.getConnection(0).getMetaData().getURL().startsWith("jdbc:mariadb:"));
		}
		finally
		{
			// Both slots are closed so that later tests open fresh connections under the restored
			// settings.
			GDBConnector.close(0);
			GDBConnector.close(1);
			db.clear();
			db.putAll(dbSaved);
		}
	}

	private static List<byte[]> drain(IBFlexNIOQue que) throws Exception
	{
		List<byte[]> out = new ArrayList<byte[]>();
		// getFromHead(0) returns null once the queue is empty, which ends the loop. The queue is
		// then closed.
		for (byte[] buf; (buf = que.getFromHead(0)) != null; )
			out.add(buf);
		que.close();
		return out;
	}
}
