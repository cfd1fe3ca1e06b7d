/*
 * Checks that FailProcessor, given a request that carries a bridge tag, writes one failure report
 * per recipient to the report queue of the bridge named in the tag. sentRequest encodes a request
 * as a send-queue record and decodes it again, the way the Sender does, so the tag passes through
 * the wire format. The test points the agent's report queue at a test-only name and builds a new
 * queue factory before use, then restores the name and the factory afterwards.
 */
package ib.ita.worker.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.factory.BridgeQueFactory;
import ib.frame.collection.factory.ItaQueFactory;
import ib.frame.conf.IBConfiguration;
import ib.frame.util.ByteUtil;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.ita.IBPduItaReq;
import ib.pdu.ita.IBPduRecipientInfo;
import ib.pdu.util.EMBPduBuilder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Runs with the module dir as working dir (conf/ita.cf); the queues get test-only names under que/
 * and are removed afterwards.
 */
class FailProcessorTest
{
	/** A bridge-tagged request as the Sender decodes it from its send-queue record. */
	static IBPduItaReq sentRequest(String bridgeTag, int recipients) throws Exception
	{
		IBPduItaReq req = new IBPduItaReq();
		req.setClientMsgKey("BK-7\0");
		req.setSubject("subject\0");
		req.setContent("content\0");
		req.setCallback("0212345678\0");
		// Each recipient gets its own number and an order counted from 1, so a request with two
		// recipients yields two reports.
		for (int i = 0; i < recipients; i++)
		{
			IBPduRecipientInfo info = new IBPduRecipientInfo();
			info.setRecipientOrder(i + 1);
			info.setRecipientNum("0101234567" + i + "\0");
			req.addRecipient(info);
		}
		req.setBridgeTag(bridgeTag);
		// The record starts with a one-byte flag. The header ints sit at offsets 1 and 5, and the
		// body begins at offset 9.
		byte[] data = req.encodePacket(1000);

		IBPduItaReq sent = new IBPduItaReq();
		sent.setHeader(ByteUtil.getInt(data, 1), ByteUtil.getInt(data, 5));
		sent.setBodyBuf(data, 9, data.length - 9);
		sent.decodePacket();
		return sent;
	}

	@Test
	void localFailureOfBridgeRequestLandsOnBridgeReportQueue() throws Exception
	{
		Properties p = IBConfiguration.getInstance("ita.cf").getProperties();
		String saved = p.getProperty("que.name.rpt");
		p.setProperty("que.name.rpt", "ut_bridge_rpt");
		// mkdirs returns false when que/ already exists. Only a directory created here is removed
		// afterwards.
		boolean madeQueDir = new File("que").mkdirs();
		new ItaQueFactory();
		// The finally block deletes this queue's file, que/eb_recv_rslt_UTBR9.que.
		IBFlexNIOQue ebQue = BridgeQueFactory.getBridgeReportQueInstance("UTBR9");
		try
		{
			FailProcessor fp = new FailProcessor(1, false);
			// the tag as IBPduItaReq.makeBridgeTag writes it, once with rslt_recv_yn and once without
			fp.processFail(sentRequest("YN03ck1200302CC2017Y2013012006" + "05UTBR9", 2), "E901", "");
			fp.processFail(sentRequest("Y03ck1200605UTBR9", 1), "E902", "");

			// Three reports in all: two for the first request's recipients and one for the second
			// request.
			assertEquals(3, ebQue.getSize());
			String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
			for (String code : new String[] { "E901", "E901", "E902" })
			{
				byte[] rec = ebQue.getFromHead(0);
				// Each record must decode as a bridge MT report for UTBR9 and re-encode to exactly
				// the same bytes.
				EMBPduMtReportReq rpt = (EMBPduMtReportReq) new EMBPduBuilder().decodePdu(ByteBuffer.wrap(rec));
				assertEquals("UTBR9", rpt.getBridgeId());
				assertArrayEquals(rec, rpt.encode().array());
				// The failure code given to processFail appears in the record right after the text
				// 0004.
				assertTrue(new String(rec, StandardCharsets.UTF_8).contains("0004" + code));
				// dateSent and dateRslt, both today
				assertTrue(new String(rec, StandardCharsets.UTF_8).matches("(?s).*0014" + today + "\\d{6}0014" + today + "\\d{6}.*"));
			}
		}
		finally
		{
			ebQue.close();
			ItaQueFactory.getItaRptQueInstance(0).close();
			new File("que/eb_recv_rslt_UTBR9.que").delete();
			new File("que/ut_bridge_rpt0.que").delete();
			if (madeQueDir)
			{
				new File("que").delete();
			}
			// Restores the previous value, or removes the key if there was none, so later tests
			// see the shipped queue name.
			if (saved == null) p.remove("que.name.rpt");
			else p.setProperty("que.name.rpt", saved);
			new ItaQueFactory();
		}
	}
}
