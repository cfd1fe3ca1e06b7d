package ib.pdu.bridge.socket;

/**
 * Plain client auth request, PDU type 1002; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduClientPlainReq extends EMBPdu
{
}
