package ib.frame.crypto;

import ib.frame.exception.IBException;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 전자봉투 생성.
 *
 * <pre>
 * 새 세션키(sk, 32 byte)를 만들어 서버 공개키(X.509 DER, RSA)로 암호화하고 (RSA/ECB/PKCS1Padding),
 * 데이터를 클라이언트 개인키(PKCS#8 DER, RSA)로 서명한다 (SHA256withRSA).
 * </pre>
 */
public class IBCipherWrapper
{
	/** 세션키 길이: AES-256, SEED(앞 16 byte + IV 16 byte) 모두 쓸 수 있는 길이 */
	private static final int SK_LENGTH = 32;

	private PrivateKey clientPrivateKey;

	private PublicKey serverPublicKey;

	private byte[] sk;

	private byte[] encSK;

	private byte[] signedCI_RV_ST;

	/**
	 * @param clientPrivateKeyDer 클라이언트 개인키 (PKCS#8 DER)
	 * @param serverPublicKey 서버 공개키 (X.509 DER)
	 * @param keySize 서버가 정한 키 크기; 세션키는 그 값과 상관없이 32 byte이다.
	 */
	public void init(byte[] clientPrivateKeyDer, byte[] serverPublicKey, int keySize) throws IBException
	{
		try
		{
			// Both keys must be RSA. Any parse failure becomes an IBException.
			KeyFactory kf = KeyFactory.getInstance("RSA");
			this.clientPrivateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(clientPrivateKeyDer));
			this.serverPublicKey = kf.generatePublic(new X509EncodedKeySpec(serverPublicKey));
		}
		catch (Exception e)
		{
			throw new IBException("Invalid RSA key: " + e.getMessage(), e);
		}
	}

	public void makeDigitalEnv(byte[] data) throws IBException
	{
		try
		{
			// A fresh session key is made on every call. The getters return the values of the last
			// call and are null before the first.
			sk = new byte[SK_LENGTH];
			new SecureRandom().nextBytes(sk);

			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, serverPublicKey);
			// With PKCS#1 v1.5 the output is the modulus length, so a 2048-bit server key gives a
			// 256-byte encSK.
			encSK = rsa.doFinal(sk);

			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(clientPrivateKey);
			// Only data is signed, not the session key.
			signature.update(data);
			signedCI_RV_ST = signature.sign();
		}
		catch (Exception e)
		{
			throw new IBException("Cannot make digital envelope: " + e.getMessage(), e);
		}
	}

	public byte[] getSK()
	{
		return sk;
	}

	public byte[] getEncSK()
	{
		return encSK;
	}

	public byte[] getSignedCI_RV_ST()
	{
		return signedCI_RV_ST;
	}
}
