package ib.pdu.bridge.socket;

/**
 * Session check response, PDU type 1009; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduSesChkRes extends EMBPdu
{
}
