/*
 * Checks that calling ProviderUtil.addProvider twice still leaves exactly one provider named BC
 * registered, and that SEED in CBC mode with PKCS7 padding then resolves to it.
 */
package ib.frame.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ProviderUtilTest
{
	@Test
	void registersBouncyCastleOnce() throws Exception
	{
		// ITA.main and ITA.startupDaemon both call it
		ProviderUtil.addProvider();
		ProviderUtil.addProvider();

		assertEquals(1, Arrays.stream(Security.getProviders()).map(Provider::getName).filter("BC"::equals).count());
		// a BouncyCastle-only algorithm is there
		assertEquals("BC", javax.crypto.Cipher.getInstance("SEED/CBC/PKCS7Padding").getProvider().getName());
	}
}
