package ib.pdu.bridge.socket;

/**
 * Talk/MMS response, PDU type 2005; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduMtMmsRes extends EMBPdu
{
}
