package ib.pdu.bridge.internal;

import ib.pdu.bridge.socket.EMBPdu;

/**
 * Internal client response, PDU type 9001; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EBCPduClientRes extends EMBPdu
{
}
