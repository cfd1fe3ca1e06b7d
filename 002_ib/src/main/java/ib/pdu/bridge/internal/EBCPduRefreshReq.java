package ib.pdu.bridge.internal;

import ib.pdu.bridge.socket.EMBPdu;

/**
 * Internal refresh request, PDU type 9008; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EBCPduRefreshReq extends EMBPdu
{
}
