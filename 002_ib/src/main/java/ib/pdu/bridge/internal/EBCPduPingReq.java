package ib.pdu.bridge.internal;

import ib.pdu.bridge.socket.EMBPdu;

/**
 * Internal ping request, PDU type 9006; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EBCPduPingReq extends EMBPdu
{
}
