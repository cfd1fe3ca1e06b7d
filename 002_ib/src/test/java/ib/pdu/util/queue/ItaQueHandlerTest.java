/*
 * Points the three ita.cf queue names at ut_bridge_ files, then feeds bridge requests (encoded and
 * decoded as the bridge sends them) to ItaQueHandler.enqueItaSendQue. It reads the results back
 * from the slow, fast and real queues. Priority 1 goes to slow, 2 to fast and 3 to real. More than
 * 300 recipients are split into several records. Blocked or reserved requests are accepted but put
 * nothing on a queue. Teardown closes the queues, deletes their files and restores the properties
 * before rebuilding the factory.
 */
package ib.pdu.util.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.factory.ItaQueFactory;
import ib.frame.conf.IBConfiguration;
import ib.frame.util.ByteUtil;
import ib.pdu.bridge.socket.EMBPduItaReq;
import ib.pdu.bridge.socket.EMBPduRecipientInfo;
import ib.pdu.ita.IBPduItaReq;
import ib.pdu.util.EMBPduBuilder;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs with the module dir as working dir (conf/ita.cf); the queues get test-only names under que/
 * and are removed afterwards.
 */
class ItaQueHandlerTest
{
	static final String[] KEYS = { "que.name.ita.s", "que.name.ita.f", "que.name.ita.v" };
	/**
	 * A null entry means the key was absent; teardown then removes the key instead of setting it.
	 */
	static final String[] SAVED = new String[3];
	static boolean madeQueDir;

	@BeforeAll
	static void useTestQueues() throws Exception
	{
		Properties p = IBConfiguration.getInstance("ita.cf").getProperties();
		for (int i = 0; i < 3; i++)
		{
			SAVED[i] = p.getProperty(KEYS[i]);
			p.setProperty(KEYS[i], "ut_bridge_" + "sfv".charAt(i));
		}
		// mkdirs returns true only when it created the folder, so teardown deletes que only in
		// that case.
		madeQueDir = new File("que").mkdirs();
		// Built after the names are overridden so that the queues it opens take the test names.
		new ItaQueFactory();
	}

	@AfterAll
	static void dropTestQueues() throws Exception
	{
		// Closed before the files are deleted below.
		ItaQueFactory.getItaSlowQueInstance(0).close();
		ItaQueFactory.getItaFastQueInstance(0).close();
		ItaQueFactory.getItaRealQueInstance(0).close();
		for (File f : new File("que").listFiles((d, n) -> n.startsWith("ut_bridge_")))
		{
			f.delete();
		}
		if (madeQueDir)
		{
			new File("que").delete();
		}
		Properties p = IBConfiguration.getInstance("ita.cf").getProperties();
		for (int i = 0; i < 3; i++)
		{
			if (SAVED[i] == null) p.remove(KEYS[i]);
			else p.setProperty(KEYS[i], SAVED[i]);
		}
		// Rebuilt so that later users get queues under the restored names.
		new ItaQueFactory();
	}

	/**
	 * Recipient i gets number "0101234"+i, and the bridge key is "BK-" plus the recipient count,
	 * so a record shows which request it came from.
	 */
	static EMBPduItaReq bridgeReq(int priority, int recipients) throws Exception
	{
		EMBPduItaReq req = new EMBPduItaReq();
		req.setBridgeKey("BK-" + recipients);
		req.setPriority(priority);
		req.setContentType(1008);
		req.setSubject("subject");
		req.setContent("content #{1}");
		req.setCallback("0212345678");
		req.setDateClientReq("20261212100000");
		req.setBridgeTag("YN03ck1200603BR1");
		for (int i = 0; i < recipients; i++)
		{
			// the sixth recipient is not in use
			req.addRecipientInfo(new EMBPduRecipientInfo(i != 5, "0101234" + i, Arrays.asList("w" + i)));
		}
		// handed over the way the bridge sends it
		return (EMBPduItaReq) new EMBPduBuilder().decodePdu(ByteBuffer.wrap(req.encode().array()));
	}

	/** Takes the head record of que, checks it is a plain ITA request and decodes it. */
	static IBPduItaReq take(IBFlexNIOQue que) throws Exception
	{
		// Record layout: a flag byte at 0, the int type at 1, the int body length at 5, then the
		// body from 9. 16908293 is the value GatewayStub names TYPE_ITA_REQ.
		byte[] rec = que.getFromHead(0);
		assertEquals('N', rec[0]);
		assertEquals(16908293, ByteUtil.getInt(rec, 1));
		IBPduItaReq req = new IBPduItaReq();
		req.setHeader(ByteUtil.getInt(rec, 1), ByteUtil.getInt(rec, 5));
		req.setBodyBuf(rec, 9, rec.length - 9);
		req.decodePacket();
		return req;
	}

	@Test
	void queuesByPrioritySplitsAt300AndSkipsBlockedOrReserved() throws Exception
	{
		IBFlexNIOQue slow = ItaQueFactory.getItaSlowQueInstance(0);
		IBFlexNIOQue fast = ItaQueFactory.getItaFastQueInstance(0);
		IBFlexNIOQue real = ItaQueFactory.getItaRealQueInstance(0);
		ItaQueHandler handler = new ItaQueHandler();

		// Priority 3 with one recipient lands on the real queue with priority string VF.
		assertTrue(handler.enqueItaSendQue(bridgeReq(3, 1), new IBPduItaReq()));
		IBPduItaReq one = take(real);
		assertEquals(1, one.getRecipientSize());
		assertEquals("VF", one.getPriority().getString(true));
		assertEquals("BK-1", one.getClientMsgKey().getString(true));
		assertEquals("YN03ck1200603BR1", one.getBridgeTag().getString(true));

		assertTrue(handler.enqueItaSendQue(bridgeReq(2, 1), new IBPduItaReq()));
		assertEquals("F", take(fast).getPriority().getString(true));

		// 602 recipients, one not in use: 300 + 300 + 1, numbered by list position
		assertTrue(handler.enqueItaSendQue(bridgeReq(1, 602), new IBPduItaReq()));
		// 601 recipients in use split into chunks of 300, 300 and 1.
		assertEquals(3, slow.getSize());
		IBPduItaReq first = take(slow);
		assertEquals(300, first.getRecipientSize());
		// Orders are 1-based list positions. Positions 0 to 4 hold orders 1 to 5; the unused sixth
		// is skipped, so position 5 holds order 7.
		assertEquals(7, first.getRecipientInfoList().elementAt(5).getRecipientOrder());
		assertEquals(300, take(slow).getRecipientSize());
		IBPduItaReq last = take(slow);
		assertEquals(1, last.getRecipientSize());
		// The first two chunks take 600 of the 601 in use, leaving the 602nd listed recipient.
		assertEquals(602, last.getRecipientInfoList().elementAt(0).getRecipientOrder());
		// The bridge tag is copied into every chunk, the last one included.
		assertEquals("YN03ck1200603BR1", last.getBridgeTag().getString(true));

		EMBPduItaReq blocked = bridgeReq(2, 1);
		blocked.setBlocked(true);
		EMBPduItaReq reserved = bridgeReq(3, 2);
		reserved.setReservedYn(true);
		// Both calls return true even though neither is queued.
		assertTrue(handler.enqueItaSendQue(blocked, new IBPduItaReq()));
		assertTrue(handler.enqueItaSendQue(reserved, new IBPduItaReq()));
		// The earlier takes emptied fast and real, so these nulls show the blocked and the
		// reserved request were dropped.
		assertNull(fast.getFromHead(0));
		assertNull(real.getFromHead(0));
	}
}
