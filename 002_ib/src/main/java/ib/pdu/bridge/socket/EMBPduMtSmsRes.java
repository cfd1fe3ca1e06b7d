package ib.pdu.bridge.socket;

/**
 * SMS response, PDU type 2001; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduMtSmsRes extends EMBPdu
{
}
