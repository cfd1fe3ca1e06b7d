package ib.pdu.bridge;

/**
 * A PDU exchanged with the bridge; IPduBuilder.decodePdu returns one.
 */
public interface BridgePdu
{
}
