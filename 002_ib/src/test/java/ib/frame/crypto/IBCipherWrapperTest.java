/*
 * Checks the digital envelope that IBCipherWrapper builds. A client private key read from a DER
 * file and the server's encoded public key go into init. makeDigitalEnv then yields a session key,
 * that key encrypted with RSA, and a signature over the data. The test opens and checks these with
 * plain JDK RSA, runs both session ciphers on that key, and expects IBException for a wrong key
 * type or a missing key file.
 */
package ib.frame.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.exception.IBException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IBCipherWrapperTest
{
	@Test
	void envelopeOpensWithServerKeyAndSignatureChecksWithClientKey(@TempDir Path dir) throws Exception
	{
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair client = gen.generateKeyPair();
		KeyPair server = gen.generateKeyPair();

		// the agent reads its private key file as Controller does
		Path der = dir.resolve("itaclient_pri.der");
		// getEncoded on a JDK RSA private key gives PKCS#8 DER bytes, which is what loadKeyFromDer
		// reads back here.
		Files.write(der, client.getPrivate().getEncoded());
		byte[] data = "itaclient_12345_1700".getBytes();

		IBCipherWrapper w = new IBCipherWrapper();
		w.init(KeyUtil.loadKeyFromDer(der.toString()), server.getPublic().getEncoded(), 0);
		w.makeDigitalEnv(data);

		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, server.getPrivate());
		// The server private key with PKCS#1 padding must open getEncSK to exactly the raw session
		// key, and that key is 32 bytes long.
		assertArrayEquals(w.getSK(), rsa.doFinal(w.getEncSK()));
		assertEquals(32, w.getSK().length);

		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(client.getPublic());
		sig.update(data);
		// The signature is SHA256withRSA over the exact data bytes, so changing only the last
		// digit must make the next check fail.
		assertTrue(sig.verify(w.getSignedCI_RV_ST()));
		// Re-initialising before the second check starts it from a fresh state with the same
		// client public key.
		sig.initVerify(client.getPublic());
		sig.update("itaclient_12345_1701".getBytes());
		assertFalse(sig.verify(w.getSignedCI_RV_ST()));

		// the session key feeds both session ciphers (1001 AES-256, 1002 SEED); a send drops the flag byte
		byte[] frame = "Yhello gateway".getBytes();
		for (IBSymmAESCipher[] pair : new IBSymmAESCipher[][] { { new IBSymmAES256Cipher(), new IBSymmAES256Cipher() },
				{ new IBSymmSEEDCipher(), new IBSymmSEEDCipher() } })
		{
			pair[0].init(true, w.getSK());
			pair[1].init(false, w.getSK());
			// The encrypt side is given offset 1, so it skips the leading 'Y'. The decrypt side
			// starts at offset 0 of the ciphertext, so the round trip returns the frame without
			// its first byte.
			assertEquals("hello gateway", new String(pair[1].doFinal(pair[0].doFinal(frame, 1), 0)));
		}

		// Passing an encoded public key where a private key belongs must fail in init itself.
		assertThrows(IBException.class, () -> new IBCipherWrapper().init(server.getPublic().getEncoded(), server.getPublic().getEncoded(), 0));
		assertThrows(IBException.class, () -> KeyUtil.loadKeyFromDer(dir.resolve("nobody_pri.der").toString()));
	}
}
