package ib.pdu.bridge.socket;

/**
 * URL response, PDU type 2003; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduMtUrlRes extends EMBPdu
{
}
