package ib.pdu.bridge.socket;

/**
 * MMS file response, PDU type 2007; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduMmsFileRes extends EMBPdu
{
}
