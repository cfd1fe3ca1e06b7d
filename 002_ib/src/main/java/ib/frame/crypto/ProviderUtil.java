package ib.frame.crypto;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 보안 provider 등록
 */
public class ProviderUtil
{
	/**
	 * BouncyCastle provider를 등록한다. 이미 있으면 아무것도 하지 않는다.
	 */
	public static synchronized void addProvider()
	{
		// The check and the add run under one class lock, so two concurrent callers cannot both
		// add the provider.
		if(Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
		{
			Security.addProvider(new BouncyCastleProvider());
		}
	}
}
