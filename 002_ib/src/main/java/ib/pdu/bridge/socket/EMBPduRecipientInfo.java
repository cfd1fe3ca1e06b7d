package ib.pdu.bridge.socket;

import java.util.ArrayList;
import java.util.List;

/**
 * One recipient of an EMBPduItaReq: its number, whether it is used, and its change words.
 */
public class EMBPduRecipientInfo
{
	private boolean useYn;
	private String recipientNum;
	private List<String> changeWords;

	public EMBPduRecipientInfo(boolean useYn, String recipientNum, List<String> changeWords)
	{
		this.useYn = useYn;
		this.recipientNum = recipientNum;
		// null becomes an empty list, so encode can take size() without a null check. A given list
		// is kept as is, not copied.
		this.changeWords = (changeWords == null) ? new ArrayList<String>() : changeWords;
	}

	public boolean useYn()
	{
		return useYn;
	}

	public String getRecipientNum()
	{
		return recipientNum;
	}

	public List<String> getChangeWords()
	{
		return changeWords;
	}
}
