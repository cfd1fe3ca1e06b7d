package ib.ita.threadfacade;

import ib.frame.collection.factory.ItaQueFactory;
import ib.ita.controller.Controller;
import ib.ita.main.ITA;
import ib.ita.worker.AgentRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The watchdog's checkSender: a Sender that died is replaced on the same gateway and, like the first one, takes the send queues
 * of every DB (here a message of DB 1 of two).
 */
class ITAThreadFacadeTest {
	@TempDir
	Path dir;

	/**
	 * Runs in the install folder: starts one Sender and ends it (its loop leaves on the shutdown flag; an interrupt would close the
	 * queue files' channels it is using), lets the watchdog check replace it, then starts the Collectors.
	 */
	public static void main(String[] args) throws Exception {
		ITA.doWork = true;
		Controller.auCryptoMethod = 1001;
		Controller.auCryptoKeySize = 32;
		new ItaQueFactory();
		ITAThreadFacade facade = new ITAThreadFacade(true);
		facade.setCntSessionIta((short) 1);
		facade.setAddress(new ArrayList<String>(Arrays.asList(args[0])));
		facade.runSender();
		Thread.sleep(3000);
		ITA.isShutdown = true;
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Sender-0") && t.isAlive())) {
			Thread.sleep(100);
		}
		ITA.isShutdown = false;
		facade.checkSender();
		facade.runCollector();
		System.out.println("watchdog pass done");
	}

	@Test
	void recreatedSenderServesEveryDb() throws Exception {
		try (AgentRun run = new AgentRun(dir, 4, "")) {
			Files.write(dir.resolve("conf/db.cf"), ("db.count = 2\ndb.bancheck = 0\n"
					+ "db0.type = 5\ndb0.driver = org.postgresql.Driver\ndb0.url = jdbc:postgresql://127.0.0.1:5432/itadb\ndb0.user = ita\ndb0.password = ita\n"
					+ "db1.type = 4\ndb1.driver = org.mariadb.jdbc.Driver\ndb1.url = jdbc:mariadb://127.0.0.1:3306/itadb\ndb1.user = ita\ndb1.password = ita\n").getBytes());
			String row = run.row("S", "01000000101", "0212345678", "1");
			run.startMain(ITAThreadFacadeTest.class.getName(), "que.use.ita = 1");
			run.await("the DB 1 message sent by the new Sender", 40, () -> run.output().contains("TALK SEND: " + row + "/1000/"));
		}
	}
}
