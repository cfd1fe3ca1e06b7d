package ib.pdu.bridge.internal;

import ib.pdu.bridge.socket.EMBPdu;

/**
 * Internal ping response, PDU type 9007; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EBCPduPingRes extends EMBPdu
{
}
