/*
 * Checks that EMBPduBuilder.decodePdu picks the PDU class from the header type, whether it reads
 * from a ByteBuffer, an InputStream or a non-blocking channel with a timeout, and that re-encoding
 * the result gives back the same bytes. The crypto test puts AES-256 or SEED cipher text of an
 * encoded ITA request behind a 20-byte ASCII header: eight characters, then the body length as 12
 * digits. Decoding it needs the key and a method number. It also checks that an unknown type, a
 * short body and a non-digit length are refused.
 */
package ib.pdu.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.crypto.IBSymmAES256Cipher;
import ib.frame.crypto.IBSymmSEEDCipher;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.bridge.internal.EBCPduPingReq;
import ib.pdu.bridge.socket.EMBPduAttachMmsFileKeys;
import ib.pdu.bridge.socket.EMBPduItaReq;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.bridge.socket.EMBPduRecipientInfo;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EMBPduBuilderTest
{
	/**
	 * 32 ASCII bytes; the key-length check cuts this to 16 bytes to get INVALID KEY LENGTH.
	 */
	static final byte[] KEY = "0123456789abcdef0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Fills every field of a bridge ITA request, including non-ASCII content and one attach file
	 * key, and returns its encoded bytes as the reference frame that each decode must reproduce.
	 */
	static byte[] itaReq() throws Exception
	{
		EMBPduItaReq req = new EMBPduItaReq();
		req.setBridgeKey("BK-1");
		req.setPriority(2);
		req.setContentType(1008);
		req.setSubject("subject");
		req.setContent("안녕하세요 #{name}");
		req.setCallback("0212345678");
		req.setDateClientReq("20261212100000");
		req.setBridgeTag("YN03ck1200603BR1");
		req.addRecipientInfo(new EMBPduRecipientInfo(true, "01012345678", Arrays.asList("Kim")));
		EMBPduAttachMmsFileKeys keys = new EMBPduAttachMmsFileKeys();
		keys.addAttachFileKey("BR1_1_c@a.jpg");
		req.setAttachFileKeys(keys);
		return req.encode().array();
	}

	static byte[] ascii(String s)
	{
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	void decodesByHeaderTypeFromBufferStreamAndChannel() throws Exception
	{
		byte[] ita = itaReq();
		BridgePdu pdu = new EMBPduBuilder().decodePdu(ByteBuffer.wrap(ita));
		assertTrue(pdu instanceof EMBPduItaReq);
		// Comparing the re-encoded bytes checks that every field survived decoding, not only the
		// class.
		assertArrayEquals(ita, ((EMBPduItaReq) pdu).encode().array());
		// A header-only frame whose 12-digit length is zero decodes with no body bytes at all.
		assertTrue(new EMBPduBuilder().decodePdu(ByteBuffer.wrap(ascii("90060001000000000000"))) instanceof EBCPduPingReq);

		EMBPduMtReportReq rpt = new EMBPduMtReportReq();
		rpt.setBridgeTag("YN03ck1200603BR1");
		rpt.setReportType(2);
		rpt.setMtReportcode("1000");
		byte[] rptBytes = rpt.encode().array();
		pdu = new EMBPduBuilder().decodePdu(new ByteArrayInputStream(rptBytes));
		assertArrayEquals(rptBytes, ((EMBPduMtReportReq) pdu).encode().array());
		// The bridge id comes from the bridge tag set above, whose last three characters are BR1.
		assertEquals("BR1", ((EMBPduMtReportReq) pdu).getBridgeId());

		// channel with a timeout: a whole PDU decodes, a header without its body times out
		Pipe pipe = Pipe.open();
		// Non-blocking, so a decode with a timeout can give up instead of waiting forever; the
		// second decode relies on this to throw NetException.
		pipe.source().configureBlocking(false);
		pipe.sink().write(ByteBuffer.wrap(ita));
		assertTrue(new EMBPduBuilder().decodePdu(pipe.source(), 2000) instanceof EMBPduItaReq);
		// The length field ends in 10, but no body bytes are ever written, so the 300 ms read runs
		// out.
		pipe.sink().write(ByteBuffer.wrap(ascii("20040001000000000010")));
		assertThrows(NetException.class, () -> new EMBPduBuilder().decodePdu(pipe.source(), 300));
	}

	@Test
	void decryptsCryptoPduWithKey() throws Exception
	{
		byte[] ita = itaReq();
		IBSymmAES256Cipher enc = new IBSymmAES256Cipher();
		enc.init(true, KEY);
		// The header built below carries the cipher text length, not the plain length.
		byte[] cipherText = enc.doFinal(ita, 0);
		ByteBuffer crypto = ByteBuffer.allocate(20 + cipherText.length);
		// flip() resets the position to 0 so that every duplicate() reads the whole frame.
		crypto.put(ascii(String.format("40000001%012d", cipherText.length))).put(cipherText).flip();

		Pipe pipe = Pipe.open();
		pipe.source().configureBlocking(false);
		// duplicate() has its own position, so crypto stays unread for the later decodes.
		pipe.sink().write(crypto.duplicate());
		// 1001 pairs with AES-256 and the 4000 type prefix; the SEED case below pairs 1002 with
		// 4001.
		BridgePdu pdu = new EMBPduBuilder().decodePdu(pipe.source(), 2000, KEY, 1001);
		assertArrayEquals(ita, ((EMBPduItaReq) pdu).encode().array());

		IBSymmSEEDCipher seed = new IBSymmSEEDCipher();
		seed.init(true, KEY);
		cipherText = seed.doFinal(ita, 0);
		ByteBuffer seedPdu = ByteBuffer.allocate(20 + cipherText.length);
		seedPdu.put(ascii(String.format("40010001%012d", cipherText.length))).put(cipherText).flip();
		pdu = new EMBPduBuilder().decodePdu(seedPdu, KEY, 1002);
		assertArrayEquals(ita, ((EMBPduItaReq) pdu).encode().array());

		PduException e = assertThrows(PduException.class,
				() -> new EMBPduBuilder().decodePdu(crypto.duplicate(), Arrays.copyOf(KEY, 16), 1001));
		assertEquals("INVALID KEY LENGTH", e.getMessage());
		// a wrong key fails in the cipher, which surfaces as PduException
		byte[] wrong = KEY.clone();
		// Flips the lowest bit of the first key byte, so the length stays valid and only the
		// cipher can fail.
		wrong[0] ^= 1;
		assertThrows(PduException.class, () -> new EMBPduBuilder().decodePdu(crypto.duplicate(), wrong, 1001));
	}

	@Test
	void refusesUnknownTypeAndBadBodyLength()
	{
		// 1234 is no type the builder knows.
		assertThrows(PduException.class,
				() -> new EMBPduBuilder().decodePdu(ByteBuffer.wrap(ascii("12340001000000000000"))));
		// header claims 50 body bytes, 2 follow
		assertThrows(PduException.class,
				() -> new EMBPduBuilder().decodePdu(ByteBuffer.wrap(ascii("20080001000000000050ab"))));
		// The stream overload meets a non-digit in the length field.
		assertThrows(PduException.class,
				() -> new EMBPduBuilder().decodePdu(new ByteArrayInputStream(ascii("2008000100000000005x"))));
	}
}
