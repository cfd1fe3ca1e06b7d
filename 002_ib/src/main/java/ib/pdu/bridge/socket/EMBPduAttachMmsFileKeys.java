/*
 * Collects attachment file keys in the order added, duplicates and nulls included.
 */
package ib.pdu.bridge.socket;

import java.util.Vector;

/**
 * The attachment file keys of an EMBPduItaReq.
 */
public class EMBPduAttachMmsFileKeys
{
	private Vector<String> attachFileKey = new Vector<String>();

	public void addAttachFileKey(String key)
	{
		attachFileKey.add(key);
	}

	public int getAttachFileCnt()
	{
		return attachFileKey.size();
	}

	public Vector<String> getAttachFileKey()
	{
		// Returns the stored Vector itself, so changes by the caller show in the count.
		return attachFileKey;
	}
}
