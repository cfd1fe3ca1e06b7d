/*
 * Builds a Bouncy Castle AES cipher in CBC mode with PKCS7 padding for one direction, then
 * encrypts or decrypts a whole buffer in one call. init must run before doFinal, because doFinal
 * uses the cipher that init creates.
 */
package ib.frame.crypto;

import ib.frame.exception.SysException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class IBSymmAES256Cipher extends IBSymmAESCipher
{
	private PaddedBufferedBlockCipher bcCipher;

	@Override
	public void init(boolean _forEncryption, byte[] _key ) throws SysException
	{
		init(_forEncryption, _key, null);
	}

	@Override
	public void init(boolean _forEncryption, byte[] _key, String paddingMethod)
			throws SysException {
		this.forEncryption = _forEncryption;
		
		osName = System.getProperty("os.name");
		osVersion = System.getProperty("os.version");

		try 
		{
			// The key must hold at least 32 bytes, because a shorter one makes this copy throw,
			// which comes out as a SysException. Only the first 32 bytes go into sk, but the
			// cipher itself is keyed with the whole _key array.
			this.sk = new byte[32];
			System.arraycopy(_key, 0, sk, 0, 32);

			// the second half of the key doubles as the IV
			if(_key.length > 16)
			{
				System.arraycopy(_key, 16, iv, 0, 16);
			}

			BlockCipher aesEngine = new AESEngine();
			CBCBlockCipher cbc = new CBCBlockCipher( aesEngine );

			BlockCipherPadding padding = new PKCS7Padding();
			
			this.bcCipher = new PaddedBufferedBlockCipher(cbc, padding);
			CipherParameters keyAndIv = new ParametersWithIV( new KeyParameter(_key), iv );

			if (forEncryption)
				bcCipher.init(true, keyAndIv);
			else
				bcCipher.init(false, keyAndIv);

		}// end of try
		catch(Exception e)
		{
			throw new SysException(e.getMessage(), e);
		}
		
	}

	@Override
	public byte[] doFinal( byte[] _in, int _inOff ) throws SysException
	{
		try {
			// getOutputSize gives an upper bound, so the result is trimmed to the bytes actually
			// written. Encrypting 20 bytes gives 32, and decrypting those 32 bytes with their 12
			// pad bytes gives 20.
			int minSize = bcCipher.getOutputSize(_in.length);
			byte[] outBuf = new byte[minSize];
			// Only the bytes from _inOff to the end of _in are processed. doFinal then flushes the
			// last block: it adds padding when encrypting, or checks and strips it when
			// decrypting, and a bad pad becomes a SysException.
			int length1 = bcCipher.processBytes(_in, _inOff, _in.length-_inOff, outBuf, 0);
			int length2 = bcCipher.doFinal(outBuf, length1);
			int actualLength = length1 + length2;
			byte[] result = new byte[actualLength];
			System.arraycopy(outBuf, 0, result, 0, result.length);
			return result;
		}catch(Exception e)
		{
			throw new SysException(e);
		}

	}
}
