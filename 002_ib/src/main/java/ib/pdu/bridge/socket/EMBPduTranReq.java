package ib.pdu.bridge.socket;

/**
 * Transaction request, PDU type 1010; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduTranReq extends EMBPdu
{
}
