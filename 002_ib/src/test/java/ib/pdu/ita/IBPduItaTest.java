/*
 * Round-trips the talk PDUs. A request is encoded as a send-queue record and decoded as the
 * gateway reads it. A talk response is checked with and without its key in first place. A report
 * is encoded and read back from its raw bytes, and the report ack is compared byte by byte with a
 * hand-built buffer. request() builds a new, fully filled request on each call. Decoding takes the
 * header ints, passes the body to setBodyBuf and calls decodePacket; several cases skip the header
 * and decode the body alone.
 */
package ib.pdu.ita;

import static org.junit.jupiter.api.Assertions.*;

import ib.frame.exception.PduException;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * Talk request -> send-queue bytes -> gateway decode; talk response with its mandatory key;
 * report -> raw queue record; report ack.
 */
class IBPduItaTest {

	/**
	 * Every optional field is set so the gateway-side test covers each one. Strings carry a
	 * trailing NUL, which getString(true) drops.
	 */
	private static IBPduItaReq request() {
		IBPduItaReq req = new IBPduItaReq();
		req.setClientMsgKey("mt-1\0");
		req.setSubject("subj\0");
		req.setContentType(1001);
		req.setContent("hello\0");
		req.setCallback("0212345678\0");
		IBPduRecipientInfo ri = new IBPduRecipientInfo("UTF-8");
		ri.setRecipientOrder(0);
		ri.setRecipientNum("01012345678\0");
		ri.setRecipientNet(2);
		ri.setCountryCode("82");
		// Two replace words on the only recipient; the decoded word count is taken from them.
		ri.addReplaceWords("w1");
		ri.addReplaceWords("w2");
		req.addRecipient(ri);
		req.setTtl(1000003600);
		req.setPriority("S");
		// Carrier -1 and a NUL-ended key, which the decoded list keeps NUL and all.
		req.addAttachFileKey(-1, "att\0");
		req.setItaTag("{\"Db Index\":\"1\"}");
		req.setCryptoYn(true);
		return req;
	}

	@Test
	void talkRequestDecodesOnTheGatewaySide() throws Exception {
		// With crypto on and method 1001, the record's first byte is 'Y'.
		byte[] rec = request().encodePacket(1001);
		assertEquals('Y', rec[0]);
		// Bytes 1 to 8 are the header: the type, then the length of everything after the 9-byte
		// prefix.
		ByteBuffer h = ByteBuffer.wrap(rec, 1, 8);
		assertEquals(16908293, h.getInt());
		assertEquals(rec.length - 9, h.getInt());

		// the gateway gets the record without its flag byte
		IBPduItaReq gw = new IBPduItaReq();
		gw.setHeader(ByteBuffer.wrap(rec, 1, 4).getInt(), rec.length - 9);
		gw.setBodyBuf(rec, 9, rec.length - 9);
		gw.decodePacket();
		assertEquals("mt-1", gw.getClientMsgKey().getString(true));
		assertEquals("subj", gw.getSubject().getString(true));
		assertEquals(1001, gw.getContentType());
		assertEquals("hello", gw.getContent().getString(true));
		assertEquals("0212345678", gw.getCallback().getString(true));
		assertEquals(1000003600, gw.getTtl().getInt());
		assertEquals("S", gw.getPriority().getString(true));
		assertEquals(2, gw.getWordCnt().getInt());		// derived from the first recipient
		assertEquals("{\"Db Index\":\"1\"}", gw.getItaTag().getString(true));
		assertEquals("att\0", gw.getAttachFileKeyList().get(0).getKey());
		IBPduRecipientInfo ri = gw.getRecipientInfoList().get(0);
		assertEquals("01012345678", ri.getRecipientNum().getString(true));
		assertEquals(2, ri.getRecipientNet().getShort());
		assertEquals("82", ri.getCountryCode().getString(true));
		assertEquals("w1", ri.getReplaceWords().get(0));
		assertEquals("w2", ri.getReplaceWords().get(1));
		// getSendBuf holds the record without its flag byte.
		assertArrayEquals(java.util.Arrays.copyOfRange(rec, 1, rec.length), gw.getSendBuf());
	}

	@Test
	void talkRequestFlagAndMandatoryFields() throws Exception {
		assertEquals('N', request().encodePacket(1000)[0]);	// no crypto method: never wrapped
		IBPduItaReq plain = request();
		plain.setCryptoYn(false);
		// Method 1001 alone does not set the flag; cryptoYn must be true as well.
		assertEquals('N', plain.encodePacket(1001)[0]);

		IBPduItaReq req = new IBPduItaReq();
		// An empty request fails with E906. Once key, subject, content and callback are set and
		// nothing else, it fails with E901.
		PduException e = assertThrows(PduException.class, () -> req.encodePacket(1000));
		assertEquals("E906", e.getCode());
		req.setClientMsgKey("k\0");
		req.setSubject("s\0");
		req.setContent("c\0");
		req.setCallback("cb\0");
		e = assertThrows(PduException.class, () -> req.encodePacket(1000));
		assertEquals("E901", e.getCode());
	}

	private static ByteBuffer response(int code, String rsId, int keyTag, String key) {
		// Room for the code, a 20-byte RS id and the key TLV (4-byte tag, 2-byte length, key),
		// plus spare bytes that the caller fills.
		ByteBuffer b = ByteBuffer.allocate(4 + 20 + 6 + key.length() + 8 + 13 + 3);
		// The RS id is padded with zeros to 20 bytes.
		b.putInt(code).put(java.util.Arrays.copyOf(rsId.getBytes(), 20));
		b.putInt(keyTag).putShort((short) key.length()).put(key.getBytes());
		return b;
	}

	@Test
	void talkResponseNeedsTheKeyFirstAndReadsAttachKeys() throws Exception {
		IBPduAttachFileKeys keys = new IBPduAttachFileKeys();
		keys.add(5, "k1\0");
		byte[] kb = keys.encodePacket();
		ByteBuffer b = response(1000, "RS01", 25296897, "mt-1\0");
		// Attach keys follow as a TLV with a 4-byte length holding the encoded key list.
		b.putInt(25296948).putInt(kb.length).put(kb);
		b.put(new byte[] { 0, 0, 1 });		// a tag cut short ends the optional part
		IBPduItaRes res = new IBPduItaRes();
		// The length given is the bytes actually written, not the buffer's capacity.
		res.setHeader(16908294, b.position());
		res.setBodyBuf(b.array(), 0, b.position());
		assertTrue(res.decodePacket());
		assertEquals(1000, res.getItaResCode());
		assertEquals("RS01", res.getRsId());
		assertEquals("mt-1", res.getClientMsgKey());
		assertEquals(5, res.getAttachFileKeyList().get(0).getCarrier());

		// Same body, but a different tag in the key's position, so decode must throw.
		ByteBuffer bad = response(1000, "RS01", 25296898, "mt-1\0");
		IBPduItaRes res2 = new IBPduItaRes();
		res2.setBodyBuf(bad.array(), 0, bad.position());
		assertThrows(PduException.class, res2::decodePacket);
	}

	@Test
	void reportIsQueuedRawAndAcked() throws Exception {
		IBPduItaReportReq rpt = new IBPduItaReportReq();
		rpt.setReportType(1003);
		rpt.setItaReportCodeIB("1000");
		rpt.setRsId("RS01");
		rpt.setClientMsgKey("mt-1\0");
		rpt.setRecipientOrder(0);
		rpt.setRecipientNum("01012345678\0");
		rpt.setDateRslt(1700000000000L);	// milliseconds, whole seconds on the wire
		rpt.setItaTag("{\"Db Index\":\"1\"}");
		rpt.setItaResCnt(2);
		byte[] wire = rpt.encodePacket();

		IBPduItaReportReq got = new IBPduItaReportReq();
		got.setHeader(ByteBuffer.wrap(wire).getInt(), wire.length - 8);
		got.setBodyBuf(wire, 8, wire.length - 8);
		got.decodePacket();
		assertArrayEquals(wire, got.getSendBuf());	// the raw record queued by RPTReceiver
		assertEquals(1003, got.getReportType());
		assertEquals("1000", got.getItaReportCodeIB());
		assertEquals("RS01", got.getRsId());
		assertEquals("01012345678", got.getRecipientNum().getString(true));
		assertEquals(1700000000000L, got.getDateRslt());	// milliseconds after decode
		assertEquals(2, got.getItaResCnt());

		// Distributor reuses one object: clear, then the next record
		got.clear();
		got.setHeader(16908297, wire.length - 8);
		got.setBodyBuf(wire, 8, wire.length - 8);
		got.decodePacket();
		assertEquals("mt-1", got.getClientMsgKey().getString(true));

		IBPduItaReportRes ack = new IBPduItaReportRes();
		ack.setItaResCode(1000);
		ack.setRsId(got.getRsId());
		ack.setClientMsgKey("mt-1\0");
		byte[] a = ack.encodePacket();
		// Body length is 4 + 20 + 6 + 5 = 35: code, RS id, and a key TLV of 4-byte tag, 2-byte
		// length and 5 key bytes.
		ByteBuffer exp = ByteBuffer.allocate(8 + 4 + 20 + 6 + 5);
		exp.putInt(16908298).putInt(35).putInt(1000).put(java.util.Arrays.copyOf("RS01".getBytes(), 20));
		exp.putInt(25296897).putShort((short) 5).put("mt-1\0".getBytes());
		assertArrayEquals(exp.array(), a);

		IBPduItaReportRes back = new IBPduItaReportRes();
		// Decoding from offset 8 skips the header, which is never set here.
		back.setBodyBuf(a, 8, a.length - 8);
		back.decodePacket();
		assertEquals("mt-1", back.getClientMsgKey().getString(true));
	}

	@Test
	void reportAckCarriesAMultibyteKeyAndReadsBackAShortRsId() throws Exception {
		IBPduItaReportRes ack = new IBPduItaReportRes();
		ack.setItaResCode(1000);
		ack.setRsId("RS01");
		// A key with non-ASCII characters, whose encoded length is larger than its char count,
		// must still decode back whole.
		ack.setClientMsgKey("키-1\0");
		byte[] a = ack.encodePacket();
		IBPduItaReportRes back = new IBPduItaReportRes();
		back.setBodyBuf(a, 8, a.length - 8);
		back.decodePacket();
		assertEquals("키-1", back.getClientMsgKey().getString(true));
		// An RS id shorter than 20 bytes comes back without its zero padding.
		assertEquals("RS01", back.getRsId());

		IBPduItaReq req = request();
		req.setClientMsgKey("키-1\0");
		// The same key passes through the talk request record, decoded from byte 9 with no header
		// set.
		byte[] rec = req.encodePacket(1000);
		IBPduItaReq gw = new IBPduItaReq();
		gw.setBodyBuf(rec, 9, rec.length - 9);
		gw.decodePacket();
		assertEquals("키-1", gw.getClientMsgKey().getString(true));
	}

	@Test
	void reportDateInMillisecondsGoesAsSecondsAndComesBack() throws Exception {
		long now = System.currentTimeMillis();
		IBPduItaReportReq rpt = new IBPduItaReportReq();
		rpt.setReportType(1003);
		rpt.setItaReportCodeIB("1000");
		rpt.setRsId("RS01");
		rpt.setClientMsgKey("mt-1\0");
		rpt.setRecipientOrder(0);
		rpt.setRecipientNum("01012345678\0");
		rpt.setDateRslt(now);
		byte[] wire = rpt.encodePacket();
		IBPduItaReportReq got = new IBPduItaReportReq();
		got.setBodyBuf(wire, 8, wire.length - 8);
		got.decodePacket();
		// Milliseconds below the whole second are dropped on the wire. For example, 1700000000123
		// comes back as 1700000000000, which is now / 1000 * 1000.
		assertEquals(now / 1000 * 1000, got.getDateRslt());
	}
}
