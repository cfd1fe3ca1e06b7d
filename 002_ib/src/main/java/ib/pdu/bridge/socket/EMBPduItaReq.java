/*
 * Turns a talk request into and out of a body of ASCII-length-prefixed fields. decodeBody fills
 * the members from a buffer in the order of the class comment. encode writes the same members back
 * in the same order and passes the body to encodePdu with type 2004. The two methods must stay in
 * step field by field, because only the length prefixes and counts mark where each field ends.
 * Recipients and attachment keys are nested repeats, each led by a count; the getters and setters
 * in between only hold values for encode or expose what decodeBody read.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Talk request from the bridge, PDU type 2004. ItaQueHandler turns it into ITA requests.
 * <pre>
 * Body, in this order (n = n ASCII digits, LVn = length in n digits + UTF-8 bytes, flag = 'Y'/'N'):
 *   bridgeKey LV4, blocked flag, reservedYn flag, priority 1, contentType 4,
 *   subject LV4, content LV8, callback LV4, paymentCode LV4,
 *   dateClientReq LV4, ttl LV4 (yyyyMMddHHmmss), bridgeTag LV4 (empty = none),
 *   recipient count 8, each: useYn flag, recipientNum LV4, change word count 2, words LV4,
 *   attachment key count 2 (0 = none), keys LV4.
 * </pre>
 */
public class EMBPduItaReq extends EMBPdu
{
	private String bridgeKey;
	private boolean blocked;
	private boolean reservedYn;
	private int priority;
	private int contentType;
	private String subject;
	private String content;
	private String callback;
	private String paymentCode;
	private String dateClientReq;
	private String ttl;
	private String bridgeTag;
	/**
	 * Starts empty so addRecipientInfo works on a PDU built for encode; decodeBody replaces it
	 * with a fresh list, so a list taken from getRecipientInfoList before decoding is no longer
	 * the one encoded.
	 */
	private List<EMBPduRecipientInfo> recipientInfoList = new ArrayList<EMBPduRecipientInfo>();
	/**
	 * Stays null rather than empty when there are no keys; encode writes count 0 for null, and
	 * decodeBody creates the object only on the first key.
	 */
	private EMBPduAttachMmsFileKeys attachFileKeys;

	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception
	{
		// Fields are read strictly in wire order; moving or dropping one line shifts every field
		// after it and misreads the rest of the body.
		bridgeKey = getString(buf, 4);
		blocked = getFlag(buf);
		reservedYn = getFlag(buf);
		priority = NIOAsciiUtil.getInt(buf, 1);
		contentType = NIOAsciiUtil.getInt(buf, 4);
		subject = getString(buf, 4);
		content = getString(buf, 8);
		callback = getString(buf, 4);
		paymentCode = getString(buf, 4);
		dateClientReq = getString(buf, 4);
		ttl = getString(buf, 4);
		bridgeTag = getString(buf, 4);
		// An empty tag is stored as null, so a null check alone tells that the request has no tag.
		if (bridgeTag.length() == 0)
		{
			bridgeTag = null;
		}

		recipientInfoList = new ArrayList<EMBPduRecipientInfo>();
		// An eight-digit recipient count of 0 leaves the list empty. Each recipient then reads its
		// flag, its number, a two-digit word count and that many words; e.g. a word count of 02
		// reads one number and then two words.
		int cnt = NIOAsciiUtil.getInt(buf, 8);
		for (int i = 0; i < cnt; i++)
		{
			boolean useYn = getFlag(buf);
			String recipientNum = getString(buf, 4);
			int wordCnt = NIOAsciiUtil.getInt(buf, 2);
			List<String> words = new ArrayList<String>();
			for (int j = 0; j < wordCnt; j++)
			{
				words.add(getString(buf, 4));
			}
			recipientInfoList.add(new EMBPduRecipientInfo(useYn, recipientNum, words));
		}

		// Reset before the loop so that a count of 0 leaves null, as getAttachFileKeys documents;
		// without it, a second decode on the same object would keep the keys of the first.
		attachFileKeys = null;
		cnt = NIOAsciiUtil.getInt(buf, 2);
		for (int i = 0; i < cnt; i++)
		{
			if (attachFileKeys == null)
			{
				attachFileKeys = new EMBPduAttachMmsFileKeys();
			}
			attachFileKeys.addAttachFileKey(getString(buf, 4));
		}
	}

	/**
	 * Header + body, in a buffer exactly as long as its array.
	 */
	public ByteBuffer encode() throws PduException
	{
		// The body is collected in memory and passed whole to encodePdu; the write order below
		// mirrors decodeBody line for line.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		putString(out, bridgeKey, 4);
		putFlag(out, blocked);
		putFlag(out, reservedYn);
		putInt(out, priority, 1);
		putInt(out, contentType, 4);
		putString(out, subject, 4);
		putString(out, content, 8);
		putString(out, callback, 4);
		putString(out, paymentCode, 4);
		putString(out, dateClientReq, 4);
		putString(out, ttl, 4);
		putString(out, bridgeTag, 4);

		// The count comes from the list size, so recipients added through addRecipientInfo or
		// through the list from getRecipientInfoList are all written.
		putInt(out, recipientInfoList.size(), 8);
		for (EMBPduRecipientInfo info : recipientInfoList)
		{
			putFlag(out, info.useYn());
			putString(out, info.getRecipientNum(), 4);
			// The word count goes into two digits, so it fits only while a recipient has at most
			// 99 words.
			putInt(out, info.getChangeWords().size(), 2);
			for (String word : info.getChangeWords())
			{
				putString(out, word, 4);
			}
		}

		// Null keys become count 0, which decodeBody reads back as null, so a request without
		// attachments round-trips unchanged.
		int cnt = (attachFileKeys == null) ? 0 : attachFileKeys.getAttachFileCnt();
		putInt(out, cnt, 2);
		for (int i = 0; i < cnt; i++)
		{
			putString(out, attachFileKeys.getAttachFileKey().elementAt(i), 4);
		}
		// 2004 is the type this class stands for; the body bytes themselves carry no type.
		return encodePdu(2004, out.toByteArray());
	}

	public String getBridgeKey()
	{
		return bridgeKey;
	}

	public void setBridgeKey(String bridgeKey)
	{
		this.bridgeKey = bridgeKey;
	}

	public boolean isBlocked()
	{
		return blocked;
	}

	public void setBlocked(boolean blocked)
	{
		this.blocked = blocked;
	}

	public boolean getReservedYn()
	{
		return reservedYn;
	}

	public void setReservedYn(boolean reservedYn)
	{
		this.reservedYn = reservedYn;
	}

	/**
	 * 1 slow, 2 fast, 3 real
	 */
	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getCallback()
	{
		return callback;
	}

	public void setCallback(String callback)
	{
		this.callback = callback;
	}

	public String getPaymentCode()
	{
		return paymentCode;
	}

	public void setPaymentCode(String paymentCode)
	{
		this.paymentCode = paymentCode;
	}

	/**
	 * yyyyMMddHHmmss
	 */
	public String getDateClientReq()
	{
		return dateClientReq;
	}

	public void setDateClientReq(String dateClientReq)
	{
		this.dateClientReq = dateClientReq;
	}

	/**
	 * yyyyMMddHHmmss
	 */
	public String getTtl()
	{
		return ttl;
	}

	public void setTtl(String ttl)
	{
		this.ttl = ttl;
	}

	public String getBridgeTag()
	{
		return bridgeTag;
	}

	public void setBridgeTag(String bridgeTag)
	{
		this.bridgeTag = bridgeTag;
	}

	/**
	 * Returns the held list itself, so changes made through it are what encode writes.
	 */
	public List<EMBPduRecipientInfo> getRecipientInfoList()
	{
		return recipientInfoList;
	}

	public void addRecipientInfo(EMBPduRecipientInfo info)
	{
		recipientInfoList.add(info);
	}

	/**
	 * null when the request has no attachment key
	 */
	public EMBPduAttachMmsFileKeys getAttachFileKeys()
	{
		return attachFileKeys;
	}

	public void setAttachFileKeys(EMBPduAttachMmsFileKeys attachFileKeys)
	{
		this.attachFileKeys = attachFileKeys;
	}
}
