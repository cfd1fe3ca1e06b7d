package ib.pdu.bridge.socket;

/**
 * Public key request, PDU type 1000; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduPublicKeyReq extends EMBPdu
{
}
