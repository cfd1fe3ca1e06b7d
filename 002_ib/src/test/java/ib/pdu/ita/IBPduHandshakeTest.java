/*
 * Round-trips the sign-in and session PDUs. Each one is encoded, its 8-byte header checked, and
 * its body decoded into a fresh object whose getters must return what was set. receive does the
 * header check and body hand-off for every case, so each test only sets fields and compares them.
 * Cut-short input and a request missing its key must throw PduException. A response holding only
 * its code must decode with empty defaults.
 */
package ib.pdu.ita;

import static org.junit.jupiter.api.Assertions.*;

import ib.frame.exception.PduException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Sign-in and session handshake: each PDU encoded by one side is decoded by the other, as the
 * agent and the stand-in servers do.
 */
class IBPduHandshakeTest {

	/** header check, then the body handed to a fresh PDU the way the handlers do */
	private static <T extends IBPdu> T receive(byte[] wire, int type, T pdu) throws PduException {
		// The header is two big-endian ints: the type the caller expects, then the body length,
		// which must equal the wire length minus 8.
		ByteBuffer h = ByteBuffer.wrap(wire);
		assertEquals(type, h.getInt());
		assertEquals(wire.length - 8, h.getInt());
		// Header and body are set separately, and decodePacket must report success.
		pdu.setHeader(type, wire.length - 8);
		pdu.setBodyBuf(wire, 8, wire.length - 8);
		assertTrue(pdu.decodePacket());
		return pdu;
	}

	@Test
	void publicKeyAndRunInfoRoundTrip() throws Exception {
		IBPduPublicKeyRes pk = new IBPduPublicKeyRes();
		// A 300-byte key checks that long values come back whole; the negative random value checks
		// that signed ints survive.
		pk.setPublicKey(new byte[300]);
		pk.setRandomValue(-42);
		pk.setServerTime(1700000000);
		IBPduPublicKeyRes pk2 = receive(pk.encodePacket(), 16908290, new IBPduPublicKeyRes());
		assertEquals(300, pk2.getPublicKey().getValue().length);
		assertEquals(-42, pk2.getRandomValue());
		assertEquals(1700000000, pk2.getServerTime());

		IBPduRunInfoReq req = new IBPduRunInfoReq(new byte[32]);
		req.setSymmetricalKey(new byte[] { 1, 2, 3 });
		req.setClientId("itaclient");
		req.setCI_RV_ST(new byte[256]);
		req.setLastBlock("itaclient.block.20240105");
		// Values set with a trailing NUL come back without it; values set without one come back
		// unchanged.
		req.setMacAddress("AA-BB-CC-DD-EE-FF\0");
		req.setPduVersion("1.48\0");
		req.setItaInstallPath("/opt/ita/.\0");
		IBPduRunInfoReq got = receive(req.encodePacket(), 16973825, new IBPduRunInfoReq());
		assertArrayEquals(new byte[] { 1, 2, 3 }, got.getSymmetricalKey());
		assertEquals("itaclient", got.getClientId());
		assertEquals(256, got.getCI_RV_ST().length);
		assertEquals("itaclient.block.20240105", got.getLastBlock());
		assertEquals("AA-BB-CC-DD-EE-FF", got.getMacAddress());
		assertEquals("1.48", got.getPduVersion());
		assertEquals("/opt/ita/.", got.getItaInstallPath());
		// The IP address was never set and decodes as null.
		assertNull(got.getIpAddress());

		IBPduRunInfoReq noKey = new IBPduRunInfoReq(new byte[32]);
		noKey.setClientId("itaclient");
		// With only a client id set, encodePacket throws instead of writing the PDU.
		assertThrows(PduException.class, noKey::encodePacket);
	}

	@Test
	void runInfoResponseCarriesGatewaysAndBlockFileOrOnlyACode() throws Exception {
		IBPduRunInfoRes res = new IBPduRunInfoRes();
		res.setAuthResCode(1000);
		res.setCntSessionIta((short) 2);
		res.setCntSessionReport((short) 1);
		res.setRsAddressList(new ArrayList<String>(Arrays.asList("127.0.0.1:19200", "127.0.0.1:19201")));
		res.setUseIta(true);
		res.setCryptoMethod((short) 1001);
		res.setCryptoKeySize((short) 32);
		// Block file name and content are set together, and getChangeBlockInfo reads true after
		// decode.
		res.setBlockInfo("itaclient.block.20240105", "ita:01012345678\ncb:^02.*\n".getBytes());
		IBPduRunInfoRes got = receive(res.encodePacket(), 16973826, new IBPduRunInfoRes());
		assertEquals(1000, got.getAuthResCode());
		assertEquals(2, got.getCntSessionIta());
		assertEquals(1, got.getCntSessionReport());
		assertEquals(Arrays.asList("127.0.0.1:19200", "127.0.0.1:19201"), got.getRsAddressList());
		assertTrue(got.getUseIta());
		assertEquals(1001, got.getCryptoMethod());
		assertEquals(32, got.getCryptoKeySize());
		assertTrue(got.getChangeBlockInfo());
		assertEquals("itaclient.block.20240105", got.getBlockFileName());
		// The content comes back byte for byte, newlines included.
		assertEquals("ita:01012345678\ncb:^02.*\n", new String(got.getBlockContent()));

		// a refusal may carry the code alone
		byte[] refusal = ByteBuffer.allocate(12).putInt(16973826).putInt(4).putInt(1001).array();
		IBPduRunInfoRes no = receive(refusal, 16973826, new IBPduRunInfoRes());
		assertEquals(1001, no.getAuthResCode());
		// Fields absent from the body decode to false and to an empty list rather than null.
		assertFalse(no.getUseIta());
		assertFalse(no.getChangeBlockInfo());
		assertTrue(no.getRsAddressList().isEmpty());
	}

	@Test
	void authClientRoundTrip() throws Exception {
		IBPduAuthClientReq req = new IBPduAuthClientReq(new byte[32]);
		// A 256-byte key and a 2-byte value show that the field lengths travel on the wire.
		req.setSymmetricalKey(new byte[256]);
		req.setClientId("itaclient");
		req.setCI_RV_ST(new byte[] { 9, 8 });
		req.setCryptoMethod((short) 1002);
		req.setCryptoKeySize((short) 16);
		req.setSessionType("MTR");
		req.setPduVersion("1.48");
		req.setItaVersion("Version 1.1.4");
		req.setSessionCharset("UTF-8");
		IBPduAuthClientReq got = receive(req.encodePacket(), 16908291, new IBPduAuthClientReq());
		assertEquals("itaclient", got.getClientId());
		assertEquals(256, got.getSymmetricalKey().length);
		assertArrayEquals(new byte[] { 9, 8 }, got.getCI_RV_ST());
		assertEquals(1002, got.getCryptoMethod());
		assertEquals(16, got.getCryptoKeySize());
		assertEquals("MTR", got.getSessionType());
		assertEquals("Version 1.1.4", got.getItaVersion());
		assertEquals("UTF-8", got.getSessionCharset());

		IBPduAuthClientRes res = new IBPduAuthClientRes();
		res.setAuthClientRes(1002);
		assertEquals(1002, receive(res.encodePacket(), 16908292, new IBPduAuthClientRes()).getAuthClientRes());

		// The first 20 bytes are the 8-byte header plus 12 body bytes, too few for this request's
		// fields.
		byte[] cut = Arrays.copyOf(req.encodePacket(), 20);
		IBPduAuthClientReq part = new IBPduAuthClientReq();
		part.setBodyBuf(cut, 8, 12);
		assertThrows(PduException.class, part::decodePacket);
	}
}
