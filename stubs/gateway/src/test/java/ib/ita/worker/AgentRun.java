package ib.ita.worker;

import static org.junit.jupiter.api.Assertions.fail;

import ib.frame.collection.IBFlexNIOQue;
import ib.ita.tag.ItaTag;
import ib.pdu.ita.IBPduItaReportReq;
import ib.stub.gateway.GatewayStub;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helper: an install folder with conf/ (the shipped files plus the settings a test gives) and a client key, the stand-in
 * sign-in server and gateway in this JVM on free ports, the agent (ib.ita.main.ITA, or another main) in its own JVM in that
 * folder, and a connection to the test database (MariaDB, db type 4, or PostgreSQL, type 5) whose rows carry this run's
 * ha.ita.id. Tests fail when the database is not up (002_ib/sql/setup-db.sh starts it).
 */
public class AgentRun implements AutoCloseable {
	static final Path SHIPPED = Paths.get("../../002_ib/conf");

	public final Path dir;
	public final String itaId = "t" + Long.toString(System.nanoTime(), 36);
	public final int signinPort = freePort(), gatewayPort = freePort();
	public final Connection db;
	private final File stubCf;
	private GatewayStub stub;
	private Process agent;
	private final StringBuffer out = new StringBuffer();

	public AgentRun(Path dir, int dbType, String stubSettings) throws Exception {
		this.dir = dir;
		String url = dbType == 5 ? "jdbc:postgresql://127.0.0.1:5432/itadb" : "jdbc:mariadb://127.0.0.1:3306/itadb";
		// The job tests need the databases that 002_ib/sql/setup-db.sh starts: without them they fail.
		db = DriverManager.getConnection(url, "ita", "ita");
		Files.createDirectories(dir.resolve("conf"));
		Files.createDirectories(dir.resolve("cert"));
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		Files.write(dir.resolve("cert/itaclient_pri.der"), kp.getPrivate().getEncoded());
		Files.write(dir.resolve("cert/itaclient_pub.der"), kp.getPublic().getEncoded());
		stubCf = dir.resolve("stub.cf").toFile();
		Files.write(stubCf.toPath(), ("signin.port = " + signinPort + "\ngateway.port = " + gatewayPort + "\ngateway.address = 127.0.0.1:"
				+ gatewayPort + "\nclient.itaclient = cert/itaclient_pub.der\ncrypto.method = 1001\ncrypto.keysize = 32\n"
				+ "session.cnt.ita = 1\nsession.cnt.report = 1\nuse.ita = 1\n" + stubSettings).getBytes());
		Files.copy(SHIPPED.resolve("logback.xml"), dir.resolve("conf/logback.xml"));
		Files.write(dir.resolve("conf/db.cf"), ("db.count = 1\ndb0.type = " + dbType + "\ndb0.driver = "
				+ (dbType == 5 ? "org.postgresql.Driver" : "org.mariadb.jdbc.Driver") + "\ndb0.url = " + url
				+ "\ndb0.user = ita\ndb0.password = ita\ndb.bancheck = 0\n").getBytes());
		startStub();
	}

	static int freePort() {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void startStub() throws Exception {
		stub = new GatewayStub(stubCf);
		stub.start();
	}

	public void stopStub() {
		stub.stop();
	}

	/**
	 * Writes conf/ita.cf (the shipped file with its workers switched off, then this run's sign-in port, ha.ita.id, short intervals,
	 * then the given lines) and starts the main class.
	 */
	public void startMain(String mainClass, String... settings) throws Exception {
		Files.write(dir.resolve("conf/ita.cf"), (new String(Files.readAllBytes(SHIPPED.resolve("ita.cf"))) + "\nauth.port = " + signinPort
				+ "\nprocess.use.collector = 0\nprocess.use.sender = 0\nprocess.use.receiver = 0\nprocess.use.distributor = 0"
				+ "\nha.ita.id = " + itaId + "\nretry.interval = 1\nque.pollinginterval = 0.2\nlogtransfer.interval = 1\n"
				+ "trandeleter.interval = 1\n" + String.join("\n", settings) + "\n").getBytes());
		List<String> cmd = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), mainClass));
		if (!mainClass.equals("ib.ita.main.ITA")) {
			cmd.add("127.0.0.1:" + gatewayPort);
		}
		agent = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		final InputStream in = agent.getInputStream();
		Thread t = new Thread(() -> {
			byte[] b = new byte[8192];
			try {
				for (int n; (n = in.read(b)) > 0;) {
					out.append(new String(b, 0, n));
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void start(String... settings) throws Exception {
		startMain("ib.ita.main.ITA", settings);
	}

	public String output() {
		return out.toString();
	}

	/** Waits up to the given seconds for the condition, failing with the agent's output. */
	public void await(String what, int seconds, BooleanSupplier cond) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(200)) {
			if (cond.getAsBoolean()) {
				return;
			}
		}
		fail("timed out waiting for " + what + "\n" + output());
	}

	/** A waiting talk row of this run; returns its mt_pr. */
	public String row(String priority, String recipient, String callback, String status) throws Exception {
		try (PreparedStatement ps = db.prepareStatement("insert into ita_talk_tran (ita_id, priority, msg_status, subject, content, callback,"
				+ " recipient_num, sender_key, template_code) values (?, ?, ?, 'subject', 'content', ?, ?, 'sk', 'tc')", Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, itaId);
			ps.setString(2, priority);
			ps.setString(3, status);
			ps.setString(4, callback);
			ps.setString(5, recipient);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getString(1);
		}
	}

	/** "status/code/rs_id" of the row in the given table, null when it is not there. */
	public String state(String table, String mtPr) {
		try (PreparedStatement ps = db.prepareStatement("select msg_status, report_code, rs_id from " + table + " where mt_pr = ? and ita_id = ?")) {
			ps.setLong(1, Long.parseLong(mtPr));
			ps.setString(2, itaId);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) + "/" + rs.getString(2) + "/" + rs.getString(3) : null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public int count(String sql, Object... args) {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void sql(String sql, Object... args) throws Exception {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ps.executeUpdate();
		}
	}

	/** Records in a queue file of the install folder (-1 when unreadable). */
	public int queued(String name) {
		try {
			IBFlexNIOQue q = new IBFlexNIOQue(dir.resolve("que/" + name).toString());
			try {
				return q.getSize();
			} finally {
				q.close();
			}
		} catch (Exception e) {
			return -1;
		}
	}

	/** A delivery report for DB 0, as the gateway sends it and the report queue holds it. */
	public static byte[] report(String mtPr, String code, String rsId) throws Exception {
		IBPduItaReportReq r = new IBPduItaReportReq();
		r.setReportType(1003);
		r.setItaReportCodeIB(code);
		r.setRsId(rsId);
		r.setClientMsgKey(mtPr);
		r.setRecipientOrder(0);
		r.setRecipientNum("01000000100");
		r.setDateRslt(System.currentTimeMillis());
		r.setItaTag(new ItaTag(0).toJson());
		return r.encodePacket();
	}

	public void put(String queue, byte[]... records) throws Exception {
		Files.createDirectories(dir.resolve("que"));
		IBFlexNIOQue q = new IBFlexNIOQue(dir.resolve("que/" + queue).toString());
		for (byte[] r : records) {
			q.putToTail(r, r.length);
		}
		q.close();
	}

	public void stopAgent() throws Exception {
		if (agent != null) {
			agent.destroy();
			if (!agent.waitFor(15, TimeUnit.SECONDS)) {
				agent.destroyForcibly().waitFor();
			}
		}
	}

	public void close() throws Exception {
		stopAgent();
		stub.stop();
		for (String t : new String[] { "ita_talk_tran", "ita_talk_log" }) {
			sql("delete from " + t + " where ita_id = ?", itaId);
		}
		db.close();
	}
}
