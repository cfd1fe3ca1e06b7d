package ib.pdu.bridge.socket;

/**
 * Hash seed request, PDU type 1004; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduClientHashSeedReq extends EMBPdu
{
}
