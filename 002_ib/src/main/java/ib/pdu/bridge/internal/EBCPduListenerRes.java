package ib.pdu.bridge.internal;

import ib.pdu.bridge.socket.EMBPdu;

/**
 * Internal listener response, PDU type 9003; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EBCPduListenerRes extends EMBPdu
{
}
