package ib.pdu.bridge.socket;

/**
 * Encrypted request, PDU type 4000.
 */
public class EMBPduCryptoReq extends EMBPduCrypto
{
}
