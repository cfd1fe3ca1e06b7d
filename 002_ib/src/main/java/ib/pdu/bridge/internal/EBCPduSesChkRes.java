package ib.pdu.bridge.internal;

import ib.pdu.bridge.socket.EMBPdu;

/**
 * Internal session check response, PDU type 9005; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EBCPduSesChkRes extends EMBPdu
{
}
