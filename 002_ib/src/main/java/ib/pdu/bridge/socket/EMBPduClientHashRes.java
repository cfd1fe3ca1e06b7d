package ib.pdu.bridge.socket;

/**
 * Hashed client auth response, PDU type 1007; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduClientHashRes extends EMBPdu
{
}
