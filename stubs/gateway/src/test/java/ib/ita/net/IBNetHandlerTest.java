package ib.ita.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.crypto.IBCipherWrapper;
import ib.pdu.ita.IBPduAuthClientReq;
import ib.pdu.ita.IBPduItaReportReq;
import ib.pdu.ita.IBPduItaReportRes;
import ib.pdu.ita.IBPduItaReq;
import ib.pdu.ita.IBPduItaRes;
import ib.pdu.ita.IBPduPublicKeyRes;
import ib.pdu.ita.IBPduRecipientInfo;
import ib.pdu.ita.IBPduRunInfoReq;
import ib.pdu.ita.IBPduRunInfoRes;
import ib.stub.gateway.GatewayStub;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The agent's sign-in and gateway sessions through its own handlers, against the stand-in servers (stubs/gateway).
 */
class IBNetHandlerTest {

	static final int SIGNIN_PORT = 19111;
	static final int GATEWAY_PORT = 19211;

	@TempDir
	static Path dir;
	static GatewayStub stub;
	static KeyPair client;
	static byte[] blockContent = "ita:01000000007\n".getBytes();

	@BeforeAll
	static void startStandIn() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		client = kpg.generateKeyPair();
		Files.write(dir.resolve("itaclient_pub.der"), client.getPublic().getEncoded());
		Files.write(dir.resolve("block.txt"), blockContent);
		File cf = dir.resolve("stub.cf").toFile();
		Files.write(cf.toPath(), ("signin.port = " + SIGNIN_PORT + "\ngateway.port = " + GATEWAY_PORT
				+ "\ngateway.address = 127.0.0.1:" + GATEWAY_PORT + "\nclient.itaclient = itaclient_pub.der\n"
				+ "crypto.method = 1001\ncrypto.keysize = 32\nsession.cnt.ita = 3\nsession.cnt.report = 1\n"
				+ "block.file = block.txt\nrefuse.01000000009 = 3008\n").getBytes());
		stub = new GatewayStub(cf);
		stub.start();
	}

	@AfterAll
	static void stopStandIn() {
		stub.stop();
	}

	/** The sign-in as Controller.requestAuth runs it. */
	static IBPduRunInfoRes signIn(String id, byte[] privateKey) throws Exception {
		IBNetAuthHandler h = new IBNetAuthHandler("127.0.0.1", SIGNIN_PORT);
		try {
			h.connect();
			h.requestPublicKey();
			IBPduPublicKeyRes pk = h.receivePublicKey();
			IBCipherWrapper w = new IBCipherWrapper();
			w.init(privateKey, pk.getPublicKey().getValue(), 0);
			w.makeDigitalEnv((id + "_" + pk.getRandomValue() + "_" + pk.getServerTime()).getBytes());
			h.setSK(w.getSK());
			IBPduRunInfoReq req = new IBPduRunInfoReq(w.getSK());
			req.setSymmetricalKey(w.getEncSK());
			req.setClientId(id);
			req.setCI_RV_ST(w.getSignedCI_RV_ST());
			req.setLastBlock(id + ".block.20240101");
			h.sendAuth(req);
			return h.receiveAuth();
		} finally {
			h.close();
		}
	}

	@Test
	void signInHandsOutRunInfo() throws Exception {
		IBPduRunInfoRes res = signIn("itaclient", client.getPrivate().getEncoded());
		assertEquals(1000, res.getAuthResCode());
		assertEquals(Arrays.asList("127.0.0.1:" + GATEWAY_PORT), res.getRsAddressList());
		assertEquals(3, res.getCntSessionIta());
		assertEquals(1, res.getCntSessionReport());
		assertEquals(1001, res.getCryptoMethod());
		assertTrue(res.getUseIta());
		assertTrue(res.getChangeBlockInfo());
		assertTrue(res.getBlockFileName().startsWith("itaclient.block."));
		assertArrayEquals(blockContent, res.getBlockContent());
	}

	@Test
	void refusedSignIn() throws Exception {
		assertEquals(1001, signIn("nobody", client.getPrivate().getEncoded()).getAuthResCode());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		assertEquals(1002, signIn("itaclient", kpg.generateKeyPair().getPrivate().getEncoded()).getAuthResCode());
	}

	/** Public key and auth client exchange as Sender / RPTReceiver run it; returns the auth code. */
	static int authenticate(IBNetRsHandler h, String sessionType, int method) throws Exception {
		h.connect(30000);
		h.requestPublicKey();
		IBPduPublicKeyRes pk = h.receivePublicKey();
		IBCipherWrapper w = new IBCipherWrapper();
		w.init(client.getPrivate().getEncoded(), pk.getPublicKey().getValue(), 32);
		w.makeDigitalEnv(("itaclient_" + pk.getRandomValue() + "_" + pk.getServerTime()).getBytes());
		h.setCryptoInfo(w.getSK(), method);
		IBPduAuthClientReq req = new IBPduAuthClientReq(w.getSK());
		req.setSymmetricalKey(w.getEncSK());
		req.setClientId("itaclient");
		req.setCI_RV_ST(w.getSignedCI_RV_ST());
		req.setCryptoMethod((short) method);
		req.setCryptoKeySize((short) 32);
		req.setSessionType(sessionType);
		h.setPAuthClientReq(req);
		h.sendAuth();
		h.receiveAuth();
		return h.getPAuthClientRes().getAuthClientRes();
	}

	static byte[] talkRequest(String key, String recipient, int method) throws Exception {
		IBPduItaReq req = new IBPduItaReq();
		req.setCryptoYn(true);
		req.setClientMsgKey(key);
		req.setSubject("subject");
		req.setContent("hello");
		req.setCallback("0212345678");
		IBPduRecipientInfo r = new IBPduRecipientInfo();
		r.setRecipientOrder(1);
		r.setRecipientNum(recipient);
		req.addRecipient(r);
		req.setItaTag("{\"Db Index\":\"0\"}");
		return req.encodePacket(method);
	}

	@ParameterizedTest
	@ValueSource(ints = { 1000, 1001, 1002 })
	void sessionsSendReceiveAndPing(int method) throws Exception {
		IBNetSendHandler mts = new IBNetSendHandler("127.0.0.1", GATEWAY_PORT);
		IBNetRecvHandler mtr = new IBNetRecvHandler("127.0.0.1", GATEWAY_PORT);
		try {
			assertEquals(1000, authenticate(mts, "MTS", method));
			assertEquals(1000, authenticate(mtr, "MTR", method));
			assertTrue(mts.ping());

			String key = "K" + method;
			byte[] data = talkRequest(key, "01000000001", method);
			assertEquals(method == 1000 ? 'N' : 'Y', (char) data[0]);
			mts.send(data);
			mts.receive();
			assertEquals(16908294, mts.getPduType());
			IBPduItaRes res = mts.getPItaRes();
			assertEquals(1000, res.getItaResCode());
			assertEquals(key, res.getClientMsgKey());

			mts.send(talkRequest(key + "r", "01000000009", method));
			mts.receive();
			assertEquals(3008, mts.getPItaRes().getItaResCode());

			// the report of the accepted request only, then the ack and an idle ping
			assertTrue(mtr.receive());
			IBPduItaReportReq rpt = mtr.getPItaReportReq();
			assertNotNull(rpt);
			assertEquals(key, rpt.getClientMsgKey().getString(true));
			assertEquals("01000000001", rpt.getRecipientNum().getString(true));
			assertEquals(res.getRsId(), rpt.getRsId());
			assertEquals("{\"Db Index\":\"0\"}", rpt.getItaTag().getString(true));
			assertArrayEquals(Arrays.copyOf(rpt.getSendBuf(), 4), new byte[] { 1, 2, 0, 9 });
			IBPduItaReportRes ack = new IBPduItaReportRes();
			ack.setItaResCode(1000);
			ack.setRsId(rpt.getRsId());
			ack.setClientMsgKey(rpt.getClientMsgKey().getString(true) + "\0");
			mtr.send(ack.encodePacket());
			assertEquals(16908304, mtr.iping());
			assertEquals(null, mtr.getPItaReportReq());
		} finally {
			mts.close();
			mtr.close();
		}
	}

	/** A talk response whose 8-byte header comes in two reads of 5 and 3 bytes is read whole. */
	@Test
	void receiveReadsAHeaderThatComesInPieces() throws Exception {
		ByteBuffer b = ByteBuffer.allocate(8 + 4 + 20 + 6 + 3);
		b.putInt(16908294).putInt(b.capacity() - 8).putInt(1000).put(Arrays.copyOf("RS01".getBytes(), 20));
		b.putInt(25296897).putShort((short) 3).put("K1\0".getBytes());
		IBNetSendHandler mts = new IBNetSendHandler();
		mts.dis = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(b.array())) {
			@Override
			public int read(byte[] buf, int off, int len) throws IOException {
				return super.read(buf, off, Math.min(len, 5));
			}
		});
		mts.receive();
		assertEquals(1000, mts.getPItaRes().getItaResCode());
		assertEquals("K1", mts.getPItaRes().getClientMsgKey());
	}
}
