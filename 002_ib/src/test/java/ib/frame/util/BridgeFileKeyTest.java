package ib.frame.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BridgeFileKeyTest
{
	@Test
	void parsesAndBuildsBridgeFileKeys()
	{
		// Layout is bridgeId_sequence_client_clientCode?@fileName.
		BridgeFileKey key = new BridgeFileKey("BR1_123_client_10000?@abc.jpg");
		assertEquals("BR1", key.getBridgeId());
		assertEquals(123, key.getSequence());
		assertEquals("10000", key.getClientCode());
		assertEquals("abc.jpg", key.getFileName());
		assertEquals("BR1_123_client_10000?@abc.jpg", key.getKey());
		// The saved name keeps bridge id and sequence and drops the client code.
		assertEquals("BR1_123@abc.jpg", key.getSavingFileName());

		// the saved file name plus the client code gives the same key back
		BridgeFileKey saved = new BridgeFileKey(key.getSavingFileName(), "10000");
		assertEquals(key.getKey(), saved.getKey());
		// a file name may hold '_' and '@' after the first '@'
		assertEquals("a_b@c.jpg", new BridgeFileKey("BR2", 7, "20000", "a_b@c.jpg").getSavingFileName().substring(6));
		// Parsing splits at the first '@' only.
		assertEquals("a_b@c.jpg", new BridgeFileKey("BR2_7_client_20000?@a_b@c.jpg").getFileName());
	}
}
