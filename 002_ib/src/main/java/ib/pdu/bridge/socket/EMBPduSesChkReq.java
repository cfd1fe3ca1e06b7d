package ib.pdu.bridge.socket;

/**
 * Session check request, PDU type 1008; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduSesChkReq extends EMBPdu
{
}
