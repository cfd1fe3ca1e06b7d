package ib.pdu.bridge.internal;

import ib.pdu.bridge.socket.EMBPdu;

/**
 * Internal session check request, PDU type 9004; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EBCPduSesChkReq extends EMBPdu
{
}
