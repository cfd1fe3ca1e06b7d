package ib.pdu.bridge.socket;

/**
 * MMS file request, PDU type 2006; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduMmsFileReq extends EMBPdu
{
}
