package ib.frame.crypto;

import ib.frame.exception.SysException;

import org.bouncycastle.crypto.engines.SEEDEngine;

/**
 * SEED 대칭키 암호화 (crypto method 1002).
 *
 * <pre>
 * SEED/CBC/PKCS7, 키는 key[0..15], IV는 key[16..31] (키가 16 byte뿐이면 0으로 채운 IV).
 * API는 IBSymmAESCipher와 같다.
 * </pre>
 */
public class IBSymmSEEDCipher extends IBSymmAESCipher
{
	@Override
	public void init(boolean _forEncryption, byte[] _key, String paddingMethod) throws SysException
	{
		this.forEncryption = _forEncryption;

		osName = System.getProperty("os.name");
		osVersion = System.getProperty("os.version");

		try
		{
			this.sk = new byte[16];
			// A key shorter than 16 bytes makes arraycopy throw, which becomes a SysException.
			System.arraycopy(_key, 0, sk, 0, 16);

			// the second half of the key doubles as the IV
			if (_key.length > 16)
			{
				// A 24-byte key fills IV bytes 0..7 from key bytes 16..23, and the rest of the IV
				// stays zero.
				System.arraycopy(_key, 16, iv, 0, Math.min(16, _key.length - 16));
			}

			init(new SEEDEngine(), sk, paddingMethod);
		}
		catch (Exception e)
		{
			throw new SysException(e.getMessage(), e);
		}
	}
}
