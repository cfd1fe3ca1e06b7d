package ib.frame.collection;

import java.util.Date;

/**
 * Holder of one message row that the attachment callback (IBATTCallback) may rewrite: recipient,
 * callback number, content, buttons (userField01), user key, app user id, message type and the
 * client request date.
 */
public class IBRefObject
{
	private String recipientNum;
	private String callback;
	private String content;
	private String userField01;
	private String userKey;
	private String appUserId;
	private String msgType;
	private Date dateClientReq;

	/**
	 * Sets recipient, callback and content together. The other fields keep their values and stay
	 * null until their own setters run.
	 */
	public void setData(String recipientNum, String callback, String content)
	{
		this.recipientNum = recipientNum;
		this.callback = callback;
		this.content = content;
	}

	public String getRecipientNum()
	{
		return recipientNum;
	}

	public String getCallback()
	{
		return callback;
	}

	public String getContent()
	{
		return content;
	}

	public String getUserField01()
	{
		return userField01;
	}

	public void setUserField01(String userField01)
	{
		this.userField01 = userField01;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public String getAppUserId()
	{
		return appUserId;
	}

	public void setAppUserId(String appUserId)
	{
		this.appUserId = appUserId;
	}

	public String getMsgType()
	{
		return msgType;
	}

	public void setMsgType(String msgType)
	{
		this.msgType = msgType;
	}

	public void setDateClientReq(Date dateClientReq)
	{
		this.dateClientReq = dateClientReq;
	}
}
