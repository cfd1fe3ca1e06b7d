package ib.pdu.bridge.socket;

/**
 * Hash seed response, PDU type 1005; only created by EMBPduBuilder, so the base decode is all it has.
 */
public class EMBPduClientHashSeedRes extends EMBPdu
{
}
