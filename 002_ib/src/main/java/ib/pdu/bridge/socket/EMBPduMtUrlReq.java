package ib.pdu.bridge.socket;

/**
 * URL request, PDU type 2002; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduMtUrlReq extends EMBPdu
{
}
