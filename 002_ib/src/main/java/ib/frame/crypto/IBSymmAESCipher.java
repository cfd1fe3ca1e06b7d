package ib.frame.crypto;

import ib.frame.exception.SysException;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * AES 대칭키 암호화.
 *
 * <pre>
 * AES/CBC, IV는 0으로 채운 16 byte, 패딩은 PKCS7 (paddingMethod "ZeroByte"이면 0 byte 패딩).
 * 키 길이(16/24/32 byte)가 AES-128/192/256을 정한다. 32 byte보다 긴 키(긴 auth.id + "_CHANGEME")는 앞 32 byte를 쓴다.
 * 한 번의 init 후 doFinal을 여러 번 호출할 수 있다.
 * </pre>
 */
public class IBSymmAESCipher
{
	protected boolean forEncryption;

	protected String osName;

	protected String osVersion;

	/** 대칭키 */
	protected byte[] sk;

	/** CBC IV */
	protected byte[] iv = new byte[16];

	protected PaddedBufferedBlockCipher bcCipher;

	public void init(boolean _forEncryption, byte[] _key) throws SysException
	{
		init(_forEncryption, _key, null);
	}

	public void init(boolean _forEncryption, byte[] _key, String paddingMethod) throws SysException
	{
		this.forEncryption = _forEncryption;

		osName = System.getProperty("os.name");
		osVersion = System.getProperty("os.version");

		try
		{
			// Shorter keys keep their length, and AES accepts only 16, 24 or 32 bytes. A 40-byte
			// key uses its first 32 bytes (AES-256), while a 20-byte key fails and becomes a
			// SysException.
			this.sk = Arrays.copyOf(_key, Math.min(_key.length, 32));
			init(new AESEngine(), sk, paddingMethod);
		}
		catch (Exception e)
		{
			throw new SysException(e.getMessage(), e);
		}
	}

	/**
	 * engine을 CBC와 패딩으로 감싸고 sk, iv로 초기화한다.
	 */
	protected void init(BlockCipher engine, byte[] key, String paddingMethod)
	{
		// Any paddingMethod other than "ZeroByte", including null, gives PKCS7.
		BlockCipherPadding padding = "ZeroByte".equals(paddingMethod) ? new ZeroBytePadding() : new PKCS7Padding();

		this.bcCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine), padding);
		bcCipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv));
	}

	public byte[] doFinal(byte[] _in, int _inOff) throws SysException
	{
		try
		{
			// This processes _in from _inOff to the end. getOutputSize can overestimate, so the
			// result is cut to the bytes written. For example, 20 bytes encrypted with PKCS7 give
			// 32.
			byte[] outBuf = new byte[bcCipher.getOutputSize(_in.length - _inOff)];
			int length1 = bcCipher.processBytes(_in, _inOff, _in.length - _inOff, outBuf, 0);
			int length2 = bcCipher.doFinal(outBuf, length1);
			byte[] result = new byte[length1 + length2];
			System.arraycopy(outBuf, 0, result, 0, result.length);
			return result;
		}
		catch (Exception e)
		{
			throw new SysException(e);
		}
	}
}
