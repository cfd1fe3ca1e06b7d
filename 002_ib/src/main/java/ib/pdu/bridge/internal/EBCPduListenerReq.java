package ib.pdu.bridge.internal;

import ib.pdu.bridge.socket.EMBPdu;

/**
 * Internal listener request, PDU type 9002; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EBCPduListenerReq extends EMBPdu
{
}
