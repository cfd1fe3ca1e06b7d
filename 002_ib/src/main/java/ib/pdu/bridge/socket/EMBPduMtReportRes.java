package ib.pdu.bridge.socket;

/**
 * Report response, PDU type 2009; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduMtReportRes extends EMBPdu
{
}
