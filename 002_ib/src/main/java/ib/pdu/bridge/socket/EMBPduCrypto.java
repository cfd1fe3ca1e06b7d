package ib.pdu.bridge.socket;

import ib.frame.crypto.IBSymmAES256Cipher;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.IBSymmSEEDCipher;
import ib.frame.exception.SysException;

/**
 * An encrypted bridge PDU: the body is a whole inner PDU (header + body) in cipher text.
 */
public abstract class EMBPduCrypto extends EMBPdu
{
	/**
	 * The inner PDU: the body decrypted with symmKey by cryptoMethod (1001 AES, 1002 SEED), or the body
	 * itself for method 1000 or a null key.
	 * @throws SysException for a key shorter than 32 bytes, an unknown method or a decryption
	 *             failure
	 */
	public byte[] getBuffer(byte[] symmKey, int cryptoMethod) throws SysException
	{
		if (cryptoMethod == 1000 || symmKey == null)
		{
			return body;
		}
		// Longer keys are accepted. The length check runs before the method switch, so an unknown
		// method with a short key reports the key length.
		if (symmKey.length < 32)
		{
			throw new SysException("INVALID KEY LENGTH");
		}

		// A new cipher on every call means no cipher state is shared between PDUs.
		IBSymmAESCipher cipher = null;
		switch (cryptoMethod)
		{
		case 1001:
			cipher = new IBSymmAES256Cipher();
			break;
		case 1002:
			cipher = new IBSymmSEEDCipher();
			break;
		default:
			throw new SysException("Unsupported crypto method " + cryptoMethod);
		}
		cipher.init(false, symmKey);
		// The whole body, from offset 0, is decrypted in a single call.
		return cipher.doFinal(body, 0);
	}
}
