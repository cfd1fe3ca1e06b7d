package ib.stub.gateway;

import ib.frame.crypto.IBSymmAES256Cipher;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.IBSymmSEEDCipher;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.pdu.ita.IBHeader;
import ib.pdu.ita.IBPduPublicKeyRes;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the messaging provider's two servers, which can't be had here: the authentication (sign-in) server and the
 * gateway. One program on 127.0.0.1, from its own settings file (stub.cf), built on the agent's own PDU and cipher classes.
 * Its RSA server key pair is made in memory at start; the clients' public keys are read from the files stub.cf names.
 * <p>
 * Start: {@code java -cp "stubs/gateway/target/classes:002_ib/target/classes:002_ib/target/lib/*" ib.stub.gateway.GatewayStub stubs/gateway/stub.cf}
 */
public class GatewayStub
{
	static final Logger logger = LoggerFactory.getLogger(GatewayStub.class);

	static final int TYPE_CRYPTO_WRAPPER	= 17039361;
	static final int TYPE_PUBLIC_KEY_REQ	= 0x01020001;
	static final int TYPE_PUBLIC_KEY_RES	= 0x01020002;
	static final int TYPE_AUTH_CLIENT_REQ	= 0x01020003;
	static final int TYPE_AUTH_CLIENT_RES	= 0x01020004;
	static final int TYPE_PING_REQ			= 0x0102000F;
	static final int TYPE_PING_RES			= 16908304;
	static final int TYPE_RUN_INFO_REQ		= 0x01030001;
	static final int TYPE_RUN_INFO_RES		= 0x01030002;
	static final int TYPE_ITA_REQ			= 16908293;
	static final int TYPE_ITA_RES			= 16908294;
	static final int TYPE_REPORT			= 16908297;
	static final int TYPE_REPORT_ACK		= 16908298;

	private final Properties conf = new Properties();
	private final File baseDir;
	private final KeyPair serverKeys;
	private final SecureRandom random = new SecureRandom();
	private final Set<ServerSocket> servers = ConcurrentHashMap.newKeySet();
	private final Set<Socket> sessions = ConcurrentHashMap.newKeySet();
	/** Reports waiting for an MTR session of their client id. */
	private final Map<String, LinkedBlockingDeque<Report>> reports = new ConcurrentHashMap<String, LinkedBlockingDeque<Report>>();
	private final AtomicInteger rsSeq = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		new GatewayStub(new File(args.length > 0 ? args[0] : "stubs/gateway/stub.cf")).start();
	}

	public GatewayStub(File cf) throws IOException, GeneralSecurityException {
		try (InputStream in = new FileInputStream(cf)) {
			conf.load(in);
		}
		baseDir = cf.getAbsoluteFile().getParentFile();
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		serverKeys = kpg.generateKeyPair();
	}

	public void start() throws IOException {
		listen(getInt("signin.port", 19100), true);
		listen(getInt("gateway.port", 19200), false);
	}

	/**
	 * Closes the listeners and every open session.
	 */
	public void stop() {
		for (ServerSocket ss : servers) {
			closeQuietly(ss);
		}
		for (Socket s : sessions) {
			closeQuietly(s);
		}
	}

	private void listen(int port, final boolean signIn) throws IOException {
		final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		servers.add(ss);
		final String name = signIn ? "sign-in server" : "gateway";
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!ss.isClosed()) {
					try {
						Socket s = ss.accept();
						sessions.add(s);
						Runnable r = signIn ? new SignInSession(GatewayStub.this, s) : new GatewaySession(GatewayStub.this, s);
						new Thread(r, name + "-" + s.getPort()).start();
					} catch (IOException e) {
						if (!ss.isClosed()) {
							logger.error("{} accept fail: {}", name, e.toString());
						}
					}
				}
			}
		}, name);
		t.start();
		logger.info("{} listening on 127.0.0.1:{}", name, port);
	}

	void ended(Socket s) {
		sessions.remove(s);
		closeQuietly(s);
	}

	String get(String key, String def) {
		String v = conf.getProperty(key);
		return v == null ? def : v.trim();
	}

	int getInt(String key, int def) {
		return Integer.parseInt(get(key, Integer.toString(def)));
	}

	File file(String path) {
		File f = new File(path);
		return f.isAbsolute() ? f : new File(baseDir, path);
	}

	/**
	 * A public key response: the server's RSA public key (X.509 DER), the random value and the server time in seconds.
	 */
	byte[] publicKeyRes(int randomValue, int serverTime) throws Exception {
		IBPduPublicKeyRes res = new IBPduPublicKeyRes();
		byte[] pub = serverKeys.getPublic().getEncoded();
		res.setPublicKey(pub);
		res.setRandomValue(randomValue);
		res.setServerTime(serverTime);
		return res.encodePacket();
	}

	int nextRandom() {
		return random.nextInt() & 0x7fffffff;
	}

	/**
	 * 1000 when the id is known and the signature over "<id>_<random>_<time>" verifies with that client's public key; 1001
	 * for an unknown id, 1002 for a bad signature, 1003 when the client's key file can't be read.
	 */
	int checkClient(String clientId, byte[] signed, int randomValue, int serverTime) {
		String path = get("client." + clientId, null);
		if (path == null) {
			return 1001;
		}
		PublicKey pub;
		try {
			pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Files.readAllBytes(file(path).toPath())));
		} catch (Exception e) {
			logger.error("public key of client [{}] unreadable ({}): {}", clientId, file(path), e.toString());
			return 1003;
		}
		try {
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(pub);
			sig.update((clientId + "_" + randomValue + "_" + serverTime).getBytes());
			return sig.verify(signed) ? 1000 : 1002;
		} catch (Exception e) {
			logger.error("signature of client [{}] unreadable: {}", clientId, e.toString());
			return 1002;
		}
	}

	/**
	 * Opens the session key sent encrypted with this server's public key.
	 */
	byte[] openSK(byte[] encSK) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, serverKeys.getPrivate());
		return c.doFinal(encSK);
	}

	/**
	 * The session cipher of a crypto method (1001 AES-256, 1002 SEED), or null for 1000.
	 */
	static IBSymmAESCipher cipher(int method, boolean enc, byte[] sk) throws SysException {
		IBSymmAESCipher c = null;
		if (method == 1001) {
			c = new IBSymmAES256Cipher();
		} else if (method == 1002) {
			c = new IBSymmSEEDCipher();
		}
		if (c != null) {
			c.init(enc, sk);
		}
		return c;
	}

	String nextRsId() {
		return "GW" + new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + String.format("%06d", rsSeq.incrementAndGet() % 1000000);
	}

	LinkedBlockingDeque<Report> reportQueue(String clientId) {
		return reports.computeIfAbsent(clientId, k -> new LinkedBlockingDeque<Report>());
	}

	/**
	 * Reads one frame ([type][len][body], as sent); null at the end of the stream.
	 */
	static byte[] readFrame(DataInputStream in) throws IOException {
		byte[] head = new byte[8];
		try {
			in.readFully(head);
		} catch (EOFException e) {
			return null;
		}
		int len = ByteUtil.getInt(head, 4);
		if (len < 0) {
			throw new IOException("invalid body size: " + len);
		}
		byte[] frame = Arrays.copyOf(head, 8 + len);
		in.readFully(frame, 8, len);
		return frame;
	}

	static int type(byte[] frame) {
		return ByteUtil.getInt(frame, 0);
	}

	/**
	 * The inner PDU of a wrapper frame, decrypted; any other frame as it is.
	 */
	static byte[] unwrap(byte[] frame, IBSymmAESCipher dec) throws IOException, SysException {
		if (type(frame) != TYPE_CRYPTO_WRAPPER) {
			return frame;
		}
		if (dec == null) {
			throw new IOException("encrypted frame on a plain session");
		}
		byte[] plain = dec.doFinal(Arrays.copyOfRange(frame, 8, frame.length), 0);
		return Arrays.copyOf(plain, 8 + ByteUtil.getInt(plain, 4));
	}

	/**
	 * The frame encrypted into a wrapper, or as it is when there is no cipher.
	 */
	static byte[] wrap(byte[] frame, IBSymmAESCipher enc) throws SysException {
		if (enc == null) {
			return frame;
		}
		byte[] body;
		synchronized (enc) {
			body = enc.doFinal(frame, 0);
		}
		byte[] out = Arrays.copyOf(new IBHeader(TYPE_CRYPTO_WRAPPER, body.length).getHeader(), 8 + body.length);
		System.arraycopy(body, 0, out, 8, body.length);
		return out;
	}

	static void write(OutputStream out, byte[] frame) throws IOException {
		synchronized (out) {
			out.write(frame);
			out.flush();
		}
	}

	static String cut(String s) {
		if (s == null) {
			return null;
		}
		int idx = s.indexOf('\0');
		return (idx < 0 ? s : s.substring(0, idx)).trim();
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	/**
	 * A delivery report waiting for, or sent on, an MTR session: the plain encoded PDU and what its ack names.
	 */
	static class Report {
		final byte[] frame;
		final String rsId;
		final String key;

		Report(byte[] frame, String rsId, String key) {
			this.frame = frame;
			this.rsId = rsId;
			this.key = key;
		}
	}
}
