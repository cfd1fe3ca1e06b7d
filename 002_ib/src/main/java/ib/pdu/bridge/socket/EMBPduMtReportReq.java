package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Report to the bridge, PDU type 2008, queued on que/eb_recv_rslt_&lt;bridgeId&gt;.que.
 * <pre>
 * Body, in this order (n = n ASCII digits, LVn = length in n digits + UTF-8 bytes):
 *   bridgeKey LV4, bridgeTag LV4, reportType 4, mtReportcode LV4, recipientOrder 8,
 *   recipientNum LV4, carrier 8, rsId LV4, dateSent LV4, dateRslt LV4, dateMtReport LV4
 *   (dates yyyyMMddHHmmss).
 * </pre>
 */
public class EMBPduMtReportReq extends EMBPdu
{
	private String bridgeKey;
	private String bridgeTag;
	private int reportType;
	private String mtReportcode;
	private int recipientOrder;
	private String recipientNum;
	private int carrier;
	private String rsId;
	private String dateSent;
	private String dateRslt;
	private String dateMtReport;

	/**
	 * Reads fields in exactly the order encode() writes them.
	 */
	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception
	{
		bridgeKey = getString(buf, 4);
		bridgeTag = getString(buf, 4);
		reportType = NIOAsciiUtil.getInt(buf, 4);
		mtReportcode = getString(buf, 4);
		recipientOrder = NIOAsciiUtil.getInt(buf, 8);
		recipientNum = getString(buf, 4);
		carrier = NIOAsciiUtil.getInt(buf, 8);
		rsId = getString(buf, 4);
		dateSent = getString(buf, 4);
		dateRslt = getString(buf, 4);
		dateMtReport = getString(buf, 4);
	}

	/**
	 * Header + body, in a buffer exactly as long as its array.
	 */
	public ByteBuffer encode() throws PduException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		putString(out, bridgeKey, 4);
		putString(out, bridgeTag, 4);
		putInt(out, reportType, 4);
		putString(out, mtReportcode, 4);
		putInt(out, recipientOrder, 8);
		putString(out, recipientNum, 4);
		putInt(out, carrier, 8);
		putString(out, rsId, 4);
		putString(out, dateSent, 4);
		putString(out, dateRslt, 4);
		putString(out, dateMtReport, 4);
		return encodePdu(2008, out.toByteArray());
	}

	/**
	 * The value of the 2006 entry of the bridge tag, or null when the tag has none.
	 * <pre>
	 * Tag (IBPduItaReq.makeBridgeTag): 'Y', rsltRecvYn (left out when null), len(2) + clientKey, then entries of a
	 * 4-digit code: 2006/2003/2011 + len(2) + value, 2017 + 1 character, 2013 + 2 digits.
	 * </pre>
	 * @throws PduException when the tag is missing or does not follow this layout
	 */
	public String getBridgeId() throws PduException
	{
		try
		{
			// Any failure here (null tag, tag shorter than 2 bytes, non-digit length, value past
			// the end) is rethrown as PduException below.
			byte[] tag = bridgeTag.getBytes();
			// a null rsltRecvYn is left out of the tag, so the length follows 'Y' at once
			int pos = Character.isDigit(tag[1]) ? 1 : 2;
			// Skips the 2 length digits and the clientKey. Example: "YN03abc" + "2006" + "04" +
			// "br01" starts at 2, moves to 7, reads code 2006 at 7, length 4 at 11, and returns
			// "br01" from 13.
			pos += 2 + tagInt(tag, pos, 2);
			while (pos < tag.length)
			{
				int code = tagInt(tag, pos, 4);
				pos += 4;
				switch (code)
				{
				// These two codes have a fixed width and no length digits.
				case 2017:
					pos += 1;
					break;
				case 2013:
					pos += 2;
					break;
				// Every other code, known or not, is read as 2 length digits plus that many bytes.
				default:
					int len = tagInt(tag, pos, 2);
					pos += 2;
					if (code == 2006)
					{
						// len counts bytes, decoded in the platform charset as getBytes() encoded
						// them.
						return new String(tag, pos, len);
					}
					pos += len;
					break;
				}
			}
			// Reached when the tag ends without a 2006 entry.
			return null;
		}
		catch (Exception e)
		{
			throw new PduException("Invalid bridge tag [" + bridgeTag + "]", e);
		}
	}

	private static int tagInt(byte[] tag, int pos, int len)
	{
		// trim() accepts space-padded digits. Anything else throws NumberFormatException, which
		// getBridgeId turns into PduException.
		return Integer.parseInt(new String(tag, pos, len).trim());
	}

	public void setBridgeKey(String bridgeKey)
	{
		this.bridgeKey = bridgeKey;
	}

	public void setBridgeTag(String bridgeTag)
	{
		this.bridgeTag = bridgeTag;
	}

	public void setReportType(int reportType)
	{
		this.reportType = reportType;
	}

	public void setMtReportcode(String mtReportcode)
	{
		this.mtReportcode = mtReportcode;
	}

	public void setRecipientOrder(int recipientOrder)
	{
		this.recipientOrder = recipientOrder;
	}

	public void setRecipientNum(String recipientNum)
	{
		this.recipientNum = recipientNum;
	}

	public void setCarrier(int carrier)
	{
		this.carrier = carrier;
	}

	public void setRsId(String rsId)
	{
		this.rsId = rsId;
	}

	public void setDateSent(String dateSent)
	{
		this.dateSent = dateSent;
	}

	public void setDateRslt(String dateRslt)
	{
		this.dateRslt = dateRslt;
	}

	public void setDateMtReport(String dateMtReport)
	{
		this.dateMtReport = dateMtReport;
	}
}
