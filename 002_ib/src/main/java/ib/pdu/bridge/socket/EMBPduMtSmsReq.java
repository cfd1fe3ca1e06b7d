package ib.pdu.bridge.socket;

/**
 * SMS request, PDU type 2000; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduMtSmsReq extends EMBPdu
{
}
