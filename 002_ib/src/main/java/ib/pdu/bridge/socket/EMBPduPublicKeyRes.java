package ib.pdu.bridge.socket;

/**
 * Public key response, PDU type 1001; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduPublicKeyRes extends EMBPdu
{
}
