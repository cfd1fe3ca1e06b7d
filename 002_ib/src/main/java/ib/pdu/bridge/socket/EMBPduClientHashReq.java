package ib.pdu.bridge.socket;

/**
 * Hashed client auth request, PDU type 1006; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduClientHashReq extends EMBPdu
{
}
