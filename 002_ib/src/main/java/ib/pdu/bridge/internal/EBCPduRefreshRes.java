package ib.pdu.bridge.internal;

import ib.pdu.bridge.socket.EMBPdu;

/**
 * Internal refresh response, PDU type 9009; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EBCPduRefreshRes extends EMBPdu
{
}
