package ib.pdu.bridge.internal;

import ib.pdu.bridge.socket.EMBPdu;

/**
 * Internal client request, PDU type 9000; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EBCPduClientReq extends EMBPdu
{
}
