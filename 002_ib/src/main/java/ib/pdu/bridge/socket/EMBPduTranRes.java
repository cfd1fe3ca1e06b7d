package ib.pdu.bridge.socket;

/**
 * Transaction response, PDU type 1011; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduTranRes extends EMBPdu
{
}
