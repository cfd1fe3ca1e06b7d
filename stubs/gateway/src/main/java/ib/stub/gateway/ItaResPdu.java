package ib.stub.gateway;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;
import ib.pdu.ita.IBField;
import ib.pdu.ita.IBPdu;

/**
 * Stand-in side of the gateway's talk response (16908294): code(4), rsId(20), the request's key as TLV(2). The agent's
 * IBPduItaRes only decodes, so the stand-in encodes with this.
 */
class ItaResPdu extends IBPdu
{
	private final int itaResCode;
	private final String rsId;
	private final IBField clientMsgKey;

	ItaResPdu(int itaResCode, String rsId, IBField clientMsgKey) {
		this.itaResCode = itaResCode;
		this.rsId = rsId;
		this.clientMsgKey = clientMsgKey;
	}

	public int length() {
		return 4 + 20 + clientMsgKey.getTLVLength(2);
	}

	public byte[] encodePacket() throws PduException {
		int len = length();
		sendBuf = new byte[8 + len];
		int pos = encodeHead(sendBuf, 0, GatewayStub.TYPE_ITA_RES, len);
		pos = encode(ByteUtil.intToByte(itaResCode), sendBuf, pos, 4);
		pos = encode(rsId.getBytes(), sendBuf, pos, 20);
		encodeTLV(clientMsgKey, sendBuf, pos, 2);
		return sendBuf;
	}

	/**
	 * Only sent, never read.
	 */
	public boolean decodePacket() throws PduException {
		// Unlike IBPduItaRes, which decodes this response, this stub always throws.
		throw new PduException("ItaResPdu is only encoded");
	}
}
