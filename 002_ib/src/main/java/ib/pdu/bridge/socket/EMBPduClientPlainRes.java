package ib.pdu.bridge.socket;

/**
 * Plain client auth response, PDU type 1003; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduClientPlainRes extends EMBPdu
{
}
