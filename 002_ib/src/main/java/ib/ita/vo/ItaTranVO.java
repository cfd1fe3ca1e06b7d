/*
 * Carries one talk tran row as simple bean properties: setters store each value as given and
 * getters return the same reference, with no validation, trimming or defaulting. Unset object
 * fields therefore stay null and primitives stay zero, and it is the caller that decides which
 * fields must be present before the row is used.
 */
package ib.ita.vo;

import java.sql.Timestamp;

/**
 * One talk tran row as the select procedure returns it. The handlers fill it, ITADBHandler and the
 * request PDU read it. The bridge and payment properties are never set here, so they read as null
 * (contentType as 0).
 */
public class ItaTranVO
{
	private String mtPr;
	private String priority;
	private String subject;
	private String content;
	private String callback;
	private String recipientNum;
	private String countryCode;
	/**
	 * dateClientReq and regDate are separate timestamps of the row; neither is derived from the
	 * other here.
	 */
	private Timestamp dateClientReq;
	/**
	 * Timestamp is mutable and getters hand back the stored object, so a caller that changes a
	 * returned Timestamp changes this row too.
	 */
	private Timestamp regDate;
	private String msgType;
	private String cryptoYn;
	private String serviceType;
	/**
	 * Boxed so a row without a TTL reads as null rather than 0.
	 */
	private Integer ttl;
	private String charset;
	private String banType;
	private String sendYn;
	private String senderKey;
	private String templateCode;
	private String responseMethod;
	private String adFlag;
	private String imgUrl;
	private String imgLink;
	private String kkoBtnInfo;
	private String userKey;
	private String appUserId;
	private String optionalData;
	private String mtReportCodeIb;
	/**
	 * A primitive, so without a setter it can never hold anything but its default.
	 */
	private int contentType;
	private String mtRefkey;
	private String bridgeKey;
	private String clientCode;
	private String clientKey;
	private String rsltRecvYn;
	private String bridgeId;
	private String creditKey;
	private String dbqueKey;
	private String useTranInfo;

	public String getMtPr()
	{
		return mtPr;
	}

	public void setMtPr(String mtPr)
	{
		this.mtPr = mtPr;
	}

	public String getPriority()
	{
		return priority;
	}

	public void setPriority(String priority)
	{
		this.priority = priority;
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

	public String getRecipientNum()
	{
		return recipientNum;
	}

	public void setRecipientNum(String recipientNum)
	{
		this.recipientNum = recipientNum;
	}

	public String getCountryCode()
	{
		return countryCode;
	}

	public void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}

	public Timestamp getDateClientReq()
	{
		return dateClientReq;
	}

	public void setDateClientReq(Timestamp dateClientReq)
	{
		this.dateClientReq = dateClientReq;
	}

	public Timestamp getRegDate()
	{
		return regDate;
	}

	public void setRegDate(Timestamp regDate)
	{
		this.regDate = regDate;
	}

	public String getMsgType()
	{
		return msgType;
	}

	public void setMsgType(String msgType)
	{
		this.msgType = msgType;
	}

	public String getCryptoYn()
	{
		return cryptoYn;
	}

	public void setCryptoYn(String cryptoYn)
	{
		this.cryptoYn = cryptoYn;
	}

	public String getServiceType()
	{
		return serviceType;
	}

	public void setServiceType(String serviceType)
	{
		this.serviceType = serviceType;
	}

	/**
	 * May return null when setTtl was never called; unboxing that into an int throws
	 * NullPointerException.
	 */
	public Integer getTtl()
	{
		return ttl;
	}

	/**
	 * Takes a primitive, so once set the TTL can no longer be cleared back to null.
	 */
	public void setTtl(int ttl)
	{
		this.ttl = ttl;
	}

	public String getCharset()
	{
		return charset;
	}

	public void setCharset(String charset)
	{
		this.charset = charset;
	}

	public void setBanType(String banType)
	{
		this.banType = banType;
	}

	public String getSendYn()
	{
		return sendYn;
	}

	public void setSendYn(String sendYn)
	{
		this.sendYn = sendYn;
	}

	public String getSenderKey()
	{
		return senderKey;
	}

	public void setSenderKey(String senderKey)
	{
		this.senderKey = senderKey;
	}

	public String getTemplateCode()
	{
		return templateCode;
	}

	public void setTemplateCode(String templateCode)
	{
		this.templateCode = templateCode;
	}

	public String getResponseMethod()
	{
		return responseMethod;
	}

	public void setResponseMethod(String responseMethod)
	{
		this.responseMethod = responseMethod;
	}

	public String getAdFlag()
	{
		return adFlag;
	}

	public void setAdFlag(String adFlag)
	{
		this.adFlag = adFlag;
	}

	public String getImgUrl()
	{
		return imgUrl;
	}

	public void setImgUrl(String imgUrl)
	{
		this.imgUrl = imgUrl;
	}

	public String getImgLink()
	{
		return imgLink;
	}

	public void setImgLink(String imgLink)
	{
		this.imgLink = imgLink;
	}

	public String getKkoBtnInfo()
	{
		return kkoBtnInfo;
	}

	public void setKkoBtnInfo(String kkoBtnInfo)
	{
		this.kkoBtnInfo = kkoBtnInfo;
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

	public String getOptionalData()
	{
		return optionalData;
	}

	public void setOptionalData(String optionalData)
	{
		this.optionalData = optionalData;
	}

	public String getMtReportCodeIb()
	{
		return mtReportCodeIb;
	}

	public void setMtReportCodeIb(String mtReportCodeIb)
	{
		this.mtReportCodeIb = mtReportCodeIb;
	}

	public int getContentType()
	{
		return contentType;
	}

	public String getMtRefkey()
	{
		return mtRefkey;
	}

	public String getBridgeKey()
	{
		return bridgeKey;
	}

	public String getClientCode()
	{
		return clientCode;
	}

	public String getClientKey()
	{
		return clientKey;
	}

	public String getRsltRecvYn()
	{
		return rsltRecvYn;
	}

	public String getBridgeId()
	{
		return bridgeId;
	}

	public String getCreditKey()
	{
		return creditKey;
	}

	public String getDbqueKey()
	{
		return dbqueKey;
	}

	public String getUseTranInfo()
	{
		return useTranInfo;
	}
}
